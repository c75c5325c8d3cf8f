package unnamed;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Once a record has been parsed, an instance of this interface is used to process it.
 */
public interface RecordConsumer extends Predicate<Class>, Consumer<LogEntry> {
	/**
	 * The default does nothing. Override it to report or flush when a run ends.
	 */
	default void close() {
	}
}
