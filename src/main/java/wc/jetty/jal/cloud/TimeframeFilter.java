/*
 * Serves the timeframe filters of one ident, the one given to the constructor, to JAL callers as
 * JSON strings. Each public block/report pair passes an Action to one private helper, so both
 * kinds share the listing, fetching and saving logic. Listings drop each filter's "data" array,
 * which getTimeframeConfiguration returns on its own. A save always asks the ident's pairing
 * service to refresh policies, timeframes and categories. A delete refreshes only when it rewrote
 * block policies, pointing every category that used the deleted uid at the default block filter.
 */
package wc.jetty.jal.cloud;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.SettingsRequest;
import unnamed.ConfigParser;
import unnamed.PolicyStore;

import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.policy.policyData;
import wc.utils.timeframes.filter.TimeframeFilter.Action;
import wc.utils.timeframes.filter.TimeframeFilter.Flag;
import wc.utils.timeframes.filter.TimeframeFilterBlock;
import wc.utils.timeframes.filter.TimeframeFilterReport;

/**
 * Class that will handle the JAL calls regarding the TimeframeFilters
 */
public class TimeframeFilter extends AbstractCloudBase {
    private static final String CURRENT_CLASS_NAME = "TimeframeFilter";

    public TimeframeFilter(String ident) {
        super(ident);
    }

    public int getDefaultBlockTimeframeConfigurationUid() {
        return getDefaultTimeframeConfigurationUid(Action.BLOCK);
    }

    public int getDefaultReportTimeframeConfigurationUid() {
        return getDefaultTimeframeConfigurationUid(Action.REPORT);
    }

    /**
     * The default is whatever findFilter reports for this action in the ident's filter store;
     * deleteTimeframeConfiguration uses the same lookup for BLOCK.
     */
    private int getDefaultTimeframeConfigurationUid(Action type) {
        return ServiceLocator.getTimeframeFilters(getIdent()).findFilter(type).getUid();
    }

    public String getBlockTimeframeConfigurations() {
        return getTimeframeConfigurations(Action.BLOCK);
    }

    public String getReportTimeframeConfigurations() {
        return getTimeframeConfigurations(Action.REPORT);
    }

