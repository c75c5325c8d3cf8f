/*
 * Gives record listeners the source name, type and running metrics.
 */
package unnamed;

public interface ParseContext {
    String getSourceName();
    String getSourceType();
    ParserMetrics getMetrics();
}
