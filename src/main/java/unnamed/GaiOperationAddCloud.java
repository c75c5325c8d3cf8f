/*
 * Adds one group or account: checks it against the current tree, inserts the row through the
 * adapter, then adds the node to the tree through CrudFacade. All of this runs in the thread's
 * current transaction. It commits only when this call started that transaction, and any failure
 * path rolls back in the finally block.
 */
package unnamed;

import java.sql.SQLException;

import wc.utils.logging.logging;

public class GaiOperationAddCloud implements Provider, Session {
  private GaiRecord attributes;
  private GaiCloudAdapter adapter;
  private final static String OPERATION_NAME = "GAIOperationAddCloud";

  public GaiOperationAddCloud(GaiRecord properties, GaiCloudAdapter adapter) {
    this.attributes = new GaiRecord(properties);
    this.adapter = adapter;
  }

  @Override
  public GaiOperationResult provide() {
    GaiOperationResult opResult = null;
    boolean bErrorOccurred = false;
    try {
      // Starting transaction
      boolean bCommitTransaction = TransactionTemplate.currentTransaction.get().beginIfNotActive(adapter.getIdentityKey());
      bErrorOccurred = true; // Set to true in case an exception occurs

      // Just to be safe make sure all fields are set
      if (attributes.getField("fullname") == null) {
        attributes.putField("fullname", "-");
      }

      String rc = null;
      GroupTree tree = adapter.getDirectory();
      // A null result means the record is valid; otherwise the returned code is reported as the
      // failure reason.
      rc = CrudFacade.verifyGaiData(tree, attributes);

      if (null != rc) {
        if (logging.getInstance().perrReady()) {
          logging.getInstance().perr(OPERATION_NAME, "runOperation", String.format("ERROR: Failed verification (%s) for %s.", rc, attributes));
        }

        opResult = new GaiOperationResult();
        opResult.addFailure(rc, attributes);
      }
      else {
        // Add the data to the database, and get the assigned uid from the db,
        // along with all the other primary keys
        long nUid = adapter.insertGai(attributes);
        // Stored on the record so the tree node added next carries its database row id.
        attributes.putField("databaseId", String.valueOf(nUid));

        if (logging.getInstance().pdebugReady()) {
          logging.getInstance().pdebug(OPERATION_NAME, "runOperation", String.format("Database id %d for %s", nUid, attributes));
        }

        opResult = CrudFacade.addItem(adapter.getDirectory(), attributes, new CrudFacade.OperationProgress());
        // The uid is attached even when addItem reports failure.
        opResult.putData("uid", Long.valueOf(nUid));

        // If this was a success, and await a commit, then lets commit it
        if (!opResult.isSuccess()) {
          bErrorOccurred = true; // Let outside the try block handle rollback
        }
        else if (bCommitTransaction) {
          TransactionTemplate.currentTransaction.get().commit();
          bErrorOccurred = false; // Successfully commited
        }
        else {
          // Joined an outer transaction, so it only clears the flag and does not commit.
          bErrorOccurred = false;
        }
      }
    }
    catch (SQLException | DataRuntimeException ex) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(OPERATION_NAME, "runOperation", "Exception commiting transaction: " + ex);
      }

      opResult = new GaiOperationResult();
      opResult.addFailure("gai_XXX", GaiUser.fromGaiProperties(attributes));
    }
    finally {
      // Also runs when verification failed, because the flag stays true on that path.
      if (bErrorOccurred) {
        TransactionTemplate.currentTransaction.get().rollback();
      }
    }

    return opResult;
  }
}
