package unnamed;

import wc.utils.policy.policyDataSSL;

/**
 * SSL inspection policy repository of a server. Storage comes from PolicyRepositoryBase; the
 * Default policy decides what is inspected.
 */
public class SslPolicyInspector extends PolicyRepositoryBase<policyDataSSL> implements SslPolicyStore {
    public SslPolicyInspector() {
        super("SSL");
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public boolean matchesRule(String user, String domain, int category) {
        return getByName("Default").isInspect(user, domain, category);
    }

    @Override
    public boolean matchesRuleById(long id, String user, String domain, int category) {
        return getByName("Default").isInspect(id, user, domain, category);
    }
}
