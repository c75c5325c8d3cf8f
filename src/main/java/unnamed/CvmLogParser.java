package unnamed;

/**
 * The log reader of the CYFIN VM product.
 */
public class CvmLogParser implements LogParser {
}
