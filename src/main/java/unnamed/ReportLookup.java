package unnamed;

/**
 * Name and id lookups handed to scanners. The meaning of each result is up to the implementation.
 */
public interface ReportLookup {
    boolean isKnown(String name);

    String resolveName(String name);

    String resolveId(String id);
}
