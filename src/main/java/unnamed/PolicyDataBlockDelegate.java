/*
 * Adapts a BlockPoliciesCloudAdapter fixed to policyDataBlockContent to the
 * PolicyContentRepository interface by forwarding every call unchanged. It takes its identity key
 * from the wrapped adapter and adds no state or logic of its own. Its behavior, including the
 * statements reset registers and the exceptions thrown, is therefore that of the delegate.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

import wc.utils.policy.policyDataBlockContent;

public class PolicyDataBlockDelegate extends AbstractIdentityAdapter implements PolicyContentRepository {
  /**
   * The single target of every call, assigned once in the constructor.
   */
  private BlockPoliciesCloudAdapter<policyDataBlockContent> delegate;
  
  public PolicyDataBlockDelegate(BlockPoliciesCloudAdapter<policyDataBlockContent> delegate) {
    // Copying the delegate's identity key means both objects carry the same key.
    super(delegate.getIdentityKey());
    this.delegate = delegate;
  }

  @Override
  public void reset() {
    delegate.reset();
  }

  @Override
  public policyDataBlockContent getByName(String name) {
    return delegate.getByName(name);
  }

  @Override
  public policyDataBlockContent get(int id) {
    return delegate.get(id);
  }

  @Override
  public void add(policyDataBlockContent data) {
    delegate.add(data);
  }

  @Override
  public void remove(policyDataBlockContent data) {
    delegate.remove(data);
  }

  @Override
  public void update(policyDataBlockContent data) {
    delegate.update(data);
  }

  @Override
  public int count() {
    return delegate.count();
  }

  @Override
  public void importEntries(String gateName,
                            String deviceAuthToken, 
                            List list, 
                            String gateToken) {
    delegate.importEntries(gateName, deviceAuthToken, list, gateToken);
  }

  @Override
  public void register(String name, 
                      String gateToken, 
                      String deviceAuthToken, 
                      String replyGate) {
    delegate.register(name, gateToken, deviceAuthToken, replyGate);
  }

  @Override
  public Collection<policyDataBlockContent> filter(PolicyStore.Defaults query) {
    return delegate.filter(query);
  }   
}
