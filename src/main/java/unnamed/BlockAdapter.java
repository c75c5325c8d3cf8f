/*
 * Policy repository for block entries on the shared base named BLOCK; reset has nothing to clear.
 */
package unnamed;

import wc.utils.policy.policyDataBlock;

public class BlockAdapter extends PolicyRepositoryBase<policyDataBlock> implements BlockRepository {

    public BlockAdapter() {
        super("BLOCK");
    }

    @Override
    public void reset() {
        // nothing to do
    }

}
