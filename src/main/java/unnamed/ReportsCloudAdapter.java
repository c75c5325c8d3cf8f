/*
 * Keeps report configurations, their schedules and their run history in three database tables, and
 * implements the policy registry operations on top of them. registerStatements names each SQL
 * statement once, and each database method then runs one of those statements as its own
 * TransactionTemplate unit of work, turning any SQLException into a SqlQueryException. Rows become
 * objects through toReportConfig, toScheduledReport and toReportHistory. A configuration found by
 * lookup gets its schedule attached afterwards by a second query. Configurations are found by
 * their label, stored in the reportID column. Schedules and history rows point at a configuration
 * by foreign key, and every delete of schedules or history ends by removing configurations that
 * neither table still references.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsJobRequestData;
import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;

/**
 * Configuration rows are ProfileRecord objects, schedule rows are ScheduleItem objects, and
 * history rows are NotifyingConfigStore objects that wrap a ReportJobResultsImpl built around
 * their configuration.
 */
public class ReportsCloudAdapter extends AbstractIdentityAdapter implements PolicyRegistry {

	private static final String LOG_TAG = "ReportsCloudAdapter";
	private static final int RECENT_REPORTS_LIMIT = 10;
	
	/**
	 * Each filter carries the name of a statement registered in registerStatements, so
	 * loadRecentReports can pick its query without branching; a constant added here needs a
	 * statement registered under the same name.
	 */
	private enum RecentReportFilter {
		ALL("SelectAllRecentReports"),
		UNSCHEDULED("SelectUnscheduledRecentReports"),
		SCHEDULED("SelectScheduledRecentReports");
		
		private final String statementName;
		
		private RecentReportFilter(String statementName) {
			this.statementName = statementName;
		}
		
		public String getStatementName() {
			return statementName;
		}
		
	}
	
	public ReportsCloudAdapter(DeviceAddress identity) {
		super(identity);
	}

	/**
	 * Each statement is added only when its name is not yet registered, so calling this again
	 * leaves existing statements in place. The dbCall names used by the methods below match the
	 * names registered here, and each setNumParams value equals the number of ? marks in its SQL.
	 */
	public void registerStatements() {
		if (DbManager.getInstance().getStatement("SelectAllReportConfigs") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM reportconfigurations");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("SelectAllReportConfigs", statement);
		}

		if (DbManager.getInstance().getStatement("SelectReportConfigById") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM reportconfigurations WHERE reportconfigurations_id = ?");
			statement.setNumParams(1);
			DbManager.getInstance().addStatement("SelectReportConfigById", statement);
		}

		if (DbManager.getInstance().getStatement("SelectReportConfigByReportId") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM reportconfigurations WHERE reportID = ?");
			statement.setNumParams(1);
			DbManager.getInstance().addStatement("SelectReportConfigByReportId", statement);
		}

		// The join starts from scheduledreports, so the alias is matched against schedules and the
		// configuration columns come from the row the schedule points at.
		if (DbManager.getInstance().getStatement("SelectReportConfigByScheduledAlias") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT reportconfigurations.* FROM scheduledreports LEFT JOIN reportconfigurations ON scheduledreports.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id WHERE scheduledreports.alias = ?");
			statement.setNumParams(1);
			DbManager.getInstance().addStatement("SelectReportConfigByScheduledAlias", statement);
		}

		if (DbManager.getInstance().getStatement("InsertNewReportConfiguration") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("INSERT INTO reportconfigurations (config, reportID) VALUES (?, ?)");
			statement.setNumParams(2);
			DbManager.getInstance().addStatement("InsertNewReportConfiguration", statement);
		}

		if (DbManager.getInstance().getStatement("UpdateReportConfiguration") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("UPDATE reportconfigurations SET config = ?, reportID = ? WHERE reportconfigurations_id = ?");
			statement.setNumParams(3);
			DbManager.getInstance().addStatement("UpdateReportConfiguration", statement);
		}

		if (DbManager.getInstance().getStatement("DeleteReportConfiguration") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("DELETE FROM reportconfigurations WHERE reportconfigurations_id = ?");
			statement.setNumParams(1);
			DbManager.getInstance().addStatement("DeleteReportConfiguration", statement);
		}
		
		// A configuration counts as hanging when no schedule and no history row points at it; a
		// configuration still used by either table survives.
		if (DbManager.getInstance().getStatement("DeleteHangingReportConfigurations") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("DELETE FROM reportconfigurations WHERE (SELECT COUNT(*) FROM scheduledreports WHERE scheduledreports.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id) = 0 AND (SELECT COUNT(*) FROM reporthistory WHERE reporthistory.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id) = 0");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("DeleteHangingReportConfigurations", statement);
		}
		
		if (DbManager.getInstance().getStatement("FindScheduledReportDataForConfigId") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM scheduledreports WHERE reportconfiguration_id_fk = ?");
			statement.setNumParams(1);
			DbManager.getInstance().addStatement("FindScheduledReportDataForConfigId", statement);
		}

		// Returns at most the 10 history rows with the largest runtime, each joined with its
		// configuration columns.
		if (DbManager.getInstance().getStatement("SelectAllRecentReports") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM reporthistory LEFT JOIN reportconfigurations ON reporthistory.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id ORDER BY runtime DESC LIMIT 10");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("SelectAllRecentReports", statement);
		}

		// The four parameters are start, end, start, end: one pair for each BETWEEN, which
		// includes both ends of the range.
		if (DbManager.getInstance().getStatement("SelectReportsCounts") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT " +
					"(SELECT COUNT(*) FROM reporthistory WHERE runtime BETWEEN ? AND ?) AS ReportsRun, " +
					"(SELECT COUNT(*) FROM reporthistory WHERE result = 'SUCCESS' AND runtime BETWEEN ? AND ?) AS ReportsSuccessful");
			statement.setNumParams(4);
			DbManager.getInstance().addStatement("SelectReportsCounts", statement);
		}

