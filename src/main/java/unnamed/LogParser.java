package unnamed;

/**
 * The reader of a product's own log files, as its ProductVersion names it.
 */
public interface LogParser {
}
