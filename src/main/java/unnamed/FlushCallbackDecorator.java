/*
 * Forwards records to a delegate and runs a callback after each close or reset of the delegate. If
 * the delegate throws, the callback is skipped.
 */
package unnamed;

public class FlushCallbackDecorator implements ClosableListener {

	private final ClosableListener delegate;
	private final Runnable postFlushAction;
	
	public FlushCallbackDecorator(ClosableListener delegate, Runnable postFlushAction) {
		this.delegate = delegate;
		this.postFlushAction = postFlushAction;
	}
	
	@Override
	public void close() {
		delegate.close();
		postFlushAction.run();
	}

	@Override
	public void accept(MetricLogRecord metric) {
		delegate.accept(metric);
	}

	@Override
	public void reset() {
		delegate.reset();
		postFlushAction.run();
	}

}
