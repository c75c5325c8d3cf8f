/*
 * Restarts GAI loading by clearing the shared GaiStore and then running a GaiStartupOperation that
 * was built once in the constructor.
 */
package unnamed;

import java.util.List;

import wc.utils.logging.logging;

public class GaiRestartOperation extends MasterOperation {
    private static final String OPERATION_NAME = "gaiOperationRestart";

    private List<String> pending;
    private int completedCount;
    private int totalCount;

    private GaiStartupOperation startup;

    public GaiRestartOperation(ProductVersion settings) {
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(OPERATION_NAME, "gaiOperationRestart", "gaiOperationRestart() called");
        }

        // The startup's constructor creates the GAI directory and fields.cfg and loads the fields
        // and file list here. Each run() then reuses that preparation.
        startup = new GaiStartupOperation(settings);
    }

    @Override
    public boolean run() {
        // Startup's outcome is returned as is, so the initial true never reaches the caller.
        boolean result = true;

        //Clear the static storage
        GaiStore.getInstance().reset();

        //Start it back up
        result = startup.run();

        // Reports whatever startup.run() returns.
        return result;
    }
}
