package unnamed;

/**
 * Interface for a sink that receives results and a completion signal
 * @param <T> type of the results
 */
public interface EventSink<T>
{
    /**
     * onResult gets each result; onDone signals that no more follow.
     */
    void onResult(T result);
    void onDone();
}
