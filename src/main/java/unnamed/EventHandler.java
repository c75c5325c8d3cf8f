/*
 * Callback that receives one MetricLogRecord per call to handle.
 */
package unnamed;

public interface EventHandler {
	void handle(MetricLogRecord request);
}
