/*
 * Removes every group and ID through the context and rebuilds the default entries. provide deletes
 * all, refreshes the context only when something was deleted, then runs StartupOperation and adds
 * the deleted count under the key deleted to that operation's result.
 */
package unnamed;

public class ResetCloudOperation implements Provider {

    private static final String OPERATION_NAME = "GAIOperationResetCloud";
    private final GaiCloudAdapter context;
    public static final String BYPASSED_USER = "bypassed";

    public static final String AUP_GUEST_USER ="aup_guest";

    public ResetCloudOperation(GaiCloudAdapter context) {
        this.context = context;
    }

    @Override
    public GaiOperationResult provide() {
        final String operationName = "runOperation";
        int deleted = context.deleteAll();

        if (AppLogger.getInstance().isEnabled())
            AppLogger.getInstance().log(OPERATION_NAME, operationName, String.format("Number of deleted gai %d", Integer.valueOf(deleted)));


        if ( deleted > 0 )
            context.refresh();

        GaiOperationResult result = new StartupOperation(context).provide();
        result.putData("deleted", Integer.valueOf(deleted));
        return result;
    }

}
