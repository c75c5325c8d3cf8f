package com.wc.reporter.metric.client;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.Cancellable;

/**
 * Hears how an asynchronous request ends, and can cancel it while it runs.
 */
public abstract class CancellableActionInterface<T> implements ActionListener<T> {
	private volatile Cancellable cancellable;

	void setCancellable(Cancellable cancellable) {
		this.cancellable = cancellable;
	}

	public void cancel() {
		if (cancellable != null) {
			cancellable.cancel();
		}
	}
}
