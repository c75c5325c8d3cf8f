/*
 * Single shared close reason whose fixed description reports a missing runnable interface.
 */
package unnamed;

/**
 * Close reason for a missing runnable interface
 */
public class MissingResourceCloseReason implements CloseReason {
  private static final String REASON_KEY =
      "ConnectionCloseReasonMissingResource";
  public static final MissingResourceCloseReason INSTANCE = new MissingResourceCloseReason();

  @Override
  public String describe() {
    return "Missing Runnable Interface";
  }
}
