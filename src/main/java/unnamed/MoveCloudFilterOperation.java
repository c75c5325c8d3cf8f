/*
 * Defers a CrudFacade.updateItems call over the given group uids and IDs with the given field
 * updates until provide. Each provide call runs it through a new GaiBatchUpdater, with the
 * context's updateGai as the filter and a fresh OperationProgress.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

public class MoveCloudFilterOperation implements Provider, ResultHandler {

    private static final String OPERATION_NAME = "GAIOperationMoveCloud";

    private GaiCloudAdapter context;
    private final GaiBatchUpdater.GaiFilter filterFunction;
    private final GaiBatchUpdater.Operation runnerFunction;


    public MoveCloudFilterOperation(GaiCloudAdapter context, Collection<Long> fromGroupUids, Collection<String> ids, Map<String, String> updates) {
        this.context = context;

        filterFunction = context::updateGai;

        runnerFunction = gaiCache -> {
            return CrudFacade.updateItems(gaiCache, fromGroupUids, ids, updates, new CrudFacade.OperationProgress());
        };
    }

    @Override
    public GaiOperationResult provide() {
        return new GaiBatchUpdater(context).runOperation(runnerFunction, filterFunction);
    }

}
