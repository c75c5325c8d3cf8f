/*
 * Ensures the default groups and special IDs exist, creating only those that are missing. provide
 * queries the directory once through a GaiDirectInterfaceWrapper, queues a record for each absent
 * entry, then inserts the queue in order so parents come before the children that name them. A
 * failed insert is recorded as a failure without stopping the rest, and the context is refreshed
 * only if at least one insert succeeded.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import wc.utils.logging.logging;

public class StartupOperation implements Provider {

    private static final String OPERATION_NAME = "GAIOperationStartup";
    private final GaiCloudAdapter context;
    public static final String BYPASSED_USER = "bypassed";

    public static final String AUP_GUEST_USER = "aup_guest";

    /**
     * Record field keys shared with ImportCloudOperation, which reads name, uid, filterUid and
     * parentUid under the same keys.
     */
    private static final String FIELD_NAME = "name";
    private static final String FIELD_ADAPT_UID = "uidToAdapt";
    private static final String FIELD_UID = "uid";
    private static final String FIELD_PARENT_NAME = "parentName";
    private static final String FIELD_PARENT_UID = "parentUid";
    private static final String FIELD_FULLNAME = "fullname";
    private static final String FIELD_FILTER_UID = "filterUid";
    private static final String FIELD_MAX_IDS = "maxIdsUid";
    private static final String FIELD_DISPLAY_CATEGORIES = "displayCategoriesUid";
    private static final String FIELD_REPORTING_THRESHOLD = "thresholdUid";
    private static final String FIELD_CONTENT_POLICY = "contentUid";
    private static final String FIELD_PROTOCOL_POLICY = "protocolUid";

    /**
     * Policy values written as text into the policy fields of VIP, bypassed and the *$ entry.
     */
    private static final String DEFAULT_FILTER = "Allow All";
    private static final String DEFAULT_MAX_IDS = "Default";
    private static final String DEFAULT_CATEGORIES = "Default";
    private static final String DEFAULT_THRESHOLD = "Default";
    private static final String DEFAULT_CONTENT = "Allow All";
    private static final String DEFAULT_PROTOCOL = "Default";

    public StartupOperation(GaiCloudAdapter context) {
        this.context = context;
    }

    @Override
    public GaiOperationResult provide() {

        final String operationName = "runOperation";

        GaiDirectInterfaceWrapper lookup = new GaiDirectInterfaceWrapper(context);

        // -1L is the value tested below as meaning the group is absent.
        long enterpriseId = lookup.getUidByName("Enterprise");
        long ungroupedId = lookup.getUidByName("Ungrouped IDs");
        long vipId = lookup.getUidByName("VIP");

        List<GaiRecord> undefined = new ArrayList<>();
        if ( enterpriseId == -1L ) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(OPERATION_NAME, operationName, "ENTERPRISE Not Found");

            // Enterprise sits under root with uid 1 and parentUid 0; Ungrouped IDs and VIP below
            // point to it through parentUid 1.
            GaiRecord group = new GaiRecord();
            group.putField(FIELD_NAME, "Enterprise");
            group.putField(FIELD_ADAPT_UID, "1");
            group.putField(FIELD_UID, "1");
            group.putField(FIELD_PARENT_NAME, "root");
            group.putField(FIELD_PARENT_UID, "0");
            undefined.add(group);
        }


        if (ungroupedId == -1L) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(OPERATION_NAME, operationName, "UNGROUPED IDS Not Found");


            GaiRecord i = new GaiRecord();
            i.putField(FIELD_NAME, "Ungrouped IDs");
            i.putField(FIELD_ADAPT_UID, "2");
            i.putField(FIELD_UID, "2");
            i.putField(FIELD_PARENT_NAME, "Enterprise");
            i.putField(FIELD_PARENT_UID, "1");
            undefined.add(i);
        }

        if (vipId == -1L) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(OPERATION_NAME, operationName, "VIP Not Found");

            // Unlike the other two groups, VIP gets explicit default policies.
            GaiRecord v = new GaiRecord();
            v.putField(FIELD_NAME, "VIP");
            v.putField(FIELD_ADAPT_UID, "3");
            v.putField(FIELD_UID, "3");
            v.putField(FIELD_PARENT_NAME, "Enterprise");
            v.putField(FIELD_PARENT_UID, "1");
            v.putField(FIELD_FILTER_UID, DEFAULT_FILTER);
            v.putField(FIELD_MAX_IDS, DEFAULT_MAX_IDS);
            v.putField(FIELD_DISPLAY_CATEGORIES, DEFAULT_CATEGORIES);
            v.putField(FIELD_REPORTING_THRESHOLD, DEFAULT_THRESHOLD);
            v.putField(FIELD_CONTENT_POLICY, DEFAULT_CONTENT);
            v.putField(FIELD_PROTOCOL_POLICY, DEFAULT_PROTOCOL);
            undefined.add(v);
        }

        // IDs carry uid 0, the same value importMoves takes as marking an ID rather than a group.
        if ( !lookup.hasName(BYPASSED_USER) ) {
            GaiRecord b = new GaiRecord();
            b.putField(FIELD_NAME, BYPASSED_USER);
            b.putField(FIELD_PARENT_NAME, "VIP");
            b.putField(FIELD_PARENT_UID, "3");
            b.putField(FIELD_UID, "0");
            b.putField(FIELD_FULLNAME, "no authentication");
            b.putField(FIELD_FILTER_UID, DEFAULT_FILTER);
            b.putField(FIELD_MAX_IDS, DEFAULT_MAX_IDS);
            b.putField(FIELD_DISPLAY_CATEGORIES, DEFAULT_CATEGORIES);
            b.putField(FIELD_REPORTING_THRESHOLD, DEFAULT_THRESHOLD);
            b.putField(FIELD_CONTENT_POLICY, DEFAULT_CONTENT);
            b.putField(FIELD_PROTOCOL_POLICY, DEFAULT_PROTOCOL);
            undefined.add(b);

            // Checked only inside the bypassed branch, so *$ is queued only when bypassed is also
            // missing; an existing bypassed with no *$ leaves *$ absent.
            if (!lookup.hasName("*$")) {
                GaiRecord s = new GaiRecord();
                s.putField(FIELD_NAME, "*$");
                s.putField(FIELD_PARENT_NAME, "VIP");
                s.putField(FIELD_PARENT_UID, "3");
                s.putField(FIELD_UID, "0");
                s.putField(FIELD_FULLNAME, "machine updates");
                s.putField(FIELD_FILTER_UID, DEFAULT_FILTER);
                s.putField(FIELD_MAX_IDS, DEFAULT_MAX_IDS);
                s.putField(FIELD_DISPLAY_CATEGORIES, DEFAULT_CATEGORIES);
                s.putField(FIELD_REPORTING_THRESHOLD, DEFAULT_THRESHOLD);
                s.putField(FIELD_CONTENT_POLICY, DEFAULT_CONTENT);
                s.putField(FIELD_PROTOCOL_POLICY, DEFAULT_PROTOCOL);
                undefined.add(s);
            }
        }

        // The guest ID copies its filter and content policy from Ungrouped IDs through lookup,
        // read before any insert in this call.
        if ( !lookup.hasName(AUP_GUEST_USER) ) {
            GaiRecord b = new GaiRecord();
            b.putField(FIELD_NAME, AUP_GUEST_USER);
            b.putField(FIELD_PARENT_NAME, "Ungrouped IDs");
            b.putField(FIELD_PARENT_UID, "2");
            b.putField(FIELD_UID, "0");
            b.putField(FIELD_FULLNAME, "guest account");
            b.putField(FIELD_FILTER_UID, lookup.getFilterUid("Ungrouped IDs"));
            b.putField(FIELD_MAX_IDS, DEFAULT_MAX_IDS);
            b.putField(FIELD_DISPLAY_CATEGORIES, DEFAULT_CATEGORIES);
            b.putField(FIELD_REPORTING_THRESHOLD, DEFAULT_THRESHOLD);
            b.putField(FIELD_CONTENT_POLICY, lookup.getContentUid("Ungrouped IDs"));
            b.putField(FIELD_PROTOCOL_POLICY, DEFAULT_PROTOCOL);
            undefined.add(b);
        }

        GaiOperationResult result = new GaiOperationResult();

        // Queue order is Enterprise, Ungrouped IDs, VIP, bypassed, *$, then the guest, so each
        // parentUid names a group already present or inserted earlier.
        for (GaiRecord rec : undefined) {
            try {
                context.insertGai(rec);
                result.addAffected(GaiUser.fromGaiProperties(rec));
            } catch (DataRuntimeException e) {
                if ( logging.getInstance().perrReady() )
                    logging.getInstance().perr(OPERATION_NAME, operationName, "Unable to add startup group/user of (" + rec.getField("name") + "): " + e.getMessage());

                result.addFailure("gai_XXX", GaiUser.fromGaiProperties(rec));
            }
        }

        // Affected entries come only from successful inserts, so a run where nothing was missing
        // or every insert failed skips the refresh.
        if (result.getAffectedCount() > 0) {
            context.refresh();
        }


        return result;
    }

}
