/*
 * Adds one gai record to the shared GaiStore and its backing file. run first checks the record
 * against the store's current tree, then picks an open gai file, stamps the record with that file,
 * stores it in the tree and appends its file form to the file. Each step raises progress and
 * updates statusMessage. Any failure records the entry in params with a reason, sets progress to
 * 100 and makes run return false.
 */
package unnamed;

import wc.utils.logging.logging;

public class AddGaiOperation extends MasterOperation
{
  //--------------------------------------------------------------------------------------------//
  private static final String operationTag = "gaiOperationAdd";
  /**
   * Record given to the constructor; run writes fileUid and line into this same object before
   * storing it.
   */
  private GaiRecord entry;


  /**
   * Default ctor
   * @param entry entry to attempt to add
   */
  public AddGaiOperation(GaiRecord entry)
  {
    final String tag = "gaiOperationAdd";
    //
    this.entry = entry;
  }


  @Override
  public boolean run ()
  {
    final String tag = "runOperation";
    boolean out = false;
    //
    // * Validate the name
    String name = CrudFacade.verifyGaiData (GaiStore.getInstance().getTree(), entry);
    // verifyGaiData returns null when the record passes, otherwise an error text that serves as
    // failure reason and status message.
    if (null != name) {
      params.addFailure (name, entry);
      if (logging.getInstance().perrReady())
        logging.getInstance().perr(operationTag, tag, "GAI Error: " + name);

      statusMessage = name;
      progress = 100;
    }
    else {
      progress = 10;
      statusMessage = "Finding valid gai file.";
      GaiFileRunnable fileRunner = findOpenFile();
      progress = 25;
      if (fileRunner == null) {
        params.addFailure ("Unable to find open gai file", entry);
        statusMessage = "ERROR: Could not find valid gai file.";
        progress = 100;
        if (logging.getInstance().perrReady())
          logging.getInstance().perr(operationTag, tag, statusMessage);
      }
      else {
        progress = 50;
        statusMessage = "Storing entry in " + fileRunner.getFilePath();
        // Ties the entry to the chosen file's source prefix, which the tree parses as the file id.
        entry.putField("fileUid", fileRunner.getSourcePrefix());
        entry.putField("line", "-1");
        // addStatic returns true only when the tree's addNode returns 0; any other status counts
        // as a failure here.
        boolean result = GaiStore.getInstance().addStatic (entry);
        if (!result) {
          params.addFailure ("Failed to add", entry);
          statusMessage = "ERROR: Failed to add (" + entry.getField("name") + ")";
          progress = 100;
          if (logging.getInstance().perrReady())
            logging.getInstance().perr(operationTag, tag, statusMessage);
        }
        else {
          progress = 75;
          // If appending fails, the entry stays in the store; the failure is recorded and run
          // returns false.
          if (fileRunner.appendLine(entry.toFileString().toCharArray())) {
            // Only an entry that was both stored and written is reported as affected.
            params.addAffectedRecord (entry);
            progress = 100;
            statusMessage = "SUCCESS: Added " + entry.getField("name");
            out = true;
          }
          else {
            params.addFailure ("Failed to write entry to gai file", entry);
            statusMessage = "ERROR: Failed to write (" + entry.getField("name") + ") to " + fileRunner.getFilePath();
            progress = 100;
            if (logging.getInstance().perrReady())
              logging.getInstance().perr(operationTag, tag, statusMessage);
          }
        }
      }
    }
    //
    return out;
  }


}
