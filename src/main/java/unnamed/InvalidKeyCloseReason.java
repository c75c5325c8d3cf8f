/*
 * Single shared close reason for a connection whose key is invalid, described with a fixed text.
 */
package unnamed;

/**
 * Close reason for an invalid key
 */
public class InvalidKeyCloseReason implements CloseReason {
  private static final String REASON_KEY =
      "ConnectionCloseReasonInvalidKey";
  public static final InvalidKeyCloseReason INSTANCE = new InvalidKeyCloseReason();

  @Override
  public String describe() {
    return "Invalid Key";
  }
}
