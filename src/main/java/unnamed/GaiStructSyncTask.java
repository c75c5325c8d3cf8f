/*
 * Runs a sync step that sends an empty JSON request through the pairing service for its context,
 * with listener receiving the outcome.
 */
package unnamed;

import org.json.JSONObject;

public class GaiStructSyncTask extends SyncOperationWorker {

	private final static String TASK_NAME = "GaiStructSync";
	
	public GaiStructSyncTask(DeviceAddress treeKey) {
		super(treeKey);
	}
	
	@Override
	public void doWork() 
	{
		ServiceLocator.getPairingService(context).send(listener, new JSONObject());
	}
}
