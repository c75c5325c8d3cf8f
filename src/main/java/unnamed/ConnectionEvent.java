/*
 * Base for timestamped open and close events of a connection. It holds the device address, kind,
 * sequence number and label, all set once at construction, and subclasses supply the description.
 */
package unnamed;

/**
 * Super class to connection's events.
 */
public abstract class ConnectionEvent extends TimestampedBase {
  public enum EventKind {
    CLOSE,
    OPEN;

    /**
     * Every kind except CLOSE counts as open.
     */
    public boolean isOpen() {
      return this != CLOSE;
    }
  }

  private final DeviceAddress connection;
  private final EventKind kind;
  private final int sequence;
  private final String label;

  public ConnectionEvent(final DeviceAddress connection, final EventKind kind,
                         final int sequence, final String label) {
    this.connection = connection;
    this.kind = kind;
    this.sequence = sequence;
    this.label = label;
  }

  /**
   * The connection that was opened or closed
   */
  public DeviceAddress getConnection() {
    return this.connection;
  }

  /**
   * The sequence number of the connection
   */
  public int getSequence() {
    return sequence;
  }

  /**
   * Get the identifier tag string for the connection
   */
  public String getLabel() {
    return label;
  }

  /**
   * Get the event kind for the connection
   */
  public EventKind getKind() {
    return kind;
  }

  /**
   * Describe the event using a human readable message
   */
  public abstract String describe();
}
