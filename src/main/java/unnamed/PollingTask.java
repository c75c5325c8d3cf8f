/*
 * Runnable task that is configured with an optional PairingCode and reports its name and whether
 * it is running.
 */
package unnamed;

import java.util.Optional;

public interface PollingTask extends Runnable {

	void configure(Optional<PairingCode> pairingCode);

	boolean isRunning();

	String getName();

}
