package unnamed;

/**
 * A search or maintenance request that the metric server runs.
 */
public interface Query extends RestRequest {
}
