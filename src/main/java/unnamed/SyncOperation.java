package unnamed;

import java.util.Optional;

/**
 * A synchronization with a paired server, run on its own thread.
 */
public interface SyncOperation extends Runnable
{
	/**
	 * @param callback the pairing the operation reports to, if any
	 */
	void configure( Optional<PairingCode> callback );

	boolean isRunning();

	String getName();
}
