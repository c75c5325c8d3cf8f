/*
 * Switches a stream handler's output file per record: before each publish, computeFilePath picks
 * the target path, and when it differs from the open one, ignoring case, the handler reopens that
 * file in append mode and tells a HeaderFormatter whether to write its header.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.logging.LogRecord;

import wc.utils.logging.logging;

public abstract class EventDataFileRotationHandler extends PreparingStreamHandler {
  private final static String handlerName = "eventDataFileRotationHandler";

  /**
   * Null until the first record, which forces the first switchFile.
   */
  private String currentPath = null;
  public String path;

  public EventDataFileRotationHandler(final String path) {
    super();

    this.path = Paths.get(path).toString();
  }

  @Override
  public final void checkRotation(final LogRecord record) {
    String newPath = computeFilePath(record);
    if (currentPath == null || !currentPath.equalsIgnoreCase(newPath)) {
      switchFile(newPath);
    }
  }

  public abstract String computeFilePath(final LogRecord record);

  private void switchFile(final String newPath) {
    File file = Paths.get(newPath).toFile();
    // Set before the open, so a failed open falls back to System.err and is not retried until the
    // computed path changes.
    currentPath = newPath;
    // Must run before openOutputStream, since opening in append mode creates the file and exists()
    // would then always be true.
    updateFormatterHeader(file);
    openOutputStream(file);
  }


  private void updateFormatterHeader(final File file) {
    if (getFormatter() instanceof HeaderFormatter) {
      // if this is a new file, enable the header so that it gets written; otherwise it is skipped.
      ((HeaderFormatter)getFormatter()).setHeaderEnabled(!file.exists());
    }
  }

  private void openOutputStream(final File file) {
    final String methodName = "setupOutputStream";
    try {
      setOutputStream(new FileOutputStream(file, true));
    } catch (final FileNotFoundException e) {
      if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(EventDataFileRotationHandler.handlerName, methodName, e);
      setOutputStream(System.err);
    }
  }

  public String getCurrentPath() {
    return currentPath;
  }
}
