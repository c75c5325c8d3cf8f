/*
 * Applies an ImportJob to the shared tree in GaiStore and then rewrites every file. If the job is
 * not enabled, the touched nodes are marked active, and any node still inactive is later deleted
 * along with its policy memberships. Between those two steps, new records are added under existing
 * parents and inherit the parent's fields. Moves and deletes are handed to MoveOperation and
 * DeleteOperation with flushing off, and their params are merged into this one. Group emails are
 * then set, the job is cleared, and flushAllFiles writes all files at once.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wc.utils.logging.logging;

public class ImportOperation extends MasterOperation{
	private static final String OPERATION_NAME = "gaiOperationImport";

	// ==================================================================
	// === Fields =======================================================
	// ==================================================================

	private ImportJob source;

	// ==================================================================
	// === Constructors =================================================
	// ==================================================================

	public ImportOperation( ImportJob source){
		// run reads this job in every step and clears it at the end, so each instance is built to
		// apply one job once.
		this.source = source;
	}

	// ==================================================================
	// === Methods ======================================================
	// ==================================================================

	@Override
	public boolean run(){
		String operationName = "runOperation";
		// result is never reassigned, so run returns true even when records fail. Failures are
		// recorded in params.
		boolean result = true;

		progress = 0;
		// Email entries are part of size because the email loop keeps the same placement counter.
		// The touched loop only runs when the job is not enabled, so progress can stop short of 80
		// before the final fixed values.
		int size = source.getTouched().size() + source.getImportGroups().size() + source.getMoveGroups().size() + source.getEmailByUid().size();
		int placement = 0;

		groups.clear();

		// With nothing to touch, import or move, steps 1 to 4 and the policy save are skipped.
		// Emails are still set and all files are still flushed.
		if( source.getTouched().isEmpty() && source.getImportGroups().isEmpty() && source.getMoveGroups().isEmpty()){
			if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "ERROR: No users found to import. Do nothing.");
		} else {
			// =========================================================
			// 1) Confirm all touched objects
			// =========================================================
			if( !source.isEnabled()){
				// Step 4 runs under the same condition and deletes every node whose isActive is
				// false. This reset has to come before the touched nodes are marked active, or
				// stale flags would decide what survives.
				GaiStore.getInstance().getTree().clearTouched();

				if( !source.getTouched().isEmpty()){
					for( GaiUser branch : source.getTouched()){
						if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "TOUCHED -> " + branch);
						branch.setActive( true);
						progress = (placement++ * 80)/size;
					}
				} else {
					if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "No groups and IDs to touch. Nothing is staying.");
				}
			}

			// =========================================================
			// 2) Add imported items
			// =========================================================
			if( !source.getImportGroups().isEmpty()){
				// Each key is the uid of the parent that the listed records go under.
				for( Map.Entry<Long, List<GaiRecord>> entry : source.getImportGroups().entrySet()){
					GaiUser lookup = GaiStore.getInstance().getTree().findByUid( entry.getKey());
					if( lookup == null){
						// When the parent is missing, its records are only logged. They are not
						// added to params as failures.
						if( logging.getInstance().perrReady()) logging.getInstance().perr( OPERATION_NAME, operationName, "ERROR: Cannot add the following entries because parent (" + entry.getKey().toString() + ") does not exist.");
						for( GaiRecord record : entry.getValue()){
							if( logging.getInstance().perrReady()) logging.getInstance().perr( OPERATION_NAME, operationName, "Name (" + record.getField( "name") + ")->Uid(" + record.getField( "uid "));
						}
					} else {
						// The parent's full field map, minus identity, placement and email fields,
						// becomes the set of values that new children inherit.
						Map<String, String> inherited = lookup.toFullGaiProperties().getFields();
						inherited.remove( "name");
						inherited.remove( "fullname");
						inherited.remove( "emailAddress");
						inherited.remove( "uid");
						inherited.remove( "parentName");
						inherited.remove( "parentUid");
						inherited.remove( "fileUid");
						inherited.remove( "line");
						if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Inheriting the following values (" + inherited.toString() + ")");

						for( GaiRecord record : entry.getValue()){
							// An open file is looked up for each record, so a batch can spread
							// across files, including ones newly created by findOpenFile.
							GaiFileRunnable file = findOpenFile();
							if( file == null){
								if( logging.getInstance().perrReady()) logging.getInstance().perr( OPERATION_NAME, operationName, "ERROR: Could not find file to put (" + record.getField( "name") + ") w/ uid (" + record.getField( "uid") + ")");
								params.addFailure( "Unable to find open gai file", record);
							} else {
								// If the record has its own block policy, we have to extract it.
								String blockPolicy = record.getField( "filterUid");
								// putAll overwrites the record's own values with the parent's for
								// every inherited key. For that reason the record's filterUid is
								// saved first and put back. For example, a record with filterUid 7
								// under a parent with 3 holds 3 after putAll, then 7 again, and is
								// added to BLOCK policy 7.
								record.getFields().putAll( inherited);
								if( blockPolicy != null){
									if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Assigning block policy of (" + blockPolicy + ") to (" + record.getField( "name") + ")");
									record.putField( "filterUid", blockPolicy);
									PolicyManager.getInstance().addUserToPolicy( "BLOCK", record.getField( "filterUid"), record.getField( "name"), record.getField( "parentUid"));
								}

								// The file uid comes from the chosen file, not from the import
								// data.
								record.putField( "fileUid", file.getSourcePrefix());
								GaiStore.getInstance().addStatic( record);
								params.addAffectedRecord( record);
								file.incrementCount();
							}
						}
					}
					// Progress moves forward once per parent entry, not once per record.
					progress = (placement++ * 80)/size;
				}
			} else {
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "No groups and IDs to create.");
			}

			// =========================================================
			// 3) Move groups that retained their uid
			// =========================================================
			if( !source.getMoveGroups().isEmpty()){
				for(Map.Entry<Long, List<GaiRecord>> entry : source.getMoveGroups().entrySet()){
					// If the key is not above 0 or no such group exists, the move reports an error
					// status and moves nothing. Its params are still merged.
					MoveOperation move = new MoveOperation( entry.getKey());

					for( GaiRecord record : entry.getValue()){
						// A uid of "0" marks an id, which moves by name. Any other uid is treated
						// as a group.
						if( !record.getField( "uid").equals( "0")){
							if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Moving group(" + record.getField( "name") + ") to parent uid (" + entry.getKey() + ")");
							move.addGroup( IntParser.parseLong( -1L, record.getField( "uid")));
						} else {
							if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Moving id(" + record.getField( "name") + ") to parent uid (" + entry.getKey()+ ")");
							move.addId( record.getField( "name"));
						}
					}

					// Flushing is left to flushAllFiles at the end of run. The return value is
					// ignored, and the outcome comes through the merged params.
					move.execute( false);
					params.merge( move.getParams(), false);

					progress = (placement++ * 80)/size;
				}
			} else {
				if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "No groups and IDs to move.");
			}

			// =========================================================
			// 4) Delete inactive objects
			// =========================================================
			if( !source.isEnabled()){
				// Groups are deleted by uid and ids by name, which matches the two lists
				// DeleteOperation reads.
				List<Long> uids = new ArrayList<Long>();
				List<String> names = new ArrayList<String>();
				for( GaiUser branch : GaiStore.getInstance().getTree().getNodes()){
					if( !branch.isActive()){
						if( branch.isGroup()){
							if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Adding group uid(" + branch.getUid() + ") w/ name (" + branch.getName() + ") to the delete list.");
							uids.add( branch.getUid());
						} else {
							if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Adding id(" + branch.getName() + ") to the delete list.");
							names.add( branch.getName());
						}
					} // END if not active
				} // End do deletion

				// Remove from scheme
				if( !uids.isEmpty() || !names.isEmpty()){
					if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "We have (" + uids.size() + ") groups and (" + names.size() + ") ids that need to be removed.");
					// Group uids are removed from five policy types. Names are removed from four,
					// since MAX_IDS is only cleared for groups here.
					DeleteOperation delete = new DeleteOperation();

					// Remove from lower policies
					if( !uids.isEmpty()){
						delete.getGroups().addAll( uids);
						PolicyManager.getInstance().removeGroupFromPolicies( "BLOCK", uids);
						PolicyManager.getInstance().removeGroupFromPolicies( "BLOCK_CONTENT", uids);
						PolicyManager.getInstance().removeGroupFromPolicies( "BLOCK_PROTOCOL", uids);
						PolicyManager.getInstance().removeGroupFromPolicies( "DISPLAY_CATEGORIES", uids);
						PolicyManager.getInstance().removeGroupFromPolicies( "MAX_IDS", uids);
					}
					if( !names.isEmpty()){
						delete.getIds().addAll( names);
						PolicyManager.getInstance().removeUsersFromPolicies( "BLOCK", names);
						PolicyManager.getInstance().removeUsersFromPolicies( "BLOCK_CONTENT", names);
						PolicyManager.getInstance().removeUsersFromPolicies( "BLOCK_PROTOCOL", names);
						PolicyManager.getInstance().removeUsersFromPolicies( "DISPLAY_CATEGORIES", names);
					}

					// execute(false) always returns false, so only its params are used.
					delete.execute( false);
					params.merge( delete.getParams(), false);
				}
			} // END if is deleting

			// Save the policy changes
			PolicyManager.getInstance().saveToDisk();
		}

		// This fixed value replaces whatever the loops reached, and the email loop below can lower
		// it again.
		progress = 87;

		// =============================================================
		// 5) Set any group emails
		// =============================================================
		if( source.getEmailByUid().isEmpty()){
			if( logging.getInstance().pminReady()) logging.getInstance().pmin( OPERATION_NAME, operationName, "No groups emails to set.");
		} else {
			for( Map.Entry<Long, String> entry : source.getEmailByUid().entrySet()){
				if( logging.getInstance().pmedReady()) logging.getInstance().pmed( OPERATION_NAME, operationName, "Updating group uid (" + entry.getKey() + ") email to (" + entry.getValue() + ")");
				GaiUpdateOperation update = new GaiUpdateOperation();
				update.addGroup( entry.getKey());
				update.setField( "emailAddress", entry.getValue());
				// The update's params are not merged into this operation's params.
				update.applyUpdate( false);

				progress = (placement++ * 80)/size;
			}
		}

		// The job is cleared only after all steps have read from it.
		source.clearJob();

		progress = 90;
		// Every known file is marked as affected, so all records are rewritten and any file left
		// with no records is deleted.
		flushAllFiles();

		progress = 100;
		return result;
	}

	public void releaseSource(){
		source.profile();
	}
}
