/*
 * Performs a full sync for one device by running the pairing service's nine sync parts in a fixed
 * order, one through nine, each with the same listener; context and listener come from
 * SyncOperationWorker.
 */
package unnamed;

public class FullSyncTask extends SyncOperationWorker {

	private static final String SYNC_NAME = "FullSync";

	public FullSyncTask(DeviceAddress deviceId) {
		super(deviceId);
	}

	@Override
	public void doWork() {
		ServiceLocator.getPairingService(context).syncPart1(listener);
		ServiceLocator.getPairingService(context).syncPart2(listener);
		ServiceLocator.getPairingService(context).syncPart3(listener);
		ServiceLocator.getPairingService(context).syncPart4(listener);
		ServiceLocator.getPairingService(context).syncPart5(listener);
		ServiceLocator.getPairingService(context).syncPart6(listener);
		ServiceLocator.getPairingService(context).syncPart7(listener);
		ServiceLocator.getPairingService(context).syncPart8(listener);
		ServiceLocator.getPairingService(context).syncPart9(listener);
	}
}
