/*
 * Resettable store of SSL policy data with two rule-matching checks.
 */
package unnamed;

import wc.utils.policy.policyDataSSL;

public interface SslPolicyStore extends PolicyStore<policyDataSSL>, Resettable {

	boolean matchesRule(String host, String url, int user);
	boolean matchesRuleById(long host, String url, String user, int flags);
}
