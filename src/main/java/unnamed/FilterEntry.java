package unnamed;

/**
 * One DNS filter record, as kept in the DNS proxy's list of recent records.
 */
public class FilterEntry {
}
