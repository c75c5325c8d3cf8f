/*
 * Applies one import job to the group and ID directory inside a single transaction. When the job
 * is not enabled, provide first marks the touched groups and IDs active, then runs additions,
 * moves and, in that same case, deletions, in that order. Additions fill idMap from each record's
 * original uid to the uid assigned on insert so later steps can resolve newly created parents and
 * targets, and moves fill the modified set so deletions skip anything just moved. An exception
 * before commit leaves rollbackNeeded true and the finally block rolls back; the job's data is
 * cleared whether or not the run succeeded.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wc.utils.logging.logging;

public class ImportCloudOperation implements Provider, TertiaryProvider {

    private static final String OPERATION_NAME = "GAIOperationImportCloud";
    private final ImportJob importData;
    private final GaiCloudAdapter context;

    /**
     * Insert count between intermediate commits in importAdditions; at Integer.MAX_VALUE the check
     * fires only once the counter equals that value.
     */
    private static final int MAX_INDEX = Integer.MAX_VALUE;

    public ImportCloudOperation(final GaiCloudAdapter context, final ImportJob importData) {
        super();
        this.importData = importData;
        this.context = context;
    }

    public ImportJob getImportData() {
        return importData;
    }

    @Override
    public GaiOperationResult provide() {
        final String operationName = "runOperation";
        /* Running the operations in a single transaction */
        boolean rollbackNeeded = true;
        GaiOperationResult result = new GaiOperationResult();


        // With nothing touched, added or moved, returns an empty result without profiling or
        // opening a transaction.
        if ( importData.getTouched().isEmpty() && importData.getImportGroups().isEmpty() && importData.getMoveGroups().isEmpty()) {
            if(logging.getInstance().pminReady()) {
                logging.getInstance().pmin(OPERATION_NAME, operationName, "ERROR: No users found to import. Do nothing.");
            }

            return result;
        }
        importData.profile();


        // Mark the touched groups and IDs as active.
        if (!importData.isEnabled()) {
            // Runs before the touched entries are marked, so the active flags set below are the
            // ones processDeletions later reads.
            context.getDirectory().clearTouched();

            if ( importData.getTouched().isEmpty() ) {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(OPERATION_NAME, operationName, "No groups and IDs to touch. Nothing is staying.");
                }
            } else {
                for ( final GaiUser gai : importData.getTouched() ) {
                    // Groups are found in the directory by uid and IDs by name, the same keys
                    // processDeletions compares.
                    if (gai.isGroup()) {
                        context.getDirectory().findByUid(gai.getUid()).setActive(true);
                    } else {
                        context.getDirectory().findNode((Object) gai.getName()).setActive(true);
                    }

                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(OPERATION_NAME, operationName, "TOUCHED -> " + gai);
                    }

                    // The job's own entry is flagged as well as the directory node.
                    gai.setActive(true);
                }
            }
        }
        try {
            TransactionTemplate.currentTransaction.get().begin(context.getIdentityKey());

            // idMap maps an imported record's original uid text to the uid its insert reported;
            // modified holds group uids as Long and ID names as String.
            final Map<String, String> idMap = new HashMap<>();
            final Set<Object> modified = new HashSet<>();

            // Additions must precede moves, since a move target may be a group created here and
            // reachable only through idMap.
            result.merge(importAdditions(idMap), true);
            result.merge(importMoves(idMap, modified), false);
            if (!importData.isEnabled()) {
                // Deletions run only for jobs that are not enabled, the same case in which the
                // touched entries were marked active.
                result.merge(processDeletions(modified), false);
            }

            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(OPERATION_NAME, operationName, "idMap\n" + idMap.toString());
            }
            TransactionTemplate.currentTransaction.get().commit();
            
            // Cleared only once commit returns; any exception before this point triggers the
            // rollback in finally.
            rollbackNeeded = false;


        } catch (SQLException e) {
            // Checked SQL errors leave as unchecked ones through SqlQueryException.wrap; the
            // rollback in finally still runs.
            throw SqlQueryException.wrap(e, null);

        } catch (DataRuntimeException de) {

            throw de;

        } finally {
            // The job is cleared on success and failure alike, before any rollback.
            importData.clearJob();
            if (rollbackNeeded) {
                ErrorReporter.getInstance().log("system", ErrorReporter.LogLevel2.ERROR, "Rolling back Groups and IDs changes.");
                TransactionTemplate.currentTransaction.get().rollback();
            }
        }


        return result;


    }

    /**
     * Collects each directory node that is inactive, matches no touched entry and was not moved,
     * then removes them all in one delete operation. The touched check compares by group uid or ID
     * name, so a node matching a touched entry survives even if its active flag is false. Cost
     * grows as nodes times touched entries.
     */
    private GaiOperationResult processDeletions(final Set<Object> modified) {
        final String operationName = "processDeletions";

        final List<Long> groupUids = new ArrayList<>();
        final List<String> ids = new ArrayList<>();

        next:
        for (final GaiUser gai : context.getDirectory().getNodes()) {

            // If gai is not touched/active
            if (!gai.isActive()) {

                // For each of the touched gais
                for (GaiUser touchedGai : importData.getTouched()) {

                    // If the gai is a group with the same uid
                    if ((gai.isGroup() && gai.getUid() == touchedGai.getUid())

                            // OR
                            // If it is an ID with the same name
                            || (!gai.isGroup() && gai.getName().equals(touchedGai.getName()))) {
                        // Moves on to the next directory node, skipping the group and ID checks
                        // below.
                        continue next;
                    }
                }

                // If the gai is a group not already moved, add it to the delete queue
                if (gai.isGroup() && !modified.contains(gai.getUid())) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(OPERATION_NAME, operationName, "Adding group uid(" + gai.getUid() + ") w/ name (" + gai.getName() + ") to the delete list.");
                    }
                    groupUids.add(gai.getUid());
                    continue;
                }

                // If the name is not already moved into a group
                if (!gai.isGroup() && !modified.contains(gai.getName())) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(OPERATION_NAME, operationName, "Adding id(" + gai.getName() + ") to the delete list.");
                    }
                    ids.add(gai.getName());
                }
            }
        }

        if (!groupUids.isEmpty() || !ids.isEmpty()) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(OPERATION_NAME, operationName,
                        "We have (" + groupUids.size() + ") groups and (" + ids.size() + ") ids that need to be removed.");
            }
            // One delete operation covers every collected group and ID together.
            return context.newDeleteOperation(groupUids, ids).provide();
        } else {
            return new GaiOperationResult();
        }
    }

    /**
     * Inserts each record under the parent group keyed in getImportGroups. A key present in idMap
     * names a group created by an earlier insert in this method and is resolved by its new uid;
     * otherwise the key is looked up directly. When no parent is found, that key's records are
     * logged and skipped without being added to the result.
     */
    private GaiOperationResult importAdditions(Map<String, String> idMap) throws SQLException {
        GaiOperationResult result = new GaiOperationResult();
        final String operationName = "importAdditions";
        int counter = 0;
        if (importData.getImportGroups().isEmpty()) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(OPERATION_NAME, operationName, "No groups and IDs to create.");
            }
            return result;
        }

        for (final Map.Entry<Long, List<GaiRecord>> entry : importData.getImportGroups().entrySet()) {

            GaiUser parent;
            if (idMap.containsKey(String.valueOf(entry.getKey()))) {
                parent = context.getDirectory().findNode(Long.valueOf(idMap.get(String.valueOf(entry.getKey()))));

            } else {
                parent = context.getDirectory().findNode(entry.getKey());

            }
            if (parent == null) {

                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(OPERATION_NAME, operationName,
                                              "ERROR: Cannot add the following entries because parent (" +
                                              entry.getKey().toString() + ") does not exist.");
                }
                for (final GaiRecord gp : entry.getValue()) {

                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(
                                                   OPERATION_NAME,
                                                   operationName,
                                                   "Name (" + gp.getField("name") + ")->Uid(" + gp.getField("uid "));
                    }
                }
                continue;
            }

            // Inheriting properties from the group
            final Map<String, String> properties = parent.toFullGaiProperties().getFields();

            properties.remove("name");
            properties.remove("fullname");
            properties.remove("emailAddress");
            properties.remove("uid");
            properties.remove("parentName");
            properties.remove("parentUid");
            properties.remove("fileUid");
            properties.remove("line");
            properties.remove("databaseId");

            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(OPERATION_NAME, operationName,
                                          "Inheriting the following values (" + properties.toString() + ")");
            }

            for (final GaiRecord gp : entry.getValue()) {
                /* Inherit the group's properties. */
                final String origBlockPolicyId = gp.getField("filterUid");

                // putAll overwrites the child's own values with the parent's, so a child filterUid
                // of 7 under a parent with 3 becomes 3 here.
                gp.getFields().putAll(properties);


                /* Override the block policy if one was provided. */
                if (origBlockPolicyId != null) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(OPERATION_NAME, operationName,
                                                  "Assigning block policy of (" + origBlockPolicyId + ") to (" + gp.getField("name") + ")");
                    }
                    gp.putField("filterUid", origBlockPolicyId);
                }

                // Set after inheriting, pointing the child at the parent's database id rather than
                // its uid.
                gp.putField("parentUid", String.valueOf(parent.getDatabaseId()));
                // Read before the insert so idMap can map it to the uid the insert reports.
                String origGaiId = gp.getField("uid");
                GaiOperationResult insertOperationResult = context.newAddOperation(gp).provide();
                if(insertOperationResult.isSuccess())
                {
                    // Records for which hasUid is false are not entered in idMap, so later steps
                    // cannot resolve them through it.
                    if (gp.hasUid()) {
                        idMap.put(origGaiId, insertOperationResult.getData("uid").toString());
                    }
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(OPERATION_NAME, operationName,
                                                    "Added GAI: " + gp.toString());
                    }
                } else {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(OPERATION_NAME, operationName,
                                                   String.format("Error: unable to save added user (%s)", gp.getField("name") ));
                        insertOperationResult.getFailures().entrySet().stream().forEach(item -> {
                            logging.getInstance().perr(OPERATION_NAME, operationName,
                                    String.format("Error: %s for %s.", item.getKey(), item.getValue() ));
                        });
                    }
                }
                
                // Counts failed inserts too and skips the first record; for fewer records than
                // Integer.MAX_VALUE every insert stays in the transaction opened by provide.
                if(counter !=0 && counter % MAX_INDEX == 0)
                {
                    TransactionTemplate.currentTransaction.get().commit();
                    TransactionTemplate.currentTransaction.get().begin(context.getIdentityKey());
                }
                counter++;
                // Every insert result, successful or not, is merged into this method's result.
                result.merge(insertOperationResult, true);
            }
        }

        return result;
    }

    /**
     * Moves records into the group keyed by each getMoveGroups entry, with one move operation per
     * target. A record whose uid field is not the text 0 is moved as a group by its parsed uid;
     * one with uid 0 is moved as an ID by name.
     */
    private GaiOperationResult importMoves(Map<String, String> idMap, Set<Object> modified) {

        GaiOperationResult result = new GaiOperationResult();
        final String operationName = "importMoves";
        if (importData.getMoveGroups().isEmpty()) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(OPERATION_NAME, operationName, "No groups and IDs to move.");
            }
            return result;
        }

        for (final Map.Entry<Long, List<GaiRecord>> entry : importData.getMoveGroups().entrySet()) {
            List<String> ids = new ArrayList<>();
            List<Long> uids = new ArrayList<>();
            for (final GaiRecord gp : entry.getValue()) {
                // If the entry is a group (contains uids)
                if (!gp.getField("uid").equals("0")) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(OPERATION_NAME, operationName,
                                                   "Moving group(" + gp.getField("name") + ") to parent uid ("
                                                           + entry.getKey().longValue() + ")");
                    }
                    uids.add(IntParser.parse(-1L, gp.getField("uid")));

                    // If the entry is an ID (doesn't contain uids)
                } else {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(OPERATION_NAME, operationName,
                                                   "Moving id(" + gp.getField("name") + ") to parent uid ("
                                                           + entry.getKey().longValue() + ")");
                    }
                    ids.add(gp.getField("name"));
                }
            }

            GaiUser toGroup;
            // Targets created in importAdditions are resolved through idMap to their new uid;
            // others are found by findByUid on the key.
            if (idMap.containsKey(String.valueOf(entry.getKey()))) {
                toGroup = context.getDirectory().findNode(Long.valueOf(idMap.get(String.valueOf(entry.getKey()))));

            } else {
                toGroup = context.getDirectory().findByUid(entry.getKey().longValue());

            }

            final GaiOperationResult moveOperationResult = context.newMoveOperation(uids, ids,toGroup).provide();

            if (!moveOperationResult.isSuccess()) {
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(OPERATION_NAME, operationName, "Unable to move ids: " + ids);
                }

            } else {
                if (logging.getInstance().perrReady()) {
                    moveOperationResult.getFailures().entrySet().stream().forEach(item -> {
                        logging.getInstance().perr(OPERATION_NAME, operationName,
                                                   String.format("Error: %s for %s.", item.getKey(), item.getValue() ));
                    });
                }
            }
            
            // Records what each move actually affected, groups by uid and IDs by name, which
            // processDeletions then spares.
            for (GaiUser modifiedGai : moveOperationResult.getAffected()) {
                if (modifiedGai.isGroup()) {
                    modified.add(modifiedGai.getUid());
                } else {
                    modified.add(modifiedGai.getName());
                }
            }
            
            result.merge(moveOperationResult, true);
        }
        return result;
    }

    /**
     * Sends one update per entry of getEmailByUid and sums the affected counts of the successful
     * ones; returns 0 when the map is empty or no update succeeds.
     */
    private int setEmails() {
        int affectedCount = 0;
        final String operationName = "setEmails";
        if (importData.getEmailByUid().isEmpty()) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(OPERATION_NAME, operationName, "No groups emails to set.");
            }
            return affectedCount;
        }

        for (final Map.Entry<Long, String> entry : importData.getEmailByUid().entrySet()) {

            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(OPERATION_NAME, operationName, "Updating group uid (" + entry.getKey()
                        + ") email to (" + entry.getValue() + ")");
            }
            final Map<String, String> updates = new HashMap<>();


            final GaiOperationResult operationRes = context.newUpdateOperationForId(entry.getKey(), updates).provide();
            if(operationRes.isSuccess()){
                affectedCount += operationRes.getAffectedCount();
            }
        }
        return affectedCount;
    }

}
