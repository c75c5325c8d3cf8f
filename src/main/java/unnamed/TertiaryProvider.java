package unnamed;

/**
 * Returned by createTokenRequest; it adds nothing to Provider.
 */
public interface TertiaryProvider extends Provider {
}