    /**
     * Builds a JSON array of the visible filters of one action. Each filter is serialized by
     * toJSON and has its "data" key removed, so the listing carries only the remaining fields.
     */
    private String getTimeframeConfigurations(Action type) {
        JSONArray result = new JSONArray();

        for (wc.utils.timeframes.filter.TimeframeFilter filter : ServiceLocator.getTimeframeFilters(getIdent()).listFilters(type)) {
            // We will only show this timeframes if it's visible
            if (!filter.isFlagOn(Flag.IS_VISIBLE)) continue;

            try {
                JSONObject json = filter.toJSON();
                json.remove("data");
                result.put(json);
            } catch (JSONException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, "getTimeframeConfigurations", "ERROR: When trying to obtain (" + type.toString() + ") info for (" + filter.getName() + ") with uid (" + filter.getUid() + "). " + ex);
                }
                // Leaving the loop here returns only the filters serialized before the failing
                // one; later visible filters are not listed.
                break;
            }
        }

        return result.toString();
    }

    /**
     * Returns only the "data" array of the filter with this uid. An unknown uid or a serialization
     * error gives "[]", the same text as a filter whose data is empty.
     */
    public String getTimeframeConfiguration(Integer uid) {
        wc.utils.timeframes.filter.TimeframeFilter filter = ServiceLocator.getTimeframeFilters(getIdent()).getFilterById(uid.intValue());

        if (filter != null) {
            try {
                JSONObject json = filter.toJSON();
                return json.getJSONArray("data").toString();
            } catch (JSONException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, "getTimeframeConfiguration", "ERROR: When trying to obtain data for (" + filter.getName() + ") with uid (" + filter.getUid() + "). " + ex);
                }
            }
        }

        return "[]";
    }

    public String setBlockTimeframeConfiguration(Map<String, String> fields, long[][] data, String owner) {
        return setTimeframeConfiguration(fields, data, Action.BLOCK, owner);
    }

    public String setReportTimeframeConfiguration(Map<String, String> fields, long[][] data, String owner) {
        return setTimeframeConfiguration(fields, data, Action.REPORT, owner);
    }

    /**
     * Creates or updates one filter from request fields. A "uid" that parses to -1, the default
     * passed to parseOrDefault, creates a new block or report filter. Any other uid must name a
     * stored filter of the same action, or a hand-built error JSON is returned before anything
     * changes. On success the reply is {"uid": n} with the filter's uid.
     */
    private String setTimeframeConfiguration(Map<String, String> fields, long[][] data, Action type, String owner) {
        final String methodName = "setTimeframeConfiguration";
        int uid = ConfigParser.parseOrDefault(-1, fields.get("uid"));
        wc.utils.timeframes.filter.TimeframeFilter filter;

        if (uid == -1) {
            // We will be adding a new one
            filter = (type.equals(Action.BLOCK) ? new TimeframeFilterBlock() : new TimeframeFilterReport());

            // Since this was added by the user, we will set that flag on
            filter.setUserAddedFlags();
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "Adding new (" + filter.getName() + ") with uid (" + filter.getUid() + ")");
            }
        } else {
            // We will be updating an existing one
            filter = ServiceLocator.getTimeframeFilters(getIdent()).getFilterById(uid);

            if (filter == null) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Could not find timeframe uid of (" + uid + ")");
                }
                return "{ \"error\" : \"NO_ENTRY_WITH_UID\", \"args\" : [ " + uid + "] }";
            } else if (!filter.getType().equals(type)) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Could timeframe uid of (" + uid + ") and name (" + filter.getName() + ") has different type (" + filter.getType().toString() + ") than (" + type.toString() + ")");
                }
                return "{ \"error\" : \"INVALID_TYPE\", \"arg\" : [" + uid + ", \"" + filter.getType().toString() + "\", \"" + type.toString() + "\"] }";
            }
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, "setTimeframeConfiguration", "Updating (" + filter.getName() + ") with uid (" + filter.getUid() + ")");
            }
        }

        // Each Flag whose name appears as a key in fields is set through Boolean.parseBoolean, so
        // "true" in any case turns it on and any other text, such as "1" or "yes", turns it off.
        // Flags with no key keep their current value. This runs before the RENAME and EDIT checks,
        // so one request can enable RENAME and change the name at once.
        for (Flag f : Flag.values()) {
            if (fields.containsKey(f.toString())) {
                filter.setFlags(f, Boolean.parseBoolean(fields.get(f.toString())));
            }
        }

        // The name changes only if RENAME is on after the flag update. With RENAME on and no
        // "name" key, fields.get gives null, and that is what setName receives.
        if (filter.isFlagOn(Flag.RENAME)) {
            filter.setName(fields.get("name"));
        }

        // The passed data replaces the filter's data only when EDIT is on; otherwise the array is
        // ignored.
        if (filter.isFlagOn(Flag.EDIT)) {
            filter.setData(data);
        }

        // The owner is overwritten on every save, new or updated, whatever the flags say.
        filter.setOwner(owner);
        // We always save the filter
        ServiceLocator.getTimeframeFilters(getIdent()).idOf(filter);

        // These three refreshes follow the store call and run on every successful save, create or
        // update alike.
        ServiceLocator.getPairingService(getIdent()).refreshPolicies(Optional.empty());
        ServiceLocator.getPairingService(getIdent()).refreshTimeframes(Optional.empty());
        ServiceLocator.getPairingService(getIdent()).refreshCategories(Optional.empty());

        return "{ \"uid\" : " + filter.getUid() + "}";
    }

    /**
     * Removes a filter by uid and moves block policy references to it onto the default block
     * filter. An unknown uid returns a warning JSON and changes nothing; every other path returns
     * {"status":"success"}.
     */
    public String deleteTimeframeConfiguration(int uid) {
        final String methodName = "deleteTimeframeConfiguration";
        wc.utils.timeframes.filter.TimeframeFilter filter = ServiceLocator.getTimeframeFilters(getIdent()).getFilterById(uid);

        if (filter == null) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "deleteTimeframeConfiguration", "WARNING: Could not find timeframe uid of (" + uid + ")");
            }
            return "{ \"warning\" : \"NO_ENTRY_WITH_UID\", \"args\" : [ " + uid + "] }";
        }

        ServiceLocator.getTimeframeFilters(getIdent()).deleteFilter(filter.getUid());

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, "deleteTimeframeConfiguration", "Deleting (" + filter.getName() + ") with uid (" + filter.getUid() + ")");
        }

        // Any block policy category that used the deleted timeframe is switched to the default block timeframe
        String uidText = String.valueOf(uid);
        // This lookup runs after deleteFilter, so the default is chosen from the store without the
        // deleted filter. For example, deleting uid 7 while the default block filter is 3 makes
        // every category mapped to 7 map to 3.
        Integer defaultBlockUid = ServiceLocator.getTimeframeFilters(getIdent()).findFilter(Action.BLOCK).getUid();

        // Only save the policies again if at least one of them was changed.
        boolean didUpdatePolicies = false;

        PolicyStore repo = ServiceLocator.getPolicyData(getIdent(), "BLOCK");
        // Only the policies this filter call returns from the "BLOCK" store are scanned, and only
        // they are re-added below.
        Collection<policyData> policies = repo.filter(PolicyStore.Defaults.INSTANCE);

        for (policyData policy : policies) {
            // We need to copy the map since we will be updating its values while iterating.
            Map<Integer, Integer> categories = new HashMap<>(policy.fieldsGet().size());
            categories.putAll(policy.fieldsGet());

            for (Map.Entry catEntry : categories.entrySet()) {
                // Values are compared as text against the deleted uid, so an Integer value 7
                // matches uidText "7".
                if (uidText.equals(catEntry.getValue().toString())) {
                    // Found our target uid. We will set it to the default block timeframe
                    policy.fieldsGet().put((Integer) catEntry.getKey(), defaultBlockUid);

                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, "Policy (" + policy.uidGet() + ") changing cat (" + catEntry.getKey() + ") from (" + catEntry.getValue() + ") to (" + defaultBlockUid + ")");
                    }

                    didUpdatePolicies = true;
                }
            }
        }

        if (didUpdatePolicies) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, "Saving policies to disk...");
            }

            // Once any change is found, every scanned policy is re-added, not only the changed
            // ones.
            for (policyData p : policies) {
                repo.add(p);
            }

            // The transfer to secondaries runs only after the local re-add, and only when the
            // array reports that it has secondaries.
            if (array.getInstance().hasSecondaries()) {
                // The policies changed, we will attempt to transfer them
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, "Sending policies to secondaries...");
                }

                new SettingsRequest().transferPolicies(array.getInstance().arraysCommGet());
            }

            ServiceLocator.getPairingService(getIdent()).refreshPolicies(Optional.empty());
            ServiceLocator.getPairingService(getIdent()).refreshTimeframes(Optional.empty());
            ServiceLocator.getPairingService(getIdent()).refreshCategories(Optional.empty());
        }

        return "{ \"status\" : \"success\"}";
    }

}
