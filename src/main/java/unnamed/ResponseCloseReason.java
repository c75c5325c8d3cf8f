/*
 * Single shared close reason used when a response does not keep the connection alive, described
 * with a fixed text.
 */
package unnamed;

/**
 * Reason for connection being closed because the response was not keep-alive
 */
public class ResponseCloseReason implements CloseReason {
  private static final String REASON_KEY =
      "ConnectionCloseReasonResponse";
  public static final ResponseCloseReason INSTANCE = new ResponseCloseReason();

  @Override
  public String describe() {
    return "Non-Keep Alive Response";
  }
}
