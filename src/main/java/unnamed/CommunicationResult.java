package unnamed;

/**
 * What an array request gave.
 */
public interface CommunicationResult {
}
