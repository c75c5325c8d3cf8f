package unnamed;

/**
 * Supplies GAI constants either as a clone or directly.
 *
 */
public class ProviderCopy implements GaiDataProvider.ConstantsSource {

    private GaiConstants provider;

    public static enum CopyMode {
        CLONE,
        DIRECT
    }

    /**
     * CLONE copies the constants now, so later changes to gaiConst are not seen; DIRECT shares the
     * same instance.
     */
    public ProviderCopy(GaiConstants gaiConst, CopyMode mode) {
        switch (mode) {
            case CLONE:
                provider = gaiConst.copy();
                break;
            case DIRECT:
                provider = gaiConst;
                break;
        }
    }

    @Override
    public GaiConstants getDirectory() {
        return provider;
    }

}
