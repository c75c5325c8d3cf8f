package unnamed;

/**
 * The Provider type returned by openSession; it adds no members of its own.
 */
public interface Session extends Provider {
}
