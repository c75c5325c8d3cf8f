/*
 * Policy repository for block content on the shared base named BLOCK_CONTENT; reset has no state
 * of its own to clear.
 */
package unnamed;

import wc.utils.policy.policyDataBlockContent;

public class BlockContentAdapter extends PolicyRepositoryBase<policyDataBlockContent> implements PolicyContentRepository{

    public BlockContentAdapter() {
        super("BLOCK_CONTENT");
    }

    @Override
    public void reset() {
        //nothing to do
    }

}
