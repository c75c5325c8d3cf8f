package unnamed;

/**
 * The context of a proxied request that a metric source records.
 */
public interface ProxyContext {
}
