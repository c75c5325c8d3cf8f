/*
 * Lists, reads, creates, updates and deletes the timeframe filters held by TimeframeFilterManager,
 * for both block and report actions, answering each request with a JSON string. Each public
 * block/report pair only picks a TimeframeFilter.Action and hands it to a private helper. Writes
 * are persisted with saveDefinitions. Deleting a filter also points any BLOCK policy field that
 * held its uid at the default block filter; policies are then saved and sent to secondaries only
 * if one changed. Failures are reported as JSON objects with "error" or "warning" keys rather than
 * thrown.
 */
package wc.jetty.jal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SettingsRequest;
import unnamed.PolicyManager;
import unnamed.TimeframeFilterManager;
import unnamed.IntParser;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.policy.policyData;
import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.timeframes.filter.TimeframeFilterBlock;
import wc.utils.timeframes.filter.TimeframeFilterReport;

@SuppressWarnings({"unchecked", "rawtypes"})
public class jalTimeframeFilter
{
	private static final String CURRENT_CLASS_NAME = "jalTimeframeFilter";

	public static int getDefaultBlockTimeframeConfigurationUid()
	{
		return getDefaultTimeframeConfigurationUid(TimeframeFilter.Action.BLOCK);
	}

	public static int getDefaultReportTimeframeConfigurationUid()
	{
		return getDefaultTimeframeConfigurationUid(TimeframeFilter.Action.REPORT);
	}
	// Precondition: a default filter exists for the given action, since its uid is read without a
	// null check.
	private static int getDefaultTimeframeConfigurationUid(TimeframeFilter.Action in_type)
	{
		return TimeframeFilterManager.getInstance().getDefaultFilter(in_type).getUid();
	}


	public static String getBlockTimeframeConfigurations()
	{
		return getTimeframeConfigurations(TimeframeFilter.Action.BLOCK);
	}

	public static String getReportTimeframeConfigurations()
	{
		return getTimeframeConfigurations(TimeframeFilter.Action.REPORT);
	}

	// Only filters with IS_VISIBLE set are listed, and each entry has its "data" array removed, so
	// callers fetch that array separately through getTimeframeConfiguration.
	private static String getTimeframeConfigurations(TimeframeFilter.Action in_type)
	{
		JSONArray json = new JSONArray();
		for (TimeframeFilter f : TimeframeFilterManager.getInstance().filtersOfType(in_type))
			if ( f.isFlagOn(TimeframeFilter.Flag.IS_VISIBLE) )
			{
				try
				{
					JSONObject o = f.toJSON();
					o.remove("data");
					json.put(o);
				}
				catch (JSONException e)
				{
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(CURRENT_CLASS_NAME, "getTimeframeConfigurations",
							"ERROR: When trying to obtain (" + in_type.toString() +") " +
							"info for (" + f.getName() + ") with uid (" + f.getUid() + "). " + e);
					// On a JSONException the array built so far is returned, so this filter and
					// any later ones are left out.
					return json.toString();
				}
			}
		return json.toString();
	}

	public static String getTimeframeConfiguration(
			Integer in_uid)
	{
		// in_uid must be non-null because intValue is called on it; an unknown uid falls through
		// to "[]".
		TimeframeFilter f = TimeframeFilterManager.getInstance().getFilter(in_uid.intValue());
		if (f != null)
		{
			try
			{
				// Returns only the "data" array of the filter's JSON; any exception while building
				// it also ends in "[]".
				return f.toJSON().getJSONArray("data").toString();
			}
			catch (Exception e)
			{
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(CURRENT_CLASS_NAME, "getTimeframeConfiguration",
						"ERROR: When trying to obtain data for (" + f.getName() + ") " +
						"with uid (" + f.getUid() + "). " + e);
			}
		}
		return "[]";
	}


	public static String setBlockTimeframeConfiguration(
			HashMap<String, String> in_names,
			long in_data[][],
			String in_owner)
	{
		return setTimeframeConfiguration(in_names, in_data, TimeframeFilter.Action.BLOCK, in_owner);
	}

	public static String setReportTimeframeConfiguration(
			HashMap<String, String> in_names,
			long in_data[][],
			String in_owner)
	{
		return setTimeframeConfiguration(in_names, in_data, TimeframeFilter.Action.REPORT, in_owner);
	}

