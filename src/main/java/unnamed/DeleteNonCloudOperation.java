/*
 * Runs a DeleteOperation for the given group ids and user names. It then removes those groups and
 * users from the BLOCK, DISPLAY_CATEGORIES, MAX_IDS, BLOCK_CONTENT and BLOCK_PROTOCOL policies and
 * saves the policies to disk.
 */
package unnamed;

import java.util.Collection;

import wc.utils.logging.logging;

public class DeleteNonCloudOperation implements SecondaryProvider {

    private static final String logTag = "GAIOperationDeleteNonCloud";

    private DeleteOperation operationData = new DeleteOperation();

    public DeleteNonCloudOperation(Collection<Long> women, Collection<String> brolyProps) {
        operationData.getGroups().addAll(women);
        operationData.getIds().addAll(brolyProps);
    }

    /**
     * The returned result is a new GaiOperationResult, not the delete operation's params, so
     * callers get that default result whatever the delete did.
     */
    @Override
    public GaiOperationResult provide() {
        final String methodName = "runOperation";
        GaiOperationResult result = new GaiOperationResult();

         operationData.run();
        // Each removal block is skipped when its list is empty, but the save to disk below runs in
        // every case.
        if (!operationData.getGroups().isEmpty()) {
            PolicyManager.getInstance().removeGroupFromPolicies("BLOCK", operationData.getGroups());
            PolicyManager.getInstance().removeGroupFromPolicies("DISPLAY_CATEGORIES", operationData.getGroups());
            PolicyManager.getInstance().removeGroupFromPolicies("MAX_IDS", operationData.getGroups());
            PolicyManager.getInstance().removeGroupFromPolicies("BLOCK_CONTENT", operationData.getGroups());
            PolicyManager.getInstance().removeGroupFromPolicies("BLOCK_PROTOCOL", operationData.getGroups());
        }
        // The id list is logged even when it is empty and no user removal follows.
        if(logging.getInstance().pdebugReady()){
            logging.getInstance().pdebug(logTag, methodName, "Removing IDs(" + operationData.getIds() + ") from policies");
        }
        if (!operationData.getIds().isEmpty()) {
            PolicyManager.getInstance().removeUsersFromPolicies("BLOCK", operationData.getIds());
            PolicyManager.getInstance().removeUsersFromPolicies("DISPLAY_CATEGORIES", operationData.getIds());
            PolicyManager.getInstance().removeUsersFromPolicies("MAX_IDS", operationData.getIds());
            PolicyManager.getInstance().removeUsersFromPolicies("BLOCK_CONTENT", operationData.getIds());
            PolicyManager.getInstance().removeUsersFromPolicies("BLOCK_PROTOCOL", operationData.getIds());
        }
        PolicyManager.getInstance().saveToDisk();
        return result;
    }
}
