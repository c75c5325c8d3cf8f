/*
 * Reports filter status by splitting the string built by cfg.createBuffer() on "+" and copying
 * chosen tokens into a JSON object. The cfg field is static and is set from CfsData.cfsConfig by
 * each constructor call, so the instance methods need an object to have been constructed;
 * getCoachURL is static and works without one. When reporting is not active, the JSON holds only
 * an ERROR entry.
 */
package wc.jetty.jal;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CfsData;
import unnamed.CoachManager;
import unnamed.IntParser;
import unnamed.StringUtils;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.loggingEvent;

/**
 * Common class for filter management.
 *
 */
public class jalFilter
{
    private final static String CURRENT_CLASS_NAME  = "jalFilter";
    /**
     * Shared across all instances; each construction overwrites it with the current
     * CfsData.cfsConfig.
     */
    private static cfsCfgMaster cfg                 = null;

    public jalFilter()
    {
        cfg = CfsData.cfsConfig;
    }

    public static String getCoachURL(String message)
    {
        // Any exception from adding the coach entry is logged as a system error and turned into a
        // null return.
        try
        {
            return CoachManager.getInstance().addCoachEntry(message);
        }
        catch (Exception ex)
        {
            loggingEvent.systemError("ERROR: Could not add coach overide. (" + ex + ")");
            return null;
        }
    }

    public final boolean checkFilterStatusOk()
    {
        return cfg.isReportingActive();
    }

    public final String getFilterStatusInfo() throws JSONException
    {
        final JSONObject json = new JSONObject();
        String value = null;

        if (checkFilterStatusOk())
        {
            // Tokens of the "+"-separated status read below: 1 filter name, 2 proxy type, 3
            // version, 5 functional state, 7 ids monitored, 8 ids licensed, 9 hits, 10 blocked, 11
            // id type, 12 operating system, 13 block-on-error flag, 14 safe-search value.
            final String status = cfg.createBuffer()
                                     .toString();

            value = StringUtils.getTokenAt(status, "+", 1);
            json.put("filter_name", value);

            value = StringUtils.getTokenAt(status, "+", 3);
            json.put("filter_version", value);

            value = StringUtils.getTokenAt(status, "+", 2);
            json.put("proxy_type", value);

            // The operating system is left out when the appliance product-type check is true.
            if (!cfg.productInfo.isCyBlockAppliance())
            {
                value = StringUtils.getTokenAt(status, "+", 12);
                json.put("operating_system", value);
            }

            if (cfg.isReportingActive())
            {
                final String dateStarted = cfg.getStartDateTime();
                json.put("datetime_started", dateStarted);
            }

            // systemMode 1 marks an error state and adds on_error_block_all. For token 5, "OK:"
            // keeps the second ":"-token as an OK message, "yes" and "no" get fixed messages, null
            // is an error, and any other value is an error whose message is its second ":"-token.
            int systemMode = 0;
            value = StringUtils.getTokenAt(status, "+", 5);
            String systemFunctional = "";
            if (value == null)
            {
                value = "Filtering System in Error Condition";
                systemFunctional = "ERROR=" + value;
            }
            else if (value.startsWith("OK:"))
            {
                value = StringUtils.getTokenAt(value, ":", 2);
                systemFunctional = "OK=" + value;
            }
            else if (value.equalsIgnoreCase("yes"))
            {
                value = "Filtering System is OK.";
                systemFunctional = "OK=" + value;
            }
            else if (value.equalsIgnoreCase("no"))
            {
                value = "Filtering System is currently not blocking any sites.";
                systemFunctional = "ERROR=" + value;
                systemMode = 1;
            }
            else
            {
                value = StringUtils.getTokenAt(value, ":", 2);
                systemFunctional = "ERROR=" + value;
                systemMode = 1;
            }

            if (systemMode == 1)
            {
                // "0" maps to No, "1" to Yes, a missing token to Unknown and anything else to
                // Undetermined.
                value = StringUtils.getTokenAt(status, "+", 13);
                if (value == null)
                {
                    value = "Unknown";
                }
                else if (value.equals("0"))
                {
                    value = "No";
                }
                else if (value.equals("1"))
                {
                    value = "Yes";
                }
                else
                {
                    value = "Undetermined";
                }

                json.put("on_error_block_all", value);
            }

            value = StringUtils.getTokenAt(status, "+", 14);
            // safe_search appears only for a positive number; a missing or non-numeric token
            // parses to 0 and leaves it out.
            int safeSearch = IntParser.parseOrDefault(0, value);
            if (safeSearch > 0)
            {
                json.put("safe_search", "Yes");
            }

            json.put("system_functional", systemFunctional);

            value = StringUtils.getTokenAt(status, "+", 9);
            json.put("hit_count", value);

            value = StringUtils.getTokenAt(status, "+", 10);
            json.put("blocked_count", value);

            value = StringUtils.getTokenAt(status, "+", 11);
            json.put("id_type", value);

            value = StringUtils.getTokenAt(status, "+", 8);
            json.put("ids_licensed", value);

            value = StringUtils.getTokenAt(status, "+", 7);
            json.put("ids_monitored", value);
        }
        else
        {
            json.put("ERROR", "no_filter");
        }

        return json.toString();
    }
}