	private static String setTimeframeConfiguration(
			HashMap<String, String> in_names,
			long in_data[][],
			TimeframeFilter.Action in_type,
			String in_owner)
	{
		final String methodName = "setTimeframeConfiguration";

		// A missing or unparsable "uid" gives -1, which means create a new filter; for example "7"
		// loads filter 7 for editing instead.
		int uid = IntParser.parseOrDefault(-1, in_names.get("uid"));
		TimeframeFilter newFilter;
		if (uid == -1)
		{
			newFilter = in_type.equals(TimeframeFilter.Action.BLOCK)
				? new TimeframeFilterBlock()
				: new TimeframeFilterReport();
			// User-added flags are set first, so flags sent in the request can still override them
			// below.
			newFilter.setUserAddedFlags();
		}
		else
		{
			newFilter = TimeframeFilterManager.getInstance().getFilter(uid);

			if (newFilter == null)
			{
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(CURRENT_CLASS_NAME, methodName,
						"ERROR: Could not find timeframe uid of (" + uid + ")");
				return "{ \"error\" : \"NO_ENTRY_WITH_UID\", \"args\" : [ " + uid + "] }";
			}

			// Keeps a report filter from being edited through the block entry point, and the
			// reverse.
			if (!newFilter.getType().equals(in_type))
			{
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(CURRENT_CLASS_NAME, methodName,
						"ERROR: Could timeframe uid of (" + uid + ") " +
						"and name (" + newFilter.getName() + ") has different type " +
						"(" + newFilter.getType().toString() + ") than " +
						"(" + in_type.toString() + ")");
				return "{ \"error\" : \"INVALID_TYPE\", \"arg\" : " +
						"[" + uid + ", \"" + newFilter.getType().toString() + "\", \"" + in_type.toString() + "\"] }";
			}
		}

		// Each flag whose enum name is a request key is set from its value; Boolean.parseBoolean
		// turns any text other than "true" (in any case) into false. Flags not sent keep their
		// current value.
		for (TimeframeFilter.Flag f : TimeframeFilter.Flag.values())
			if (in_names.containsKey(f.toString()))
				newFilter.setFlags(f, Boolean.parseBoolean(in_names.get(f.toString())));

		// Name and data change only if RENAME or EDIT is on after the request's flags were
		// applied, so one request can both enable a flag and make the edit.
		if (newFilter.isFlagOn(TimeframeFilter.Flag.RENAME))
			newFilter.setName(in_names.get("name"));
		if (newFilter.isFlagOn(TimeframeFilter.Flag.EDIT))
			newFilter.setData(in_data);
		// The owner is replaced on every save, for new and existing filters alike.
		newFilter.setOwner(in_owner);

		TimeframeFilterManager.getInstance().addFilter(newFilter);
		TimeframeFilterManager.getInstance().saveDefinitions();

		// Returns the filter's uid, which a caller needs after creating a new filter.
		return "{ \"uid\" : " + newFilter.getUid() + "}";
	}


	public static String deleteTimeframeConfiguration(int in_uid)
	{
		TimeframeFilter f = TimeframeFilterManager.getInstance().getFilter(in_uid);

		if (f == null)
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, "getTimeframeConfiguration",
					"WARNING: Could not find timeframe uid of (" + in_uid + ")");

			return "{ \"warning\" : \"NO_ENTRY_WITH_UID\", \"args\" : [ " + in_uid + "] }";
		}

		TimeframeFilterManager.getInstance().removeFilter(f.getUid());

		// Block policies that used the deleted timeframe fall back to the default one
		String uidString = "" + in_uid;
		// The uid of the default block filter replaces every reference to the deleted one.
		Integer defaultUid = TimeframeFilterManager.getInstance().getDefaultFilter(TimeframeFilter.Action.BLOCK).getUid();
		boolean updateNeeded = false;

		for (Iterator i = PolicyManager.getInstance().getPolicies("BLOCK"); i.hasNext(); )
		{
			policyData p = (policyData) i.next();

			// Loops over a copy of the fields while writing to the live map. Values are matched as
			// text, so in_uid 12 matches a field value of 12.
			HashMap<Integer, Integer> newMap = new HashMap<Integer, Integer>(p.fieldsGet().size());
			newMap.putAll(p.fieldsGet());

			for (Map.Entry<Integer, Integer> fieldsEntry : newMap.entrySet())
			{
				if (uidString.equals(fieldsEntry.getValue().toString()))
				{
					p.fieldsGet().put(fieldsEntry.getKey(), defaultUid);
					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(CURRENT_CLASS_NAME, "deleteTimeframeConfiguration",
							"Policy (" + p.uidGet() +
							") changing cat (" + fieldsEntry.getKey() +
							") from (" + fieldsEntry.getValue() +
							") to (" + defaultUid + ")");
					updateNeeded = true;
				}
			}
		}

		// Policies are written and distributed only when at least one field was repointed.
		if (updateNeeded)
		{
			if (logging.getInstance().pmedReady())
				logging.getInstance().pmed(CURRENT_CLASS_NAME, "deleteTimeframeConfiguration",
				"Saving policies to disk...");
			PolicyManager.getInstance().saveToDisk();

			if (array.getInstance().hasSecondaries())
			{
				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(CURRENT_CLASS_NAME, "deleteTimeframeConfiguration",
						"Sending policies to secondaries...");
				new SettingsRequest().transferPolicies(array.getInstance().arraysCommGet());
			}
		}

		// Filter definitions are saved whether or not any policy changed.
		TimeframeFilterManager.getInstance().saveDefinitions();
		return "{ \"status\" : \"success\"}";
	}


	public static String getTimeframeYears()
	{
		final String methodName = "getTimeframeYears";

		JSONObject out = new JSONObject();
		String json;
		try
		{
			// Any exception while reading the years yields an object with "error" true and the
			// exception text in "msg".
			out.putOpt("yearFirst", cfsCfgMaster.xmgr.getFirstStartYear());
			out.putOpt("yearLast", cfsCfgMaster.xmgr.getLastStopYear());
			out.putOpt("error", false);

			json = out.toString();
		}
		catch (Exception ex)
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, ex);

			json = "{ \"error\" : true, \"msg\" : \"" + ex.toString() + "\" }";
		}

		return json;
	}
}
