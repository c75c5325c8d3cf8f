/*
 * Deletes groups by id and accounts by name. The action removes the nodes from the tree through
 * CrudFacade, and the filter deletes each node's database row through deleteGroup. Both are handed
 * to GaiBatchUpdater.runOperation, which decides how they are applied.
 */
package unnamed;

import java.util.Collection;

public class GaiOperationDeleteCloud implements Provider, SecondaryProvider {
  private final static String OPERATION_NAME = "GAIOperationDeleteCloud";
  private final GaiCloudAdapter adapter;
  private final GaiBatchUpdater.GaiFilter filter;
  private final GaiBatchUpdater.Operation action;

  // note: 'children' is inconsistently named (the data is expected to be IDs)
  public GaiOperationDeleteCloud(final GaiCloudAdapter injectedAdapter, final Collection<Long> children, final Collection<String> userids) {
    adapter = injectedAdapter;
    // Deletes the node's mappings and row by database id, and accepts the node only when exactly
    // one row was removed.
    filter = new GaiBatchUpdater.GaiFilter() {
      @Override
      public boolean accept(GaiUser gai) {
        return injectedAdapter.deleteGroup(gai.getDatabaseId());
      }
    };
    action = new GaiBatchUpdater.Operation() {
      @Override
      public GaiOperationResult execute(GroupTree tree) {
        return CrudFacade.deleteGroupsAndIds(tree, children, userids, new CrudFacade.OperationProgress());
      }
    };
  }

  @Override
  public GaiOperationResult provide() {
    GaiBatchUpdater updater = new GaiBatchUpdater(adapter);
    return updater.runOperation(action, filter);
  }
}
