/*
 * Touches no disk: scan returns a one-item list holding the fixed name when the lookup recognizes
 * it, otherwise an empty list; startAt is ignored.
 */
package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FixedFileLister implements LogFileScanner {
    private final String fileName;

    public FixedFileLister(final String fileName) {
        this.fileName = fileName;
    }

    @Override
    public List<String> scan(final Path startAt, final ReportLookup fileNamePattern) {
        List<String> result = new ArrayList<>();

        if (fileNamePattern.isKnown(fileName)) {
            result.add(fileName);
        }

        return result;
    }
}
