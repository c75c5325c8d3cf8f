package unnamed;

import java.util.List;

import org.json.JSONObject;

import wc.cf.server.cfsJobRequestData;

/**
 * Looks up and maintains ReportDelivery policies, and lists groups, users and roles as JobResults.
 */
public interface PolicyRegistry {
	ReportRequest getEndpoint(String email);

	List<? extends JobResults> listGroups();
	List<? extends JobResults> listUsers();
	List<? extends JobResults> listRoles();

	int idOfPrincipal(JobResults results);

	int idOfPolicy(ReportDelivery policy);
	void deletePolicy(ScheduleItem policy);

	void removeByName(String name);
	void disableByName(String name);
	List<ReportDelivery> listPolicies();
	ReportDelivery findPolicyByName(String name);

	ReportDelivery findByEndpoint(ReportRequest endpoint);

	boolean hasPolicies();
	/**
	 * Policies can be created from either a ScheduleItem or a ReportRequest endpoint.
	 */
	ReportDelivery createPolicy(ScheduleItem endpoint);
	ReportDelivery createPolicyFor(ReportRequest endpoint);

	cfsJobRequestData buildJobRequest(ReportDelivery objectData, boolean idsAsDisplayNames);
	JobResults findPrincipal(String name);

	JSONObject exportPolicyJson(String dataKey);

	GridCell queryUsage(long start, long end);
}
