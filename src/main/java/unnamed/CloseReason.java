/*
 * Common type for the reasons a connection was closed, each giving a human-readable description.
 */
package unnamed;

public interface CloseReason {
  /**
   * Describe why the connection was closed
   */
  String describe();
}
