package unnamed;

/**
 * The Provider type returned by newAddOperation; it adds no members of its own.
 */
public interface Session extends Provider {
}
