/*
 * Buffers VPN connection records as JSON index requests and sends them to the metric server in
 * bulk batches, either when a batch reaches 1000 actions in accept or when flush is called. Each
 * batch is inserted asynchronously through a client that is built on first use. Inserts share the
 * client under the read side of a read-write lock. updateConfig takes the write side to close the
 * client and drop it, so the next insert builds a fresh one from the current configuration. A
 * timeout triggers one retry with a new client, and any other I/O failure also resets the client.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wc.reporter.metric.client.ReportClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.ZoneId;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.xcontent.XContentType;

import wc.reporter.parsers.records.vpn.VpnConnectionRecord;

public class BulkVpnConnectionStorageAdapter implements VpnConnectionImporter {
	private static final String componentName = "BulkVpnConnectionStorageAdapter";
	/**
	 * Replaced by updateConfig; getClient calls get() on it, so it must be present whenever a
	 * client is built.
	 */
	private Optional<MetricServerConfiguration> config;
	private final Function<VpnConnectionRecord, String> keyFunction;

	private ReportClient client;
	private final ObjectMapper mapper;
	/**
	 * Shared by all batches: a timeout clears it before retrying so that a second timeout is only
	 * logged, and any successful insert sets it again.
	 */
	private volatile boolean retryAllowed = true;
	/**
	 * Actions collected by accept; after each submission it is swapped for an empty request, so
	 * the submitted batch stops being the one accept adds to.
	 */
	private volatile BulkRequest pendingRequest = new BulkRequest();
	
	private final Lock lock = new ReentrantLock();
	private final ReadWriteLock clientLock = new ReentrantReadWriteLock();

	public BulkVpnConnectionStorageAdapter(Optional<MetricServerConfiguration> config, Function<VpnConnectionRecord, String> keyFunction) {
		this.config = config;
		this.keyFunction = keyFunction;
		mapper = JsonMapperFactory.create(ZoneId.systemDefault());
	}
	
	/**
	 * Builds the client from the configured server and port over http with a timeout of 10 * 60 *
	 * 1000 (600000); its only caller holds the read lock.
	 */
	private ReportClient getClient() throws IOException {
		if(client == null) {
			client = ReportClient.builder().addMasterMetric(config.get().getServer(), config.get().getPort(), "http").setTimeout(10 * 60 * 1000).build();
		}
		return client;
	}
	
	@Override
	public void updateConfig(Optional<MetricServerConfiguration> config) {
		this.config = config;
		// Reset client;
		clientLock.writeLock().lock();
		try {
			if(this.client != null) {
				ReportClient oldClient = this.client;
				this.client = null;
				try {
					oldClient.close();
				} catch (IOException e) {
					if (AppLogger.instance().isErrorEnabled()) {
						AppLogger.instance().error(componentName, "resetMetricConfiguration", String.format("ERROR: Closing previous client connection. %s", e));
					}
				}
			}
		} finally {
			clientLock.writeLock().unlock();
		}
	}

	@Override
	public void flush() {
		if(pendingRequest.numberOfActions() > 0) {
			submitBulk(pendingRequest);
			pendingRequest = new BulkRequest();
		}
		// Drops the client after every flush, so the next batch connects again with the stored
		// configuration.
		updateConfig(config);
	}

	@Override
	public void accept(VpnConnectionRecord record) {
		try {
			// The key function's result is passed as the index; a record that fails to serialize
			// is logged and dropped.
			pendingRequest.add(new IndexRequest(keyFunction.apply(record)).source(mapper.writer().writeValueAsString(record), XContentType.JSON));
			// An equality test is enough because the batch is swapped out when it reaches 1000:
			// the thousandth record sends the batch, and the next record starts a new one.
			if(pendingRequest.numberOfActions() == 1000) {
				submitBulk(pendingRequest);
				pendingRequest = new BulkRequest();
			}
		} catch (JsonProcessingException e) {
			if(AppLogger.instance().isErrorEnabled()) {
				AppLogger.instance().error(componentName, "accept", String.format("ERROR: Unable to serialize %s. %s", record, e));
			}
		}
	}
	
	private boolean submitBulk(BulkRequest request) {
		// The lock covers only scheduling, because the insert runs later on another thread; the
		// returned true says nothing about its outcome.
		lock.lock();
		try {
			if(request.numberOfActions() > 0) {
				CompletableFuture.runAsync(() -> {
					try {
						BulkResponse response;
						clientLock.readLock().lock();
						try {
							response = getClient().performBulkInsert(request);
						} finally {
							clientLock.readLock().unlock();
						}
						if(AppLogger.instance().isInfoEnabled()) {
							AppLogger.instance().info(componentName, "submitBulkRequest", String.format("Response: failure message:%s\n\ttime: %s\n\tStatus: %s", response.hasFailures() ? response.buildFailureMessage() : "none", response.getTook(), response.status()));
						}
						retryAllowed = true;
					} catch (SocketTimeoutException e) {
						if(AppLogger.instance().isErrorEnabled()) {
							AppLogger.instance().error(componentName, "submitBulkRequest", String.format("ERROR: Timeout submitting %d bulk requests. %s", request.numberOfActions(), e));
						}
						// Retry once with a fresh client after a timeout
						if(retryAllowed) {
							retryAllowed = false;
							updateConfig(config);
							// Schedules the same request again as a new asynchronous task, after
							// the client has been reset.
							submitBulk(request);
						}
					} catch (IOException e) {
						if(AppLogger.instance().isErrorEnabled()) {
							AppLogger.instance().error(componentName, "submitBulkRequest", String.format("ERROR: Unable to submit bulk request %s. %s", request, e));
							AppLogger.instance().logException(componentName, "submitBulkRequest", e);
						}
						updateConfig(config);
					}
				});
			}
		} finally {
			lock.unlock();
		}
		return true;
	}
}
