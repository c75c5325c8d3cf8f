/*
 * Open event for a connection, built with kind OPEN and described as "new".
 */
package unnamed;

/**
 * Simple class for opening the connection
 */
public class ConnectionOpenEvent extends ConnectionEvent {
  private  static final String EVENT_NAME = "ConnectionOpenEvent";

  public ConnectionOpenEvent(final DeviceAddress connection, final int sequence,
          final String label) {
    super(connection, EventKind.OPEN, sequence, label);
  }

  @Override
  public String describe() {
    return "new";
  }

  @Override
  public String getName() {
    return EVENT_NAME;
  }

  @Override
  public String toString() {
    // Renders as creation time, event name, device serial number in parentheses, then label and
    // sequence in braces, e.g. "<time>:ConnectionOpenEvent(<serial>){<label>:3}".
    return getCreatedAt() + ":"
            + EVENT_NAME + "("
            + getConnection().getSerialNumber() + "){"
            + getLabel() + ":" + getSequence() + "}";
  }
}
