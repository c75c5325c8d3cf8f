/*
 * Collects options and then builds a principal set in layers: a basic set first, given the
 * provider and the contents of an extra set, then optionally wrapped in a cache, a synchronising
 * wrapper and a read-only wrapper, in that order from inside out. At most one provider can be
 * chosen, from account configuration or from a group tree that is cloned or shared.
 */
package unnamed;

/**
 * Uses a builder pattern to give clear instructions on how to construct instances of the interface
 * with GAI data in mind.
 *
 */
public class PrincipalSetBuilder {

    public static PrincipalSetBuilder create() {
        return new PrincipalSetBuilder();
    }

    private boolean wrapped = false;
    private boolean cached = false;
    private boolean readOnly = false;
    private GaiDirectInterfaceWrapper provider = null;
    private PrincipalSet extraSet = null;

    private PrincipalSetBuilder() {
    }

    public PrincipalSetBuilder withCache() {
        cached = true;
        return this;
    }

    public PrincipalSetBuilder withWrapper() {
        wrapped = true;
        return this;
    }

    public PrincipalSetBuilder makeReadOnly() {
        readOnly = true;
        return this;
    }

    public PrincipalSetBuilder withConfigProvider(DeviceAddress acctRef) {
        // Any second provider request on the same builder throws, whichever kind was set first.
        if (provider == null) {
            AccountService idService = ServiceLocator.getAccountService(acctRef);
            provider = new GaiDirectInterfaceWrapper(idService);
        } else {
            throw new IllegalArgumentException("This builder has already set its provider");
        }
        return this;
    }

    public PrincipalSetBuilder withClonedProvider(GroupTree gaiConst) {
        return withProviderMode(gaiConst, ProviderCopy.CopyMode.CLONE);
    }

    public PrincipalSetBuilder withDirectProvider(GroupTree gaiConst) {
        return withProviderMode(gaiConst, ProviderCopy.CopyMode.DIRECT);
    }

    private PrincipalSetBuilder withProviderMode(GroupTree gaiConst,
                                                 ProviderCopy.CopyMode copyMode
    ) {
        // Shares the one-provider check with withConfigProvider; the copy mode decides whether the
        // tree is copied now or used as is.
        if (provider == null) {
            provider = new GaiDirectInterfaceWrapper(new ProviderCopy(gaiConst, copyMode));
        } else {
            throw new IllegalArgumentException("This builder has already set its provider");
        }

        return this;
    }

    public PrincipalSetBuilder withSet(PrincipalSet extra) {
        // Only the reference is kept; its ids and users are copied into the new set when build
        // runs.
        extraSet = extra;
        return this;
    }

    /**
     * Every call makes a new basic set, so one builder can build several independent sets from the
     * same options.
     */
    public PrincipalSet build() {
        PrincipalSet ps = new BasicPrincipalSet();

        if (provider != null) {
            ps.setProvider(provider);
        }

        if (extraSet != null) {
            // Contents are copied before any wrapping, so the cache starts empty and the read-only
            // wrapper does not block this step.
            ps.addAll(extraSet);
        }

        //cache wraps the BasicPrincipalSet
        if (cached) {
            ps = new CachedPrincipalSet(ps);
        }

        if (wrapped) {
            ps = new SynchronizedGaiCache(ps);
        }

        if (readOnly) {
            // Read-only goes outermost so that every change is rejected before it reaches the
            // inner layers.
            ps = new ReadOnlyPrincipalSet(ps);
        }

        return ps;
    }
}
