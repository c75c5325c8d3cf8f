package unnamed;

public class FullSyncTask extends SyncOperationWorker {

	private static final String SYNC_NAME = "FullSync";

	public FullSyncTask(DeviceAddress deviceId) {
		super(deviceId);
	}

	@Override
	public void doWork() {
		ServiceLocator.getRoles(context).syncPart1(listener);
		ServiceLocator.getRoles(context).syncPart2(listener);
		ServiceLocator.getRoles(context).syncPart3(listener);
		ServiceLocator.getRoles(context).syncPart4(listener);
		ServiceLocator.getRoles(context).syncPart5(listener);
		ServiceLocator.getRoles(context).syncPart6(listener);
		ServiceLocator.getRoles(context).syncPart7(listener);
		ServiceLocator.getRoles(context).syncPart8(listener);
		ServiceLocator.getRoles(context).syncPart9(listener);
	}
}
