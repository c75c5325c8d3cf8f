package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import wc.utils.logging.logging;

/**
 * Base for operations on the group tree. It holds progress (0–100), a status text, the uids of
 * files to rewrite, the groups and ids to act on, and the collected results.
 */
public abstract class MasterOperation{
	private static final String OPERATION_NAME = "gaiOperationMaster";

	// ==================================================================
	// === Fields =======================================================
	// ==================================================================

	public int progress = 0;
	public String statusMessage = "N/A";

	public ArrayList<Long> affectedFiles = new ArrayList<Long>();
	public ArrayList<Long> groups = new ArrayList<Long>();
	public ArrayList<String> ids = new ArrayList<String>();

	public final GaiOperationResult params = new GaiOperationResult();

	// ==================================================================
	// === Methods ======================================================
	// ==================================================================

	/**
	 * Call to perform the task.
	 *
	 * @return true if the operation completed successfully.
	 */
	public abstract boolean run();

	/**
	 * Access to any failures that occur during the update.
	 *
	 * @return the full list of failures and affected objects.
	 */
	public GaiOperationResult getParams(){
		return params;
	}

	// ==================================================================
	// === Subclass Methods =============================================
	// ==================================================================

	/**
	 * Avoids duplicate files from being flushed. A file should only
	 * be added here when the file was modified during the operation.
	 *
	 * @param uid is the file loader to mark to be written.
	 */
	public final void addAffectedFile( long uid){
		String operationName = "affectedFilesAdd";

		// The long is boxed to Long and compared by value, so the list holds each file uid at most
		// once.
		if( !affectedFiles.contains( uid)){
			if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "Setting file(" + uid + ") to be updated.");
			affectedFiles.add( uid);
		}
	}

	/**
	 * Forces all modified changes to be applied to the underlying files.
	 *
	 * @return the result of flushing the affected files.
	 */
	public boolean flushAllFiles(){
		String operationName = "flushAllFiles";
		boolean result = false;

		// The marked list is replaced with every known file. Any file left with no written node is
		// then deleted by flushAffectedFiles.
		affectedFiles.clear();
		for( GaiFileData fileData : GaiFileSource.getInstance().getFiles()){
			affectedFiles.add( fileData.getUid());
		}
		result = flushAffectedFiles();

		return result;
	}

	/**
	 * Writes the records of the files stored in affectedFiles. Files with
	 * no written records are deleted.
	 *
	 * @return true once the files are flushed.
	 */
	public boolean flushAffectedFiles(){
		String operationName = "flushAffectedFiles";
		int index = 0;
		boolean result = false;

		if( affectedFiles.isEmpty()){
			if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "Nothing to flush. All good");
			result = true;
		} else {
			if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "Flushing files uid: (" + affectedFiles.toString() + ")");
			GaiFileSource.getInstance().printProfiling();
			HashMap<Long, GaiFileRunnable> files = new HashMap<Long, GaiFileRunnable>( affectedFiles.size());

			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
			// First pass writes any userData written to a file.
			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
			// First load the affected files to a HashMap - so we can do fast lookup
			for( Long fileUid : affectedFiles){
				GaiFileRunnable handler = GaiFileSource.getInstance().getThreadByUid( fileUid);
				// An unknown uid is only logged. It gets no map entry, so it is neither written,
				// deleted nor closed.
				if( handler != null){
					files.put( fileUid, handler);
				} else {
					if( logging.getInstance().perrReady()) logging.getInstance().perr( OPERATION_NAME, operationName, "ERROR: Invalid file uid (" + fileUid + ")");
				}
			}

			for( GaiUser userData : GaiStore.getInstance().getTree().getNodes()){
				long fileUid = userData.getFileUid();
				if( files.containsKey( fileUid)){
					// The root is matched case-insensitively and never written. A file holding
					// only the root counts as empty and is deleted.
					if( userData.getName().equalsIgnoreCase( "root")){
						// The root node is not written
					} else {
						GaiRecord gai = userData.toFullGaiProperties();
						// The parent name is looked up from the parent uid at write time, so a
						// moved node is written with its current parent's name.
						gai.putField( "parentName", "" + GaiDirectory.getNameFromUid( userData.getParentUid()));
						files.get( fileUid).writeLine( gai.toFileString().toCharArray());
						// This removes by value. Once the scan finishes, only files that received
						// no line are left in the list.
						affectedFiles.remove( Long.valueOf( fileUid));
					}
				}
			}

			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
			// Second pass deletes ONLY files with no data written.
			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
			for( Long fileUid : affectedFiles){
				// The handler is taken out of the map so the third pass does not close a file that
				// has just been deleted.
				GaiFileRunnable handler = files.remove( fileUid);
				if( handler != null){
					if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "File (" + fileUid + "->" + handler.getFilePath() + ") is now empty and can be deleted.");
					FileUtil.deleteFile( handler.getFilePath());
					GaiFileSource.getInstance().deleteByUid( fileUid);
				}
			}

			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
			// Third pass closes (saving) the rest of the files.
			// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
			for( GaiFileRunnable fileLoader : files.values()){
				fileLoader.closeWriter();
			}
			// This is true even when some uids were unknown and only logged.
			result = true;
		} // END else not empty

		return result;
	}

	/**
	 * Keys are matched case-insensitively. Unknown keys are logged and skipped. The method returns
	 * true if at least one known key was applied.
	 */
	public boolean applyFields( GaiUser target, Map<String, String> inherited){
		String operationName = "update";
		boolean result = false;

		for(Map.Entry<String, String> entry : inherited.entrySet()){
			String key = entry.getKey();
			if( key.equalsIgnoreCase( "name")){
				target.setName( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "fullname")){
				target.setFullname( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "emailAddress")){
				target.setEmailAddress( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "saveDirectory")){
				target.setSaveDirectory( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "filterUid")){
				target.setFilterUid( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "contentUid")){
				target.setContentUid( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "thresholdUid")){
				target.setThresholdUid( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "displayCategoriesUid")){
				target.setDisplayCategoriesUid( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "maxIdsUid")){
				target.setMaxIdsUid( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "protocolUid")){
				target.setProtocolUid( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "webAccessPasswordHash")){
				target.setPasswordHash( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "webAccessPasswordSalt")){
				target.setPasswordSalt( entry.getValue());
				result = true;
			} else if( key.equalsIgnoreCase( "databaseId")){
				target.setDatabaseId( IntParser.parseLong( -1L, entry.getValue()));
				result = true;
			} else {
				if( logging.getInstance().perrReady()) logging.getInstance().perr( OPERATION_NAME, operationName, "ERROR: Invalid field (" + key + ") with value (" + entry.getValue() + ")");
			}
		} // END do for loop

		return result;
	}

	/**
	 * A null uid is ignored. Duplicates are kept.
	 */
	public void addGroup( Long groupUid){
		String operationName = "addGroup";
		if( groupUid != null){
			groups.add( groupUid);
		}
	}

	public void addId( String gid){
		String operationName = "addId";
		if( gid != null){
			ids.add( gid);
		}
	}

	/**
	 * Loops through all gai fileLoader to find one that is not full. If none
	 * are available, a new file is created.
	 *
	 * @return a gai file loader with empty spaces, or null if none could be created.
	 */
	public GaiFileRunnable findOpenFile(){
		// The first loader that is not batch-complete is returned.
		String operationName = "findOpenGaiFile";
		GaiFileRunnable file = null;
		for( GaiFileData fileData : GaiFileSource.getInstance().getFiles()){
			file = fileData.getLoader();
			if( !file.isBatchComplete()){
				if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "File (" + file.getFilePath() + " has space. ");
				break;
			}
		}

		// No open file found, so create a new one
		if( file == null || file.isBatchComplete()){
			if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "Need to open new file");
			GaiFileData fileData = GaiFileSource.getInstance().createNewFile();

			if( fileData != null){
				file = fileData.getLoader();
			} else {
				file = null;
			}
		}

		return file;
	}

	// ==================================================================
	// === Getter Methods ===========================================
	// ==================================================================

	public final ArrayList<Long> getGroups(){
		return groups;
	}

	public final ArrayList<String> getIds(){
		return ids;
	}

	public final String getStatusMessage(){
		return statusMessage;
	}

	public final int getProgress(){
		return progress;
	}
}
