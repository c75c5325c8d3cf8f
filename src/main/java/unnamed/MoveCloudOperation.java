/*
 * Defers a CrudFacade.moveItems call that moves the given group uids and IDs into toGroup until
 * provide. Each provide call runs it through a new GaiBatchUpdater, with the context's updateGai
 * as the filter and a fresh OperationProgress.
 */
package unnamed;

import java.util.Collection;

public class MoveCloudOperation implements Provider, ExtendedProvider {

    private static final String OPERATION_NAME = "GAIOperationMoveCloud";
    private final GaiCloudAdapter context;
    private final GaiBatchUpdater.GaiFilter filterFunction;
    private final GaiBatchUpdater.Operation runnerFunction;


    public MoveCloudOperation(GaiCloudAdapter context, Collection<Long> fromGroupUids, Collection<String> ids, GaiUser toGroup) {
        this.context = context;

        filterFunction = context::updateGai;

        runnerFunction = gaiCache -> {
            return CrudFacade.moveItems(gaiCache, fromGroupUids, ids, toGroup, new CrudFacade.OperationProgress());
        };
    }

    @Override
    public GaiOperationResult provide() {
        return new GaiBatchUpdater(context).runOperation(runnerFunction, filterFunction);
    }

}
