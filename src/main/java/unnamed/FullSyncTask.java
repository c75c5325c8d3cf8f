package unnamed;

public class FullSyncTask extends SyncTask {

	private static final String SYNC_NAME = "FullSync";

	public FullSyncTask(DeviceAddress deviceId) {
		super(deviceId);
	}

	@Override
	public void doWork() {
		ConfigManager.getRoles(context).syncPart1(listener);
		ConfigManager.getRoles(context).syncPart2(listener);
		ConfigManager.getRoles(context).syncPart3(listener);
		ConfigManager.getRoles(context).syncPart4(listener);
		ConfigManager.getRoles(context).syncPart5(listener);
		ConfigManager.getRoles(context).syncPart6(listener);
		ConfigManager.getRoles(context).syncPart7(listener);
		ConfigManager.getRoles(context).syncPart8(listener);
		ConfigManager.getRoles(context).syncPart9(listener);
	}
}
