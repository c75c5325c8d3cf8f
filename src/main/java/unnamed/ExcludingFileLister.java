package unnamed;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lists the files another lister finds, except the files that the excluded lister names.
 */
public class ExcludingFileLister implements LogFileScanner {

	private final LogFileScanner delegate;
	private final LogFileScanner excluded;

	public ExcludingFileLister(LogFileScanner delegate, LogFileScanner excluded) {
		this.delegate = delegate;
		this.excluded = excluded;
	}

	@Override
	public List<String> scan(Path directory, ReportLookup naming) {
		Set<String> excludedNames = new HashSet<>(excluded.scan(directory, naming));
		return delegate.scan(directory, naming).stream()
				.filter(name -> !excludedNames.contains(name))
				.collect(Collectors.toList());
	}
}
