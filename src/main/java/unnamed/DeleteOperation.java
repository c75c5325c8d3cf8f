/*
 * Removes groups and ids from the shared tree in GaiStore, then can write the changed files.
 * Callers fill the inherited groups and ids lists before execute runs. Groups are handled first,
 * each with the nodes listed by getMultipleLayerGroupsAndUsers, and ids by name after them. For
 * each removed node the file handler's count is decremented and its file uid is queued through
 * addAffectedFile, so flushAffectedFiles rewrites only those files. Results go to params, while
 * progress and statusMessage track the run.
 */
package unnamed;

import java.util.List;

import wc.utils.logging.logging;

public class DeleteOperation extends MasterOperation{
	private static final String OPERATION_NAME = "gaiOperationDelete";
	// ==================================================================
	// === Constructors =================================================
	// ==================================================================

	public DeleteOperation(){
		String operationName = OPERATION_NAME;
	}

	// ==================================================================
	// === Methods ======================================================
	// ==================================================================

	@Override
	public boolean run(){
		// A direct run always flushes. ImportOperation calls execute(false) instead and relies on
		// its own final flush.
		return execute( true);
	}
	public boolean execute( boolean doFlush){
		String operationName = "runOperation";
		boolean result = false;
		// If both lists are empty, size is 0, but then neither loop runs, so the divisions below
		// never use it. Progress uses the count from before each increment. With 3 groups and 1 id
		// it reports 0, 22, 45 and 67, and 91 is only set after both loops.
		int size = groups.size() + ids.size();
		int placement = 0;
		statusMessage = "Deleting " + groups.size()
				+ " groups and " + ids.size()
				+ " ids.";

		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Removing groups first
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		for( Long uid : groups){
			// Children are listed while the group is still in the tree, before removeByUid takes
			// it out.
			List<GaiUser> kids = GaiStore.getInstance().getTree().getMultipleLayerGroupsAndUsers( uid);
			// =========================================================
			// 1) Remove parent first
			// =========================================================
			GaiUser target = GaiStore.getInstance().getTree().removeByUid( uid);
			if( target == null){
				params.addFailure( "Could not find group uid", target);
				// This warning is replaced by the final message at the end of execute, so it can
				// only be seen while the loop runs.
				statusMessage = "WARNING: Could not find group with uid(" + uid + ") to delete.";
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, statusMessage);
			} else {
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "OK: Deleted group(" + target.getName() + ") with uid(" + target.getUid() + ") match to(" + uid + ").");
				params.addAffected( target);

				// The count is only decremented when a handler is found. The file uid is queued
				// either way, and addAffectedFile skips duplicates.
				GaiFileRunnable file = GaiFileSource.getInstance().getThreadByUid( target.getFileUid());
				if( file != null){
					file.decrementCount();
				}
				addAffectedFile( target.getFileUid());

				// - - - - - - - - - - - - - - - - - - - - - - - - - - -
				// Remove and decrement children
				// - - - - - - - - - - - - - - - - - - - - - - - - - - -
				for( GaiUser kid : kids){
					// Delete the child no matter what, since the parent is gone
					GaiUser del = GaiStore.getInstance().getTree().removeNode( kid);
					// Only children that removeNode returns are counted and have their files
					// queued.
					if( del != null){
						if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Removed (" + del.getName() + ") as child of (" + target.getName() + ")");
						file = GaiFileSource.getInstance().getThreadByUid( del.getFileUid());
						if( file != null){
							file.decrementCount();
						}
						addAffectedFile( del.getFileUid());
					}
				}
			}
			progress = (placement++ * 90)/size;
		}

		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Remove ids
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		for( String name : ids){
			GaiUser target = GaiStore.getInstance().getTree().removeByName( name);
			if( target == null){
				params.addFailure( "Could not find user id", target);
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "WARNING: Could not find id (" + name + ") to delete.");
			} else {
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "OK: Deleted id(" + target.getName() + ") match to(" + name + ").");
				params.addAffected( target);

				GaiFileRunnable file = GaiFileSource.getInstance().getThreadByUid( target.getFileUid());
				if( file != null){
					file.decrementCount();
				}
				addAffectedFile( target.getFileUid());
			}
			progress = (placement++ * 90)/size;
		}

		progress = 91;

		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Write changes to disk
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		if( doFlush){
			// Without a flush, result stays false, so execute(false) returns false even when every
			// deletion worked. Callers read params for the outcome.
			result = flushAffectedFiles();
		} // End do flush

		statusMessage = "OK: Finished deleting groups and ids.";
		progress = 100;
		return result;
	}
}
