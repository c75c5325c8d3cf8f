/*
 * Close reason that wraps the throwable which caused the close and describes itself with that
 * throwable's toString text.
 */
package unnamed;

/**
 * Close reason for an exception being thrown
 */
public class ExceptionCloseReason implements CloseReason {
  private static final String REASON_KEY =
      "ConnectionCloseReasonException";
  private final Throwable cause;

  public ExceptionCloseReason(final Throwable cause) {
    this.cause = cause;
  }

  @Override
  public String describe() {
    return cause.toString();
  }
}
