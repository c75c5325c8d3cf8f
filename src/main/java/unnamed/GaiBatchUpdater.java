package unnamed;

import java.sql.SQLException;
import java.util.Collection;

import wc.utils.logging.logging;

/**
 * Allow client to apply an Operation to GaiTree.
 *
 *
 * The Operation is executed on a copy of GaiTree inside a DB transaction.
 * Every affected record must pass the filter, otherwise the transaction is rolled back.
 * In the end, apply the copy of GaiTree to the one the Updater was initiated with.
 */
public class GaiBatchUpdater {

    public interface GaiFilter {
        boolean accept(GaiUser gai);
    }

    private GaiCloudAdapter localCopy;
    private static final String LOG_TAG = "GAIBatchTransactionalUpdate";

    public interface Operation {
        GaiOperationResult execute(GroupTree groups);
    }

	private GaiCloudAdapter store;
    
    public GaiBatchUpdater(GaiCloudAdapter gaiStore){
        this.store = gaiStore;
        // Operations run on this copy; the store sees the changes only through setTree after the
        // records pass the filter and any owned transaction commits.
        localCopy = new GaiCloudAdapter(this.store);
    }
    
    public GaiOperationResult runOperation(Operation operation, GaiFilter recordFilter ){
        try {
            localCopy = new GaiCloudAdapter(this.store);
            GaiOperationResult result = operation.execute(localCopy.getDirectory());

            Collection<GaiUser> affected = result.getAffected();

            boolean rollbackNeeded = false;

            try{
                // Joins a transaction that is already active; commit happens here only when this
                // call began it.
                boolean ownedTransaction = TransactionTemplate.currentTransaction.get().beginIfNotActive(localCopy.getIdentityKey());
                // once begun, any failure below rolls back
                rollbackNeeded = true;

                for(GaiUser gaiData : affected){
                    if(!recordFilter.accept(gaiData)){
                        // One rejected record aborts the whole batch; the finally block then rolls
                        // back.
                        throw new DataRuntimeException("Unable to sync: ("+gaiData.getName()+") failed to delete.");
                    }
                }

                if (ownedTransaction){
                    TransactionTemplate.currentTransaction.get().commit();
                }

                // Published only after commit, so any failure before this point leaves the store's
                // tree unchanged.
                store.setTree(localCopy.getDirectory());
                rollbackNeeded = false;
            } catch (SQLException | DataRuntimeException e ){
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_TAG, "runOperation", "Exception commiting transaction: "+e);
                }
                for(GaiUser gaiData : affected){
                    // Every affected record is marked fatal, not only the one that was rejected.
                    result.changeToFatalError(gaiData, "gai_XXX", e);
                }

                return result;
            } finally {
                if (rollbackNeeded){
                    TransactionTemplate.currentTransaction.get().rollback();
                }
            }

            return result;
        } catch (Throwable t){
            // Any other failure, including one from the operation itself, becomes a result built
            // from the throwable; nothing is thrown to the caller.
            return new GaiOperationResult(t);
        }
    }
}
