/*
 * Stores throttle policies, the grouping label and the maximum bandwidth value as strings in a
 * key-value store, each under its own fixed key. Policies are kept as one JSON array text,
 * converted one object at a time by a shared mapper. JSON failures are logged instead of thrown.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.proxy.throttle.throttlePolicy;
import wc.utils.logging.logging;

public class BandwidthThrottleStore implements ThrottlePolicyStore {
	private static final String COMPONENT = "BandwidthThrottleLoadStoreComposite";
  private static final String POLICIES_KEY = "KV_PROXY_BANDWIDTH_THROTTLE_POLICIES";
  private static final String MAX_KEY = "KV_PROXY_BANDWIDTH_MAX";
  private static final String GROUPBY_KEY = "KV_PROXY_BANDWIDTH_THROTTLE_GROUPBY";

  // Member state
  private final KeyValueStore kvStore;

  private static final ThrottlePolicyJson policyMapper = new ThrottlePolicyJson();

  /**
   * Construct an instance with the given {@link KeyValueStore} implementation.
   */
  public BandwidthThrottleStore(final KeyValueStore kvStore) {
    this.kvStore = kvStore;
  }

	@Override
	public Collection<throttlePolicy> getPolicies() {
		String methodName = "loadPolicies";
		List<throttlePolicy> out = new ArrayList<>();
		try {
			String policies = kvStore.get(POLICIES_KEY);
			// A missing or empty entry gives an empty list without any parsing.
			if (policies != null && !policies.isEmpty()) {
				JSONArray arr = new JSONArray(policies);
				for(int i = 0; i < arr.length(); ++i) {
					JSONObject curr = arr.getJSONObject(i);
					out.add(policyMapper.fromJson(curr));
				}
			}
		} catch (JSONException je) {
			// Invalid JSON; log the failure
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(COMPONENT, methodName,
					"Unable to load Bandwidth Throttle Policies");
				logging.getInstance().perrStackTrace(COMPONENT, methodName, je);
			}
		}

		// If parsing fails partway, the catch ends the loop, so the list holds only the policies
		// read before the failure; a bad third element returns the first two.
		return out;
	}

	@Override
	public void setPolicies(Collection<throttlePolicy> out) {
		String methodName = "storePolicies";
		try {
			JSONArray arr = new JSONArray();
			for(throttlePolicy policy : out) {
				arr.put(policyMapper.toJson(policy));
			}
			// The text is written only after every policy converts, so a conversion failure leaves
			// the previously stored value in place.
			kvStore.put(POLICIES_KEY, arr.toString());
		} catch (JSONException je) {
			// Invalid JSON; log the failure
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(COMPONENT, methodName,
					"Unable to store Bandwidth Throttle Policies");
				logging.getInstance().perrStackTrace(COMPONENT, methodName, je);
			}
		}
	}

	@Override
	public void setName(String name) {
		kvStore.put(GROUPBY_KEY, name);
	}

	@Override
	public String getName() {
		return kvStore.get(GROUPBY_KEY);
	}

	@Override
	public void setPolicyId(Integer id) {
		// Kept as decimal text so that getPolicyId can parse it back.
		kvStore.put(MAX_KEY, Integer.toString(id));
	}

	@Override
	public Integer getPolicyId() {
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException, so both
			// an absent and a non-numeric value come back as 0.
			return Integer.parseInt(kvStore.get(MAX_KEY));
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

}
