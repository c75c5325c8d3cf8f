/*
 * Combines two scanners as a set difference: the names the included scanner finds, minus any the
 * excluded scanner returns for the same directory and mapper.
 */
package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ExcludingPathMatcher implements LogFileScanner {
	
	private final LogFileScanner excluded;
	private final LogFileScanner included;
	private final List<String> results = new ArrayList<String>();
	
	public ExcludingPathMatcher(LogFileScanner included, LogFileScanner excluded) {
		this.excluded = excluded;
		this.included = included;
	}
	
	@Override
	public  List<String> scan(Path directory,  ReportLookup nameMapper) {
		// The result list is a field reused by every call, so a list returned earlier is cleared
		// and refilled by the next scan; removeAll drops every occurrence of an excluded name.
		results.clear();
		results.addAll(included.scan(directory, nameMapper));
		results.removeAll(excluded.scan(directory, nameMapper));

		return results;
	}
}
