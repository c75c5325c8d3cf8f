/*
 * Exposes an SSL policy store by passing each store call straight to the wrapped cloud adapter and
 * returning its result. The two rule checks consult only the policy named "Default", asking it
 * whether the given user, domain and category are inspected.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

import wc.utils.policy.policyDataSSL;

public class PolicyDataManager extends AbstractIdentityAdapter implements SslPolicyStore {

    private final BlockPoliciesCloudAdapter<policyDataSSL> delegate;

    public PolicyDataManager(BlockPoliciesCloudAdapter<policyDataSSL> delegate) {
        // Taking the identity key from the delegate ties this store to the same account as the
        // adapter it wraps.
        super(delegate.getIdentityKey());
        this.delegate = delegate;
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public policyDataSSL getByName(String name) {
        return delegate.getByName(name);
    }

    @Override
    public policyDataSSL get(int serial) {
        return delegate.get(serial);
    }

    @Override
    public void update(policyDataSSL data) {
        delegate.update(data);
    }
    
    @Override
    public void remove(policyDataSSL data) {
    	delegate.remove(data);
    }

    @Override
    public void add(policyDataSSL data) {
        delegate.add(data);
    }

    @Override
    public int count() {
        return delegate.count();
    }

    @Override
    public void importEntries(String comment, String user, List hostnames, String source) {
        delegate.importEntries(comment, user, hostnames, source);
    }

    @Override
    public void register(String host, String name, String ip, String user) {
        delegate.register(host, name, ip, user);
    }

	@Override
	public Collection<policyDataSSL> filter(PolicyStore.Defaults defaults) {
		return delegate.filter(defaults);
	}

	/**
	 * No policy other than "Default" is looked at; its isInspect answer is returned as is.
	 */
	@Override
	public boolean matchesRule(String user, String domain, int category) {
		//apply Default rule
		return delegate.getByName("Default").isInspect(user, domain, category);
	}

	/**
	 * Same as matchesRule, with the id passed on to the Default policy's isInspect as well.
	 */
	@Override
	public boolean matchesRuleById(long id, String user, String domain, int category) {
		//apply Default rule
		return delegate.getByName("Default").isInspect(id, user, domain, category);
	}
}
