/*
 * Registers and removes listeners that receive collections of parsed log info. isDue gives each
 * listener a yes-or-no answer for a given LocalDateTime.
 */
package unnamed;

import java.time.LocalDateTime;
import java.util.Collection;

public interface ListenerHost {
	void addListener(Listener listener);

	void removeListener(Listener listener);

	interface Listener {

		void onUpdate(Collection<LogInformationParser.LogInfo> logs);

		boolean isDue(LocalDateTime now);
	}
}
