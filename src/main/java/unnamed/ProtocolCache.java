/*
 * Forwards each repository call for policyDataBlockProtocol entries to a BlockPoliciesCloudAdapter
 * and returns its result unchanged. The identity key is read from that adapter, so both share one
 * identity. getProtocols is the only method that does not reach the delegate and answers on its
 * own.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wc.utils.ap.apProtocolData;
import wc.utils.policy.policyDataBlockProtocol;

public class ProtocolCache extends AbstractIdentityAdapter
  implements ProtocolRepository
{
  /**
   * The adapter is dereferenced for its identity key, so a null adapter throws a
   * NullPointerException here.
   */
  public ProtocolCache(BlockPoliciesCloudAdapter<policyDataBlockProtocol> _adapter)
  {
    super(_adapter.getIdentityKey());

    delegate = _adapter;
  }

  /**
   * Set only in the constructor; all repository calls but getProtocols go to it.
   */
  private BlockPoliciesCloudAdapter<policyDataBlockProtocol> delegate;

  @Override
  public void reset()
  {
    delegate.reset();
  }

  @Override
  public policyDataBlockProtocol getByName(String name)
  {
    return delegate.getByName(name);
  }

  @Override
  public policyDataBlockProtocol get(int oid)
  {
    return delegate.get(oid);
  }

  @Override
  public void update(policyDataBlockProtocol e)
  {
    delegate.update(e);
  }

  @Override
  public void remove(policyDataBlockProtocol oid)
  {
    delegate.remove(oid);
  }

  @Override
  public void add(policyDataBlockProtocol e)
  {
    delegate.add(e);
  }

  @Override
  public int count()
  {
    return delegate.count();
  }

  @Override
  public void importEntries(String gateName, String deviceAuthToken, List list, String gateToken)
  {
    delegate.importEntries(gateName, deviceAuthToken, list, gateToken);
  }

  @Override
  public void register(String gateName, String gateToken, String deviceAuth, String replyGate)
  {
    delegate.register(gateName, gateToken, deviceAuth, replyGate);
  }

  @Override
  public Collection<policyDataBlockProtocol> filter(PolicyStore.Defaults d)
  {
    return delegate.filter(d);
  }

  @Override
  public List<apProtocolData> getProtocols()
  {
    // Returns a new, empty, modifiable list on each call, whatever the delegate holds.
    return new ArrayList<>();
  }

}
