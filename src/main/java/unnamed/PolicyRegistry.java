package unnamed;

import java.util.List;

import org.json.JSONObject;

import wc.cf.server.cfsJobRequestData;

/**
 * Looks up and maintains ReportDelivery policies, and lists groups, users and roles as JobResults.
 */
public interface PolicyRegistry {
	ReportRequest getEndpoint(String email);

	List<? extends ReportJobResults> listGroups();
	List<? extends ReportJobResults> listUsers();
	List<? extends ReportJobResults> listRoles();

	int idOfPrincipal(ReportJobResults results);

	int idOfPolicy(ProfileRecord policy);
	void deletePolicy(ScheduleItem policy);

	void removeByName(String name);
	void disableByName(String name);
	List<ProfileRecord> listPolicies();
	ProfileRecord findPolicyByName(String name);

	ProfileRecord findByEndpoint(ReportRequest endpoint);

	boolean hasPolicies();
	/**
	 * Policies can be created from either a ScheduleItem or a ReportRequest endpoint.
	 */
	ProfileRecord createPolicy(ScheduleItem endpoint);
	ProfileRecord createPolicyFor(ReportRequest endpoint);

	cfsJobRequestData buildJobRequest(ProfileRecord objectData, boolean idsAsDisplayNames);
	ReportJobResults findPrincipal(String name);

	JSONObject exportPolicyJson(String dataKey);

	GridCell queryUsage(long start, long end);
}
