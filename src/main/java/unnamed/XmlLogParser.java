package unnamed;

/**
 * The log reader of the CYFIN SA product (XML log files).
 */
public class XmlLogParser implements LogParser {
}
