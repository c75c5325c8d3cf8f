/*
 * Single shared close reason used when the client asks to close the connection, described with a
 * fixed text.
 */
package unnamed;

/**
 * Close reason for client asking to close the connection
 */
public class ClientCloseReason implements CloseReason {
  private static final String REASON_KEY =
      "ConnectionCloseReasonClientClose";
  public static final ClientCloseReason INSTANCE = new ClientCloseReason();

  @Override
  public String describe() {
    return "Client Close";
  }
}
