package unnamed;

import java.nio.file.Path;
import java.util.List;

/**
 * Utility interface to scan files.
 */
public interface LogFileScanner {
  /**
   * Scans one file, consulting the lookup; the meaning of the returned strings is up to the
   * implementation.
   */
  List<String> scan(Path file, ReportLookup listener);
}
