package unnamed;

/**
 * Returned by createRequest; it adds nothing to Provider.
 */
public interface ExtendedProvider extends Provider {
}
