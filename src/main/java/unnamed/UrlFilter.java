package unnamed;

/**
 * The URL filter that the URL test hands to each of its workers.
 */
public class UrlFilter {
}
