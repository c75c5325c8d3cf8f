package unnamed;

/**
 * An event that a SystemEventSink posts.
 */
public class SystemEvent {
}
