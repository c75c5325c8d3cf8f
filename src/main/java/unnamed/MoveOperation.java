package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wc.utils.logging.logging;

/**
 * Re-parents groups and ids under one target group by removing each item from the tree and adding
 * it again with the new parent.
 */
public class MoveOperation extends MasterOperation{
	private static final String OPERATION_NAME = "gaiOperationMove";

	// ==================================================================
	// === Fields =======================================================
	// ==================================================================

	private GaiUser targetGroup;

	// ==================================================================
	// === Constructors =================================================
	// ==================================================================

	public MoveOperation( long groupUid){
		String operationName = OPERATION_NAME;
		if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "New move operation to group w/ uid (" + groupUid + ")");

		// The target is looked up only once, here. A uid that is not above 0 or not found leaves
		// it null, and execute then moves nothing.
		if( groupUid > 0){
			targetGroup = GaiStore.getInstance().getTree().findByUid( groupUid);
		} else {
			targetGroup = null;
		}
	}

	// ==================================================================
	// === Methods ======================================================
	// ==================================================================

	/**
	 * Moves the item below the target group without verifying its contents.
	 *
	 * @param child the group or id to move
	 * @param kids the children to attach again below a moved group, or null
	 * @return true if the moved record was stored
	 */
	private final boolean moveItem( GaiUser child, List<GaiUser> kids){
		String operationName = "move";
		boolean result = false;

		GaiRecord target = child.toFullGaiProperties();
		target.putField( "parentName", targetGroup.getName());
		target.putField( "parentUid", ""+targetGroup.getUid());
		if( GaiStore.getInstance().addStatic( target)){
			result = true;
			params.addAffectedRecord( target);

			if( child.getUid() > 0){
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "OK: Moved group(" + child.getName() + ") with uid(" + child.getUid() + ") to(" + targetGroup.getName() + ") with uid(" + targetGroup.getUid() + ").");

				if( kids != null){
					for(GaiUser kid : kids){
						if( kid.isGroup()){
							GaiStore.getInstance().getTree().addToList( child.getUid(), Long.valueOf( kid.getUid()));
						} else {
							GaiStore.getInstance().getTree().addToList( child.getUid(), kid.getName());
						}
					}
				}
			} else {
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "OK: Moved id(" + child.getName() + ") to(" + targetGroup.getName() + ") with uid(" + targetGroup.getUid() + ").");
			}
		} else {
			params.addFailure( "Unable to move", target);
			if( child.getUid() > 0){
				if( logging.getInstance().perrReady()) logging.getInstance().perr( OPERATION_NAME, operationName, "ERROR: Moving group(" + child.getName() + ") with uid(" + child.getUid() + ") to(" + targetGroup.getName() + ") with uid(" + targetGroup.getUid() + ").");
			} else {
				if( logging.getInstance().perrReady()) logging.getInstance().perr( OPERATION_NAME, operationName, "ERROR: Moving user (" + child.getName() + ") to(" + targetGroup.getName() + ") with uid(" + targetGroup.getUid() + ").");
			}
		}

		// The old file is marked even when the move fails, so it is rewritten either way.
		addAffectedFile( child.getFileUid());

		return result;
	}

	@Override
	public boolean run(){
		return execute( true);
	}

	public boolean execute( boolean doFlush){
		String operationName = "runOperation";
		boolean result = false;
		int size = groups.size() + ids.size();
		int placement = 0;

		// With no target, result stays false and nothing is flushed.
		if( targetGroup == null){
			statusMessage = "ERROR: Invalid group selected to move items to";
			progress = 100;
		} else {
			GroupTree tree = GaiStore.getInstance().getTree();
			// =========================================================
			// 1) Move groups
			// =========================================================
			for( Long uid : groups){
				// Get the children before moving
				List<GaiUser> kids = tree.getSingleLayerGroupsAndUsers( uid);
				// A group uid missing from the tree here is skipped, because its properties are
				// read before it is removed.
				GaiUser target = tree.findByUid( uid);
				if( target == null){
					if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "WARNING: Could not find group (" + uid + ") to move.");
					progress = (placement++ * 90)/size;
					continue;
				}

				GaiRecord record = target.toFullGaiProperties();
				record.putField( "parentName", targetGroup.getName());
				record.putField( "parentUid", ""+targetGroup.getUid());

				// =====================================================
				// Error if the record is invalid
				// =====================================================
				String error = CrudFacade.verifyGaiData( tree, record);
				// Checking happens before removal, so the invalid group stays in place. Groups
				// moved earlier in the loop stay moved, and nothing is flushed.
				if( error != null){
					params.addFailure( error, record);
					// Stop at the first invalid record
					return false;
				}

				target = tree.removeByUid( uid);

				if( target == null){
					if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "WARNING: Could not find group (" + uid + ") to move.");
				} else {
					// =============================================
					// Move group
					// =============================================
					result = moveItem( target, kids);
				}
				progress = (placement++ * 90)/size;
			}

			// =========================================================
			// 2) Move ids
			// =========================================================
			for( String name : ids){
				GaiUser target = tree.removeByName( name);
				if( target == null){
					if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "WARNING: Could not find id (" + name + ") to move.");
				} else {
					// =================================================
					// Determine inherited, overwritten fields. The
					// purpose of this section is to avoid inserting
					// inherited values as overwritten ids.
					//
					// Idea of operation:
					//
					// Merge old parent to new parent. All overwritten
					// fields remain the same. So if the id's value
					// matches the old parent's, it was inherited and
					// takes the new parent's value.
					// =================================================
					Map<String, String> userFields = target.toFullGaiProperties().getFields();

					// Strip out the irrelevant fields
					Map<String, String> assignedFields = targetGroup.toFullGaiProperties().getFields();
					// Identity fields and emailAddress are removed, so the id keeps its own name,
					// file and email.
					assignedFields.remove( "name");
					assignedFields.remove( "fullname");
					assignedFields.remove( "uid");
					assignedFields.remove( "parentName");
					assignedFields.remove( "parentUid");
					assignedFields.remove( "fileUid");
					assignedFields.remove( "line");
					assignedFields.remove( "emailAddress");

					Map<String, String> parentFields = null;
					// The old parent is found through the id's stored parentUid. A missing parent
					// makes every field count as inherited.
					GaiUser parent = tree.findByUid( target.getParentUid());
					if( parent != null){
						parentFields = parent.toFullGaiProperties().getFields();
					} else {
						// If parent does not exist, pretend it has no fields
						parentFields = new HashMap<String, String>();
					}

					// Strip out all overwritten fields
					Map<String, String> inherited = new HashMap<String, String>();
					for(Map.Entry<String, String> entry : assignedFields.entrySet()){
						String key = entry.getKey();
						// saveDirectory and maxIdsUid are always taken from the target group,
						// whatever the id held before.
						if( key.equalsIgnoreCase( "savedirectory") || key.equalsIgnoreCase( "maxIdsUid")){
							inherited.put( key, entry.getValue());
						}  else if( parentFields.containsKey( key)){
							// For example, if the old parent's filterUid is "5" and the id's is
							// "5", the id takes the target's value. If the id's is "7", it keeps
							// "7". The id must hold every key its old parent holds.
							if( userFields.get( key).equals( parentFields.get( key))){
								// The id's value matches the old parent's,
								// so it was inherited: take the target's
								inherited.put( key, entry.getValue());
							}
						} else {
							// The old parent does NOT have this field,
							// copy and inherit this from target
							inherited.put( key, entry.getValue());
						} // END else does not contain field
					} // End for loop

					applyFields( target, inherited);

					result = moveItem( target, null);
				}

				progress = (placement++ * 90)/size;
			}

			progress = 91;
			if( doFlush){
				// When a flush runs, its outcome replaces the move result.
				result = flushAffectedFiles();
			}
		} // End success
		progress = 100;
		return result;
	}
}
