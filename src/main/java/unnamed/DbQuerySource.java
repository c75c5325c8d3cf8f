package unnamed;

import java.util.ArrayList;

import wc.utils.database.dbRecord;

/**
 * A source of chart records for a report: its records, the query (or name) they come from and
 * the time they were taken.
 */
public interface DbQuerySource {

	long getTimestamp();

	String getSql();

	ArrayList<dbRecord> getRecords();
}