		// Same shape as the all-reports query, but keeps only history whose configuration has no
		// schedule row pointing at it.
		if (DbManager.getInstance().getStatement("SelectUnscheduledRecentReports") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM reporthistory " +
					"LEFT JOIN reportconfigurations ON reporthistory.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id " +
					"WHERE (SELECT COUNT(*) FROM scheduledreports WHERE scheduledreports.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id) = 0 " +
					"ORDER BY runtime DESC LIMIT 10");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("SelectUnscheduledRecentReports", statement);
		}

		// Mirror of the unscheduled query: keeps history whose configuration has at least one
		// schedule row.
		if (DbManager.getInstance().getStatement("SelectScheduledRecentReports") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM reporthistory " +
					"LEFT JOIN reportconfigurations ON reporthistory.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id " +
					"WHERE (SELECT COUNT(*) FROM scheduledreports WHERE scheduledreports.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id) > 0 " +
					"ORDER BY runtime DESC LIMIT 10");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("SelectScheduledRecentReports", statement);
		}

		// No downloadonly value is given on insert; only UpdateReportHistory writes that column.
		if (DbManager.getInstance().getStatement("InsertNewReportHistory") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("INSERT INTO reporthistory (reportconfiguration_id_fk, filename, valuemap, result, runtime) VALUES (?, ?, ?, ?, ?)");
			statement.setNumParams(5);
			DbManager.getInstance().addStatement("InsertNewReportHistory", statement);
		}

		// The row id comes last because it binds to the WHERE clause, after the five SET values.
		if (DbManager.getInstance().getStatement("UpdateReportHistory") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("UPDATE reporthistory SET filename = ?, valuemap = ?, result = ?, runtime = ?, downloadonly = ? WHERE reporthistory_id = ?");
			statement.setNumParams(6);
			DbManager.getInstance().addStatement("UpdateReportHistory", statement);
		}

		if (DbManager.getInstance().getStatement("ClearReportHistory") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("DELETE FROM reporthistory");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("ClearReportHistory", statement);
		}

		if (DbManager.getInstance().getStatement("SelectAllScheduledReports") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM scheduledreports " +
					"INNER JOIN reportconfigurations ON scheduledreports.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id " +
					"ORDER BY alias");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("SelectAllScheduledReports", statement);
		}

		// The eight parameters follow the column list in order; insertScheduledReport adds them in
		// the same order.
		if (DbManager.getInstance().getStatement("InsertNewScheduledReport") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("INSERT INTO scheduledreports (reportconfiguration_id_fk, alias, filename, version, frequency, hour, dayofweek, dateofmonth) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			statement.setNumParams(8);
			DbManager.getInstance().addStatement("InsertNewScheduledReport", statement);
		}

		// Unlike the insert, the configuration key is not changed here, and the schedule id binds
		// last to the WHERE clause.
		if (DbManager.getInstance().getStatement("UpdateScheduledReport") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("UPDATE scheduledreports SET alias = ?, filename = ?, version = ?, frequency = ?, hour = ?, dayofweek = ?, dateofmonth = ? WHERE scheduledreports_id = ?");
			statement.setNumParams(8);
			DbManager.getInstance().addStatement("UpdateScheduledReport", statement);
		}

		if (DbManager.getInstance().getStatement("DeleteScheduledReport") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("DELETE FROM scheduledreports WHERE scheduledreports_id = ?");
			statement.setNumParams(1);
			DbManager.getInstance().addStatement("DeleteScheduledReport", statement);
		}

		if (DbManager.getInstance().getStatement("DeleteAllScheduledReports") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("DELETE FROM scheduledreports");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("DeleteAllScheduledReports", statement);
		}

		// Both counts come back in one row, so hasPolicies needs only one query.
		if (DbManager.getInstance().getStatement("CountScheduledAndRecentReports") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT (SELECT COUNT(*) FROM scheduledreports) AS ScheduledCount, (SELECT COUNT(*) FROM reporthistory) AS RecentCount");
			statement.setNumParams(0);
			DbManager.getInstance().addStatement("CountScheduledAndRecentReports", statement);
		}
		
		// Selects a single history row by its reporthistory_id, joined with its configuration.
		if (DbManager.getInstance().getStatement("SelectReportResultsById") == null) {
			PreparedQuery statement = new PreparedQuery();
			statement.setSql("SELECT * FROM reporthistory " +
					"LEFT JOIN reportconfigurations ON reporthistory.reportconfiguration_id_fk = reportconfigurations.reportconfigurations_id " +
					"WHERE reporthistory.reporthistory_id = ?");
			statement.setNumParams(1);
			DbManager.getInstance().addStatement("SelectReportResultsById", statement);
		}
	}

	/**
	 * Record keys are read in upper case. The REPORTID column becomes the label, and that label is
	 * what findPolicyByName matches on.
	 */
	private ProfileRecord toReportConfig(dbRecord record) {
		ProfileRecord config = new ProfileRecord();
		config.setJson(record.getValue("CONFIG", (String)null));
		config.setId(record.getNumberValue("REPORTCONFIGURATIONS_ID").intValue());
		config.setLabel(record.getValue("REPORTID", (String)null));
		return config;
	}

	/**
	 * FILENAME maps to the title and VERSION to the recipients, the same pairing the insert and
	 * update of scheduled reports use when writing.
	 */
	private ScheduleItem toScheduledReport(dbRecord record) {
		ScheduleItem scheduledReport = new ScheduleItem();
		scheduledReport.setAlias(record.getValue("ALIAS", (String)null));
		scheduledReport.setDayOfMonth(record.getNumberValue("DATEOFMONTH").intValue());
		scheduledReport.setWeekday(record.getValue("DAYOFWEEK", (String)null));
		scheduledReport.setTitle(record.getValue("FILENAME", (String)null));
		scheduledReport.setHour(record.getNumberValue("HOUR").intValue());
		scheduledReport.setReportId(record.getNumberValue("SCHEDULEDREPORTS_ID").intValue());
		// Frequency is stored as the enum ordinal. Reordering or inserting constants in
		// ScheduleItem.Frequency therefore changes the meaning of rows already saved. A stored
		// value outside the range of values() throws ArrayIndexOutOfBoundsException here.
		scheduledReport.setFrequency(ScheduleItem.Frequency.values()[record.getNumberValue("FREQUENCY").intValue()]);
		scheduledReport.setRecipients(record.getValue("VERSION", (String)null));
		
		return scheduledReport;
	}

	/**
	 * Builds the job results around the given configuration, fills status, saved flag and the two
	 * JSON maps, and then wraps them in a store keyed by this adapter's identity.
	 */
	private NotifyingConfigStore toReportHistory(dbRecord record, ProfileRecord config) {
		ReportJobResultsImpl jobResults = new ReportJobResultsImpl(config);
		// Enum valueOf throws when the stored RESULT text is null or names no JobStatus constant,
		// so such a row fails the whole query that reads it.
		jobResults.setStatus(ReportJobResults.JobStatus.valueOf(record.getValue("RESULT", (String)null)));
		// RUNTIME is read into the record count, and saveReportHistory writes the record count back to
		// RUNTIME, so the two stay paired.
		jobResults.setRecordCount(record.getNumberValue("RUNTIME").longValue());
		// DOWNLOADONLY is stored as 1 or 0; only exactly 1 reads back as saved, matching the 1 or
		// 0 that saveReportHistory writes.
		jobResults.setSaved(record.getNumberValue("DOWNLOADONLY").intValue() == 1);

		// FILENAME holds a JSON object of result name to text, and VALUEMAP a JSON object of
		// metadata. Both are parsed in one try, so a parse failure in FILENAME also skips
		// VALUEMAP, and the results stay partly filled.
		try {
			JSONObject filenameJson = new JSONObject(record.getValue("FILENAME", "{}"));
			for (Iterator<String> it = filenameJson.keys(); it.hasNext(); ) {
				String name = it.next();
				jobResults.putResult(name, new ReportJobResults.ResultValue(filenameJson.getString(name)));
			}

			JSONObject valuemapJson = new JSONObject(record.getValue("VALUEMAP", "{}"));
			for (Iterator<String> it = valuemapJson.keys(); it.hasNext(); ) {
				String name = it.next();
				jobResults.getMetadata().put(name, valuemapJson.getString(name));
			}
		} catch (JSONException je) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "dbRecordToJobResult", "Unable to parse filename column");
			}
		}

		NotifyingConfigStore reportHistory = new NotifyingConfigStore(getIdentityKey(), jobResults);
		// The reporthistory id goes into the version field, which insertReportHistory and
		// saveReportHistory use to choose between insert and update.
		reportHistory.setVersion(record.getNumberValue("REPORTHISTORY_ID").intValue());
		return reportHistory;
	}

	/**
	 * True as soon as either table has a row. For example, 0 schedules and 3 history rows sum to
	 * 3, which gives true.
	 */
	@Override
	public boolean hasPolicies() {
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				int result = 0;
				List<dbRecord> records = conn.query(new dbCall("CountScheduledAndRecentReports"));
				// A count query returns one row; the size check only keeps an empty result from
				// failing, leaving the sum at 0.
				if (records.size() > 0) {
					result += records.get(0).getNumberValue("SCHEDULEDCOUNT").intValue();
					result += records.get(0).getNumberValue("RECENTCOUNT").intValue();
				}
				return result;
			}
		};
		try {
			Integer result = (Integer)template.executeInTransaction(work);
			return result > 0;
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
	}

	/**
	 * createPolicyFor first saves the configuration. If a schedule already points at it, that
	 * schedule's id is copied into the policy so the update below overwrites that row instead of
	 * adding a second schedule for the same configuration.
	 */
	@Override
	public ProfileRecord createPolicy(ScheduleItem policy) {
		ProfileRecord config = createPolicyFor(policy.getReport());

		// updateScheduledReport calls savePolicy again, so on this path the configuration is
		// written twice with the same values.
		if (config.hasOwner()) {
			policy.setReportId(config.getOwner().getReportId());
			updateScheduledReport(policy, config);
		} else {
			insertScheduledReport(policy, config.getId());	
		}

		return config;
	}

	/**
	 * Reuses the configuration whose label equals the request timestamp, so saving a request under
	 * an existing timestamp updates that row rather than adding one.
	 */
	@Override
	public ProfileRecord createPolicyFor(ReportRequest request) {
		//Insert a new policy for the provided request, or update existing if it already exists
		ProfileRecord result = findPolicyByName(request.getReportTimestamp());
		if (result == null) {
			result = new ProfileRecord();
		}

		ReportRequestJsonAdapter jsonAdapter = new ReportRequestJsonAdapter(getIdentityKey());
		// When the request cannot be turned into JSON, the error is only logged and the record is
		// still saved with the JSON it already held.
		try {
			result.setJson(jsonAdapter.toJson(request).toString());
		} catch (JSONException je) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, "storeReportConfiguration", je);
			}
		}
		result.setLabel(request.getReportTimestamp());

		// savePolicy inserts when the id is negative, which also sets the new id on the record,
		// and updates otherwise.
		savePolicy(result);

		return result;
	}

	/**
	 * Returns null when the stored configuration JSON cannot be parsed. The history row has
	 * already been written by then, so a failed parse still leaves a history entry.
	 */
	@Override
	public cfsJobRequestData buildJobRequest(ProfileRecord profileData, boolean isScheduledTask) {
		ReportRequestJsonAdapter requestJsonAdapter = new ReportRequestJsonAdapter(getIdentityKey());
		cfsJobRequestData jobRequest = null;

		try {
			ReportJobResultsImpl jobResults = new ReportJobResultsImpl(profileData);
			NotifyingConfigStore reportHistory = new NotifyingConfigStore(getIdentityKey(), jobResults);
			// The current time in milliseconds is kept as the record count, which saveReportHistory
			// later writes to the runtime column.
			reportHistory.setRecordCount(System.currentTimeMillis());
			// Writing the history first gives the store its row id in the version field before the
			// store is handed to the job request.
			insertReportHistory(reportHistory);

			// The request is rebuilt from the stored JSON rather than taken from the caller, so
			// the job runs the configuration as it was saved.
			ReportRequest request = requestJsonAdapter.fromJson(new JSONObject(profileData.getJson()));
			
			jobRequest = new cfsJobRequestData(request.getRequestType().getHelpText(), request.getRequestType().getSortIndex(), profileData, request, reportHistory);
		} catch (JSONException je) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, "submit", je);
			}
		}

		return jobRequest;
	}

	/**
	 * Does nothing when the configuration id is negative or no configuration has that id, so a
	 * schedule row is only added for an existing configuration.
	 */
	public void insertScheduledReport(final ScheduleItem scheduledReport, final int reportConfigId) {
		if (reportConfigId < 0) {
			return;
		}

		if (findReportConfigById(reportConfigId) == null) {
			return;
		}

		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				// Title goes to the filename column and recipients to the version column, the same
				// mapping toScheduledReport reads back.
				dbCall call = new dbCall("InsertNewScheduledReport");
				call.add(reportConfigId);
				call.add(scheduledReport.getAlias());
				call.add(scheduledReport.getTitle());
				call.add(scheduledReport.getRecipients());
				call.add(scheduledReport.getFrequency().ordinal());
				call.add(scheduledReport.getHour());
				call.add(scheduledReport.getWeekday());
				call.add(scheduledReport.getDayOfMonth());
				// The generated id is returned from the unit of work, but this method neither
				// stores it on scheduledReport nor returns it.
				return conn.insert(call).uniqueIdGet().intValue();
			}
		};
		try {
			template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
	}

	/**
	 * A negative schedule id means the schedule has no row yet, so the call becomes an insert for
	 * the given configuration.
	 */
	public void updateScheduledReport(final ScheduleItem scheduledReport, final ProfileRecord config) {
		if (scheduledReport.getReportId() < 0) {
			insertScheduledReport(scheduledReport, config.getId());
			return;
		}

		// The configuration is saved before the schedule row, so its JSON and label are written
		// even if the schedule update later fails.
		savePolicy(config);
		
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("UpdateScheduledReport");
				call.add(scheduledReport.getAlias());
				call.add(scheduledReport.getTitle());
				call.add(scheduledReport.getRecipients());
				call.add(scheduledReport.getFrequency().ordinal());
				call.add(scheduledReport.getHour());
				call.add(scheduledReport.getWeekday());
				call.add(scheduledReport.getDayOfMonth());
				// The schedule id binds last, to the WHERE clause of UpdateScheduledReport.
				call.add(scheduledReport.getReportId());
				return conn.update(call);
			}
		};
		try {
			template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
	}

	/**
	 * A negative id means the schedule was never stored, so nothing is deleted and no pruning
	 * runs. Otherwise the schedule row is removed, and its configuration is removed too if no
	 * history row still uses it.
	 */
	@Override
	public void deleteSchedule(final ScheduleItem scheduledReport) {
		if (scheduledReport.getReportId() < 0) {
			return;
		}

		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
			@Override
			public Void execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("DeleteScheduledReport");
				call.add(scheduledReport.getReportId());
				conn.execute(call);
				return null;
			}
		};
		try {
			template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	

		//Delete report configurations that are no longer being used
		deleteHangingReportConfigurations();
	}

	/**
	 * Lists one configuration per schedule, ordered by alias. The INNER JOIN leaves out schedules
	 * whose configuration row is gone.
	 */
	@Override
	public List<ProfileRecord> listPolicies() {
		List<ProfileRecord> policies = new ArrayList<ProfileRecord>();

		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<List<ProfileRecord>>() {
			@Override
			public List<ProfileRecord> execute(DbConnection conn) throws SQLException {
				List<ProfileRecord> policies = new ArrayList<ProfileRecord>();
				dbCall call = new dbCall("SelectAllScheduledReports");
				List<dbRecord> records = conn.query(call);
				// The joined row holds both tables' columns, so the same record feeds both the
				// configuration and the schedule mappings.
				for (dbRecord scheduledRecord : records) {
					ProfileRecord config = toReportConfig(scheduledRecord);
					config.setOwner(toScheduledReport(scheduledRecord));
					policies.add(config);
				}
				return policies;
			}
		};
		try {
			policies.addAll((Collection<ProfileRecord>)template.executeInTransaction(work));
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	

		return policies;
	}

	/**
	 * A negative id returns at once without opening a transaction.
	 */
	private void deleteReportConfiguration(final int configId) {
		if (configId < 0) {
			return;
		}

		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
			@Override
			public Void execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("DeleteReportConfiguration");
				call.add(configId);
				conn.execute(call);
				return null;
			}
		};
		try {
			template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	
	}

	/**
	 * Runs inside its own transaction, separate from the delete that comes before it, so a prune
	 * failure does not undo the delete already committed.
	 */
	private void deleteHangingReportConfigurations() {
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
			@Override
			public Void execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("DeleteHangingReportConfigurations");
				conn.execute(call);
				return null;
			}
		};
		try {
			template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	
	}

	/**
	 * Clears every history row and then prunes configurations left without schedules or history.
	 */
	@Override
	public void deleteReportHistory(String name) {
		//The name parameter is ignored

		//Delete all from recent reports table (reportHistory)
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
			@Override
			public Void execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("ClearReportHistory");
				conn.execute(call);
				return null;
			}
		};
		try {
			template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	

		//Delete report configurations that are no longer being used
		deleteHangingReportConfigurations();
	}

	/**
	 * Removes every schedule and then prunes configurations that are no longer referenced by
	 * history either.
	 */
	@Override
	public void deleteSchedules(String name) {
		//The name parameter is ignored

		//Delete all scheduled reports
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
			@Override
			public Void execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("DeleteAllScheduledReports");
				conn.execute(call);
				return null;
			}
		};
		try {
			template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	

		//Delete report configurations that are no longer being used
		deleteHangingReportConfigurations();
	}

	/**
	 * The result carries the number of runs in the range as its row and the number of successful
	 * runs as its column. For example, 5 runs of which 3 have result SUCCESS gives row 5 and
	 * column 3. With no row returned, the GridCell stays as constructed.
	 */
	@Override
	public GridCell queryUsage(final long start, final long end) {
		GridCell gridCell = new GridCell();
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<GridCell>() {
			@Override
			public GridCell execute(DbConnection conn) throws SQLException {
				GridCell gridCell = new GridCell();
				dbCall call = new dbCall("SelectReportsCounts");
				// Bound twice because each of the two subqueries has its own BETWEEN with the same
				// range.
				call.add(start);
				call.add(end);
				call.add(start);
				call.add(end);
				List<dbRecord> records = conn.query(call);
				if (records.size() >= 1) {
					dbRecord record = records.get(0);
					gridCell.setRow(record.getNumberValue("REPORTSRUN").intValue());
					gridCell.setColumn(record.getNumberValue("REPORTSSUCCESSFUL").intValue());
				}
				return gridCell;
			}
		};
		try {
			return (GridCell)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	
	}
	
	/**
	 * The three list methods differ only in the filter, and so in the statement that
	 * loadRecentReports runs.
	 */
	@Override
	public List<? extends ReportJobResults> listRecentReports() {
		return loadRecentReports(RecentReportFilter.ALL);
	}

	@Override
	public List<? extends ReportJobResults> listRecentUnscheduledReports() {
		return loadRecentReports(RecentReportFilter.UNSCHEDULED);
	}

	@Override
	public List<? extends ReportJobResults> listRecentScheduledReports() {
		return loadRecentReports(RecentReportFilter.SCHEDULED);
	}

	/**
	 * Each statement returns at most 10 rows, newest runtime first. The schedule owner is looked
	 * up after the transaction has finished, one extra query per history entry.
	 */
	private List<? extends ReportJobResults> loadRecentReports(final RecentReportFilter filter) {
		List<NotifyingConfigStore> jobResults = new ArrayList<NotifyingConfigStore>();

		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<List<NotifyingConfigStore>>() {
			@Override
			public List<NotifyingConfigStore> execute(DbConnection conn) throws SQLException {
				List<NotifyingConfigStore> reportList = new ArrayList<NotifyingConfigStore>();
				// The filter's statement name selects which of the three registered recent-report
				// queries runs.
				List<dbRecord> records = conn.query(new dbCall(filter.getStatementName()));
				for (dbRecord record : records) {
					reportList.add(toReportHistory(record, toReportConfig(record)));
				}
				return reportList;
			}
		};
		try {
			jobResults.addAll((Collection<NotifyingConfigStore>)template.executeInTransaction(work));
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	

		// Attaches the schedule to the configuration of each history entry; an entry whose
		// configuration has no schedule gets a null owner.
		for (NotifyingConfigStore jobResult : jobResults) {
			ScheduleItem owner = findScheduledReportByConfigId(jobResult.getJob().getId());
			jobResult.getJob().setOwner(owner);
		}

		return jobResults;
	}

	/**
	 * Returns the first schedule that points at the configuration, or null when none does.
	 */
	private ScheduleItem findScheduledReportByConfigId(final int configId) {
		ScheduleItem scheduledReport = null;
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<ScheduleItem>() {
			@Override
			public ScheduleItem execute(DbConnection conn) throws SQLException {
				ScheduleItem scheduledReport = null;

				dbCall findCall = new dbCall("FindScheduledReportDataForConfigId");
				findCall.add(configId);
				List<dbRecord> scheduledResults = conn.query(findCall);
				if (scheduledResults.size() > 0) {
					scheduledReport = toScheduledReport(scheduledResults.get(0));
				}

				return scheduledReport;
			}
		};
		try {
			return (ScheduleItem)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	
	}

	/**
	 * Returns null when no configuration has this label or when its JSON cannot be parsed; the
	 * parse error is only logged.
	 */
	@Override
	public ReportRequest getRequest(String name) {
		ReportRequestJsonAdapter jsonAdapter = new ReportRequestJsonAdapter(getIdentityKey());
		ProfileRecord config = findPolicyByName(name);
		if (config == null) {
			return null;
		}
		ReportRequest request = null;
		try {
			request = jsonAdapter.fromJson(new JSONObject(config.getJson()));
			// The timestamp is set from the lookup name, so the returned request carries the same
			// key that found it.
			request.setReportTimestamp(name);
		} catch (JSONException je) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, "submit", je);
			}
		}
		return request;
	}

	/**
	 * Same pattern as findPolicyByName but keyed by the row id; the owner lookup runs in a second
	 * transaction after the first has finished.
	 */
	private ProfileRecord findReportConfigById(final int id) {
		ProfileRecord result = null;
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<ProfileRecord>() {
			@Override
			public ProfileRecord execute(DbConnection conn) throws SQLException {
				ProfileRecord result = null;
				dbCall selectCall = new dbCall("SelectReportConfigById");
				selectCall.add(id);
				List<dbRecord> reportConfigByIdResults = conn.query(selectCall);
				if (reportConfigByIdResults.size() > 0) {
					result = toReportConfig(reportConfigByIdResults.get(0)); 
				}
				return result;
			}
		};
		try {
			result = (ProfileRecord)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	
		// The schedule is fetched separately, so a configuration without a schedule is still
		// returned, just with a null owner.
		if (result != null) {
			result.setOwner(findScheduledReportByConfigId(result.getId()));
		}
		return result;
	}

	/**
	 * Matches the name against the reportID column. With several rows sharing a label, the first
	 * row the query returns is used.
	 */
	@Override
	public ProfileRecord findPolicyByName(final String name) { //Only the first matching configuration is used
		ProfileRecord result = null;
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<ProfileRecord>() {
			@Override
			public ProfileRecord execute(DbConnection conn) throws SQLException {
				ProfileRecord result = null;
				dbCall selectCall = new dbCall("SelectReportConfigByReportId");
				selectCall.add(name);
				List<dbRecord> reportConfigByNameResults = conn.query(selectCall); 
				if (reportConfigByNameResults.size() > 0) {
					result = toReportConfig(reportConfigByNameResults.get(0));
				}
				return result;
			}
		};
		try {
			result = (ProfileRecord)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	
		
		if (result != null) {
			result.setOwner(findScheduledReportByConfigId(result.getId()));
		}
		return result;
	}

	/**
	 * Finds the configuration through the alias of a schedule that points at it, and then
	 * reattaches that configuration's first schedule as owner.
	 */
	private ProfileRecord findReportConfigByScheduledAlias(final String alias) {
		ProfileRecord result = null;
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<ProfileRecord>() {
			@Override
			public ProfileRecord execute(DbConnection conn) throws SQLException {
				ProfileRecord result = null;
				dbCall findCall = new dbCall("SelectReportConfigByScheduledAlias");
				findCall.add(alias);
				List<dbRecord> policies = conn.query(findCall);
				if (policies.size() > 0) {
					result = toReportConfig(policies.get(0));
				}
				return result;
			}
		};
		try {
			result = (ProfileRecord)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}	
		
		if (result != null) {
			result.setOwner(findScheduledReportByConfigId(result.getId()));
		}
		return result;
	}

	/**
	 * Every call that gets past the JSON step inserts a new configuration without looking for an
	 * existing one with the same label; JSON failure logs and returns null.
	 */
	@Override
	public ProfileRecord findByEndpoint(ReportRequest request) {
		ReportRequestJsonAdapter jsonAdapter = new ReportRequestJsonAdapter(getIdentityKey());
		try {
			ProfileRecord result = new ProfileRecord();
			result.setJson(jsonAdapter.toJson(request).toString());
			// Long.valueOf parses the timestamp text, so a non-numeric value throws
			// NumberFormatException, which the JSONException handler below does not catch.
			result.setLabel(Long.valueOf(request.getReportTimestamp()).toString());
			// The insert sets the generated id on result, so the returned record can be saved
			// again as an update.
			insertReportConfiguration(result);
			return result;
		} catch (JSONException je) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, "submit", je);
			}
			return null;
		}
	}

	/**
	 * Inserts the JSON and label, and then copies the generated key into the record's id.
	 */
	private int insertReportConfiguration(ProfileRecord result) {
		final ProfileRecord profileRecord = result;
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("InsertNewReportConfiguration");
				call.add(profileRecord.getJson());
				call.add(profileRecord.getLabel());
				return conn.insert(call).uniqueIdGet().intValue();
			}
		};
		try {
			int id = (Integer)template.executeInTransaction(work);
			// Setting the id here is what turns later savePolicy calls on this record into
			// updates.
			result.setId(id);
			return id;
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
	}

	/**
	 * The return value depends on the path: a new configuration returns its generated id, while an
	 * update returns what conn.update reports for the UPDATE statement.
	 */
	@Override
	public int savePolicy(ProfileRecord config) {
		// A negative id marks a record with no row yet.
		if (config.getId() < 0) {
			return insertReportConfiguration(config);
		}

		final ProfileRecord profileRecord = config;
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("UpdateReportConfiguration");
				call.add(profileRecord.getJson());
				call.add(profileRecord.getLabel());
				call.add(profileRecord.getId());
				// The id binds to the WHERE clause after the JSON and label values.
				return conn.update(call);
			}
		};
		try {
			return (Integer)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
	}

	/**
	 * Returns 0 and writes nothing for job results that are not a NotifyingConfigStore.
	 */
	private int insertReportHistory(ReportJobResults jobResults) {
		if (!(jobResults instanceof NotifyingConfigStore)) {
			return 0;
		}

		final NotifyingConfigStore store = (NotifyingConfigStore)jobResults;
		// The version field carries the reporthistory row id. A value of 0 or more means the row
		// already exists, so the store is updated instead. saveReportHistory sends negative versions
		// back here. Because the two checks split the range at zero, the calls never bounce back
		// and forth.
		if (store.getVersion() > -1) {
			return saveReportHistory(store);
		}
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("InsertNewReportHistory");
				// The foreign key is the id of the configuration the job was built from.
				call.add(store.getJob().getId());
				call.add(new JSONObject(store.getResultValues()).toString());
				call.add(new JSONObject(store.getMetadata()).toString());
				call.add(store.getStatus().toString());
				// The runtime column gets the insert time, not the store's record count; only
				// saveReportHistory writes the record count there.
				call.add(System.currentTimeMillis());
				return conn.insert(call).uniqueIdGet().intValue();
			}
		};
		try {
			int valueMapId = (Integer)template.executeInTransaction(work);
			// The new row id goes into the version, so the next save of this store takes the
			// update path.
			store.setVersion(valueMapId);
			return valueMapId;
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
	}

	/**
	 * Returns 0 for other job result types. For a store without a row it inserts and returns the
	 * new id; otherwise it updates and returns what conn.update reports.
	 */
	@Override
	public int saveReportHistory(ReportJobResults jobResults) {
		if (!(jobResults instanceof NotifyingConfigStore)) {
			return 0;
		}

		final NotifyingConfigStore store = (NotifyingConfigStore)jobResults;
		if (store.getVersion() < 0) {
			return insertReportHistory(jobResults);
		}
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
			@Override
			public Integer execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("UpdateReportHistory");
				call.add(new JSONObject(store.getResultValues()).toString());
				call.add(new JSONObject(store.getMetadata()).toString());
				call.add(store.getStatus().toString());
				// The record count goes to the runtime column, which toReportHistory reads back
				// into the record count.
				call.add(store.getRecordCount());
				call.add(store.isSaved() ? 1 : 0);
				// The version holds the reporthistory row id and binds to the WHERE clause.
				call.add(store.getVersion());
				return conn.update(call);
			}
		};
		try {
			return (Integer)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
	}

	/**
	 * The name is bound to the reporthistory_id parameter. Returns null when no row matches, and
	 * the result has no schedule owner attached, unlike the entries from loadRecentReports.
	 */
	@Override
	public ReportJobResults findReportResults(final String name) {
		ReportJobResults result = null;
		TransactionTemplate template = new TransactionTemplate(getIdentityKey());
		TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<NotifyingConfigStore>() {
			@Override
			public NotifyingConfigStore execute(DbConnection conn) throws SQLException {
				dbCall call = new dbCall("SelectReportResultsById");
				call.add(name);
				List<dbRecord> records = conn.query(call);
				if (records.size() > 0) {
					return toReportHistory(records.get(0), toReportConfig(records.get(0)));
				}
				
				return null;
			}
		};
		try {
			result = (NotifyingConfigStore)template.executeInTransaction(work);
		} catch (SQLException e) {
			throw SqlQueryException.wrap(e, work.getDbCall());
		}
			
		return result;
	}

	/**
	 * Returns an empty JSON object both when no configuration has the name and when its stored
	 * JSON does not parse, so callers cannot tell these cases from an empty configuration.
	 */
	@Override
	public JSONObject exportPolicyJson(String name) {
		ProfileRecord config = findPolicyByName(name);
		if (config == null) {
			return new JSONObject();
		}

		JSONObject json;
		try {
			// Parsed into a new JSONObject, so changes to the returned object do not touch the
			// stored text.
			json = new JSONObject(config.getJson());
		} catch (JSONException je) {
			json = new JSONObject();
		}

		return json;
	}

}
