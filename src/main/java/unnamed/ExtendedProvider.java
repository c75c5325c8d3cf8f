package unnamed;

/**
 * Returned by newMoveOperation; it adds nothing to Provider.
 */
public interface ExtendedProvider extends Provider {
}
