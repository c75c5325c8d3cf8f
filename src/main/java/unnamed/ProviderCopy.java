/*
 * Gives the provider wrapper its group tree, copied once when built or the caller's own tree as
 * is.
 */
package unnamed;

/**
 * Supplies GAI constants either as a clone or directly.
 *
 */
public class ProviderCopy implements GaiDirectInterfaceWrapper.GaiDataProvider {

    private GroupTree directory;

    public static enum CopyMode {
        CLONE,
        DIRECT
    }

    public ProviderCopy(GroupTree gaiConst, CopyMode mode) {
        // The choice is made once here; with DIRECT, later changes to the caller's tree are seen
        // through getDirectory.
        switch (mode) {
            case CLONE:
                directory = gaiConst.copy();
                break;
            case DIRECT:
                directory = gaiConst;
                break;
        }
    }

    @Override
    public GroupTree getDirectory() {
        return directory;
    }

}
