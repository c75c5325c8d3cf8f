/*
 * Single shared close reason for connections closed by the cleanup task, described with a fixed
 * text.
 */
package unnamed;

/**
 * Close reason for connections closed by the cleanup task
 */
public class CleanupCloseReason implements CloseReason {
  private static final String REASON_KEY =
      "ConnectionCloseReasonCleanup";
  public static final CleanupCloseReason INSTANCE = new CleanupCloseReason();
  /**
   * Describe why the connection was closed
   */
  @Override
  public String describe() {
    return "Cleanup Task";
  }
}
