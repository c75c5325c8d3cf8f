/*
 * Passes every repository call for policyDataBlock entries straight to a BlockPoliciesCloudAdapter
 * and returns its result unchanged, with no logic of its own. The identity key comes from that
 * same adapter, so this object and its delegate share one identity.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

import wc.utils.policy.policyDataBlock;

public class BlockCache extends AbstractIdentityAdapter
  implements BlockRepository
{
  /**
   * The adapter is dereferenced to read its identity key, so a null adapter throws a
   * NullPointerException here.
   */
  public BlockCache(BlockPoliciesCloudAdapter<policyDataBlock> _adapter)
  {
    super(_adapter.getIdentityKey());

    delegate = _adapter;
  }

  /**
   * Set only in the constructor; every method below forwards to it.
   */
  private BlockPoliciesCloudAdapter<policyDataBlock> delegate;

  @Override
  public void reset()
  {
    delegate.reset();
  }

  @Override
  public policyDataBlock getByName(String name)
  {
    return delegate.getByName(name);
  }

  @Override
  public policyDataBlock get(int oid)
  {
    return delegate.get(oid);
  }

  @Override
  public void update(policyDataBlock e)
  {
    delegate.update(e);
  }

  @Override
  public void remove(policyDataBlock oid)
  {
    delegate.remove(oid);
  }

  @Override
  public void add(policyDataBlock e)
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
  public Collection<policyDataBlock> filter(PolicyStore.Defaults d)
  {
    return delegate.filter(d);
  }

}
