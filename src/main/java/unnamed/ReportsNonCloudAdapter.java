package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsJobRequestData;
import wc.utils.logging.logging;

/**
 * Report configurations, scheduled reports and report history of the non-cloud installation: one
 * JSON file a record under the installation's reports folder (ReportStorageManager), the store that
 * the old schedule files are converted into.
 */
public class ReportsNonCloudAdapter implements PolicyRegistry {

	private static final String LOG_TAG = "ReportsNonCloudAdapter";
	private static final int RECENT_REPORTS_LIMIT = 10;

	private final ReportStorageManager storage = new ReportStorageManager(new DefaultReportPaths());
	private final ReportRequestJsonAdapter requests = new ReportRequestJsonAdapter(DeviceAddress.fourSerial);

	@Override
	public ReportRequest getRequest(String name) {
		return storage.getRequest(name).orNull();
	}

	@Override
	public List<? extends ReportJobResults> listRecentReports() {
		return storage.getRecentResults(RECENT_REPORTS_LIMIT);
	}

	@Override
	public List<? extends ReportJobResults> listRecentUnscheduledReports() {
		return storage.getRecentResults(RECENT_REPORTS_LIMIT).stream().filter(r -> !r.getJob().hasOwner()).collect(Collectors.toList());
	}

	@Override
	public List<? extends ReportJobResults> listRecentScheduledReports() {
		return storage.getRecentResults(RECENT_REPORTS_LIMIT).stream().filter(r -> r.getJob().hasOwner()).collect(Collectors.toList());
	}

	/** Results of this store save themselves (ObservedConfig). */
	@Override
	public int saveReportHistory(ReportJobResults results) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int savePolicy(ProfileRecord policy) {
		storage.storeConfig(policy);
		return policy.getId();
	}

	/** The schedule is found by its own id or by the id of its configuration. */
	@Override
	public void deleteSchedule(ScheduleItem schedule) {
		storage.deleteSchedule(schedule.getReportUrl());
	}

	@Override
	public void deleteReportHistory(String name) {
		storage.deleteUserRequests(name);
	}

	@Override
	public void deleteSchedules(String name) {
		storage.deleteUserSchedules(name);
	}

	/** Each scheduled report as its configuration, the schedule as its owner. */
	@Override
	public List<ProfileRecord> listPolicies() {
		List<ProfileRecord> policies = new ArrayList<>();
		for (ScheduleItem schedule : storage.getSchedules()) {
			ProfileRecord config = storage.getConfig(schedule.getReportUrl()).orNull();
			if (config != null) {
				policies.add(config);
			}
		}
		return policies;
	}

	@Override
	public ProfileRecord findPolicyByName(String name) {
		return storage.getConfig(name).orNull();
	}

	@Override
	public ProfileRecord findByEndpoint(ReportRequest endpoint) {
		return findPolicyByName(endpoint.getReportTimestamp());
	}

	@Override
	public boolean hasPolicies() {
		return storage.getScheduleCount() + storage.getResultCount() > 0;
	}

	@Override
	public ProfileRecord createPolicy(ScheduleItem schedule) {
		ProfileRecord config = new ProfileRecord();
		config.setOwner(schedule);
		return store(config, schedule.getReport());
	}

	@Override
	public ProfileRecord createPolicyFor(ReportRequest request) {
		return store(new ProfileRecord(), request);
	}

	/** Stores the request with its configuration; the configuration keeps its id as its tag. */
	private ProfileRecord store(ProfileRecord config, ReportRequest request) {
		try {
			config.setJson(requests.toJson(request).toString());
		} catch (JSONException je) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, "store", je);
			}
		}
		config.setLabel(request.getReportTimestamp());
		DelegatingConfigNode stored = new DelegatingConfigNode(config);
		stored.setTag(storage.storeConfig(config));
		return stored;
	}

	@Override
	public cfsJobRequestData buildJobRequest(ProfileRecord profileData, boolean isScheduledTask) {
		try {
			ReportRequest request = requests.fromJson(new JSONObject(profileData.getJson()));
			return new cfsJobRequestData(request.getRequestType().getHelpText(), request.getRequestType().getSortIndex(), profileData, request, storage.createResult(profileData));
		} catch (JSONException je) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_TAG, "buildJobRequest", je);
			}
			return null;
		}
	}

	@Override
	public ReportJobResults findReportResults(String name) {
		return storage.getResult(name).orNull();
	}

	@Override
	public JSONObject exportPolicyJson(String dataKey) {
		return storage.getRequestJson(dataKey);
	}

	/** Report usage counts are kept for cloud customers only. */
	@Override
	public GridCell queryUsage(long start, long end) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
