package unnamed;

import java.util.List;

import org.json.JSONObject;

import wc.cf.server.cfsJobRequestData;

/**
 * Looks up and maintains report configurations (policies) and their schedules, and saves and lists
 * report history (recent report results).
 */
public interface PolicyRegistry {
	ReportRequest getRequest(String name);

	List<? extends ReportJobResults> listRecentReports();
	List<? extends ReportJobResults> listRecentUnscheduledReports();
	List<? extends ReportJobResults> listRecentScheduledReports();

	int saveReportHistory(ReportJobResults results);

	int savePolicy(ProfileRecord policy);
	void deleteSchedule(ScheduleItem schedule);

	void deleteReportHistory(String username);
	void deleteSchedules(String username);
	List<ProfileRecord> listPolicies();
	ProfileRecord findPolicyByName(String name);

	ProfileRecord findByEndpoint(ReportRequest endpoint);

	boolean hasPolicies();
	/**
	 * Policies can be created from either a ScheduleItem or a ReportRequest.
	 */
	ProfileRecord createPolicy(ScheduleItem schedule);
	ProfileRecord createPolicyFor(ReportRequest request);

	cfsJobRequestData buildJobRequest(ProfileRecord profileData, boolean isScheduledTask);
	ReportJobResults findReportResults(String id);

	JSONObject exportPolicyJson(String name);

	GridCell queryUsage(long start, long end);
}
