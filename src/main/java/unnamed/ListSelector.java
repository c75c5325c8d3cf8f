/*
 * A scanner that returns a fixed list of caller-supplied names, each passed through the mapper's
 * resolveName; the directory argument is not used. Names keep insertion order, and duplicates are
 * kept.
 */
package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * NonThreadSafe!! Static selector.
 *
 */
public class ListSelector implements LogFileScanner {
	private final List<String> names = new ArrayList<String>();
	
	public ListSelector() {}
	
	public void add(String name) {
		names.add(name);
	}
	
	public void addAll(Collection<String> coll) {
		names.addAll(coll);
	}

	@Override
	public List<String> scan(Path directory, ReportLookup nameMapper) {
		// A new list is built on every call, so callers cannot change the stored names through the
		// result.
		List<String> resolved = new ArrayList<String>();
		for(String name: names) {
			resolved.add(nameMapper.resolveName(name));
		}
		return resolved;
	}
}
