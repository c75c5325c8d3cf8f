package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wc.reporter.metric.client.ReportClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.http.ConnectionClosedException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.xcontent.XContentType;

/**
 * Initializes Elasticsearch client and delivers the activity records to the
 * Metric Server.
 *
 */
public class BulkRecordMetricImporter extends MetricImporter {

	/**
	 * Log entries of this importer are tagged with this component name.
	 */
	private static final String componentName = "BulkRecordMetricImporter";

	/**
	 * Maximum number of bulk jobs running at the same time.
	 */
	private static final int MAX_CONCURRENT_JOBS = 5;

	/**
	 * Number of pending records that triggers a bulk submission.
	 */
	private static final int MAX_BATCH_SIZE = 5000;

	/**
	 * An empty target makes obtainClient fail, because it reads the server and port with get().
	 */
	private Optional<MetricServerConfiguration> target;
	private final Optional<RecordProcessor> listener;
	private final ObjectMapper objectMapper;
	private final Function<LogEntry, String> indexResolver;
	private final Lock lock;
	private ReportClient client;

	private volatile BulkRequest pendingBulk;

	private volatile boolean accepting;

	//Complete when the importer is closed and the jobs are done.
	private volatile CompletableFuture<Boolean> doneFuture;

	/**
	 * Records with an id are held here, so a later record with the same id replaces the earlier
	 * one. Each id then gets at most one index request per batch.
	 */
	private volatile HashMap<String, IndexRequest> pendingById;

	/**
	 * Holds jobs that are waiting for a free slot in activeJobs. It is read and changed only while
	 * holding lock.
	 */
	private BlockingDeque<BulkImportJob> queuedJobs;

	/**
	 * Holds at most MAX_CONCURRENT_JOBS running jobs. A job is removed by its completion task
	 * before the next queued job starts.
	 */
	private Map<BulkImportJob, CompletableFuture<JobResult>> activeJobs;

	/**
	 * Holds either a response or an exception. Only a result with an exception can be marked
	 * retryable.
	 */
	private static final class JobResult {

		private BulkResponse response;
		private Exception exception;
		private boolean retryable;

		public JobResult(BulkResponse response) {
			this.response = response;
			this.retryable = false;
		}

		public JobResult(Exception exception, boolean retryable) {
			this.exception = exception;
			this.retryable = retryable;
		}

	}

	/**
	 * Runs on the common pool through supplyAsync. Communication errors are returned as a
	 * JobResult rather than thrown, so the completion task can decide whether to retry.
	 */
	private final class BulkImportJob implements Supplier<JobResult> {

		/**
		 * Job logs will augmented with this name to make it easier to find.
		 */
		private static final String jobName = "BulkImportJob";

		/**
		 * The submission that will be sent.
		 */
		private final BulkRequest request;

		/**
		 * The Client used to make the request.
		 */
		private ReportClient client;

		/**
		 * Tracks whether the job can be retried on failure.
		 */
		private boolean retryOnFailure;

		/**
		 * Construct a Job to submit the BulkRequest that will be retried on
		 * failure.
		 *
		 * @param request
		 */
		public BulkImportJob(BulkRequest request) {
			// Jobs built from a new batch get one retry.
			this.retryOnFailure = true;
			this.request = request;
		}
		
		/**
		 * Construct a Job to submit the BulkRequest.
		 *
		 * @param request The request to attempt to submit
		 * @param retryOnFailure Whether the job can be retried if it encounters a communication error.
		 */
		public BulkImportJob(BulkRequest request, boolean retryOnFailure) {
			this.retryOnFailure = retryOnFailure;
			this.request = request;
		}
		
		/**
		 * Indicates which ReportClient to use for this job.
		 *
		 * @param client Expected to be non-null when get is called, a null client
		 * is reported as a failure that cannot be retried.
		 */
		public void setClient(ReportClient client) {
			this.client = client;
		}

		/**
		 * Submit the ElasticSearch bulk request to the Metric Server and return
		 * the response.
		 *
		 * @return the result holding either the BulkResponse or the exception.
		 */
		@Override
		public JobResult get() {
			try {
				// A null client is reported as a failure that is never retried.
				if (client == null) {
					return new JobResult(new IOException("ERROR: Client is null!"), false);
				}
				BulkResponse response = client.performBulkInsert(this.request);
				if (AppLogger.get().isDebugEnabled()) {
					AppLogger.get().debug(jobName, "get",
							String.format("Response: failure message:%s\n\ttime: %s\n\tStatus: %s",
									response.hasFailures() ? response.buildFailureMessage() : "none", response.getTook(),
									response.status()));
				}
				return new JobResult(response);
			} catch (SocketTimeoutException | ConnectionClosedException e) {
				if (AppLogger.get().isErrorEnabled()) {
					AppLogger.get().error(jobName, "get",
							String.format("ERROR: Timeout submitting %d bulk requests. %s",
									this.request.numberOfActions(), e));
				}
				return new JobResult(e, true);
			} catch (IOException e) {
				if (AppLogger.get().isErrorEnabled()) {
					AppLogger.get().error(jobName, "call",
							String.format("ERROR: Unable to submit bulk request %s. %s", this.request, e));
					AppLogger.get().stackTrace(jobName, "call", e);
				}
				return new JobResult(e, false);
			}

		}
	}

	/**
	 * Runs after a job finishes, while holding the importer lock. It frees the job's slot, retries
	 * once if allowed, then starts the next queued job or completes doneFuture.
	 */
	private final class BulkImportJobCompletionTask implements BiConsumer<JobResult, Throwable> {

		private static final String completionTaskName = "BulkImportJobCompletionTask";

		private final BulkImportJob job;

		public BulkImportJobCompletionTask(BulkImportJob job) {
			this.job = job;
		}

		@Override
		public void accept(JobResult jobResult, Throwable e) {
			Lock lock = BulkRecordMetricImporter.this.lock;
			lock.lock();
			try {
				// The slot is freed first, so the retry or next job below can start under the
				// concurrency limit.
				BulkRecordMetricImporter.this.activeJobs.remove(this.job);
				//Check if the job failed (communication failure), determine 
				//whether to retry and if appropriate schedule retry.
				if (jobResult != null) {
					if (jobResult.response != null) {
						//Check result for failure messages.
						if (jobResult.response.hasFailures()) {
							if (AppLogger.get().isInfoEnabled()) {
								AppLogger.get().info(completionTaskName, "accept",
										String.format("Job %s finished with failures %s.", this.job,
												jobResult.response.buildFailureMessage()));
							}
						} else if (AppLogger.get().isInfoEnabled()) {
							AppLogger.get().info(completionTaskName, "accept",
									String.format("Job %s finished.", this.job));
						}
					}
					if (jobResult.exception != null) {
						if (jobResult.retryable) {
							if (this.job.retryOnFailure) {
								//Allow job to be retried if necessary once.
								if (AppLogger.get().isErrorEnabled()) {
									AppLogger.get().error(completionTaskName, "accept",
											String.format("Job %s finished with exception %s. Retrying...", this.job, jobResult.exception));
								}
								//Discard client connection on failure when no other job is using it.
								if (BulkRecordMetricImporter.this.activeJobs.isEmpty()) {
									closeClient();
								}
								BulkRecordMetricImporter.this.submitJob(new BulkImportJob(job.request, false));
								// submitJob starts or queues the retry and checks for completion,
								// so the steps below are skipped.
								return;
							} else {
								if (AppLogger.get().isErrorEnabled()) {
									AppLogger.get().error(completionTaskName, "accept", 
											String.format("Job %s finished with exception %s and cannot be retried.", this.job, jobResult.exception));
								}
							}
						} else {
							if (AppLogger.get().isErrorEnabled()) {
								AppLogger.get().error(completionTaskName, "accept",
										String.format("Job %s cannot be retried due to exception %s", this.job, jobResult.exception));
								AppLogger.get().stackTrace(completionTaskName, "accept", jobResult.exception);
							}
						}
					}
				} if (e != null) {
					if (AppLogger.get().isErrorEnabled()) {
						AppLogger.get().error(completionTaskName, "accept",
								String.format("Job %s cannot be retried due to uncaught exception %s", this.job, e));
						AppLogger.get().stackTrace(completionTaskName, "accept", e);
					}
					
				}
				//start the next job if available.
				if (!BulkRecordMetricImporter.this.queuedJobs.isEmpty()) {
					// Only one queued job is started per finished job, which keeps the active
					// count within MAX_CONCURRENT_JOBS.
					BulkRecordMetricImporter.this.runJob(BulkRecordMetricImporter.this.queuedJobs.poll());
					// A job that could not obtain a client is dropped, so keep starting queued jobs
					// while none is running.
					while (BulkRecordMetricImporter.this.activeJobs.isEmpty()
							&& !BulkRecordMetricImporter.this.queuedJobs.isEmpty()) {
						BulkRecordMetricImporter.this.runJob(BulkRecordMetricImporter.this.queuedJobs.poll());
					}
				} if (BulkRecordMetricImporter.this.queuedJobs.isEmpty()) {
					if (BulkRecordMetricImporter.this.activeJobs.isEmpty()
							&& BulkRecordMetricImporter.this.doneFuture != null) {
						if (AppLogger.get().isInfoEnabled()) {
							AppLogger.get().info(completionTaskName, "accept", String.format("Trigger done notification."));
						}
						BulkRecordMetricImporter.this.doneFuture.complete(true);
					}

				}
			} finally {
				//No work to do, just release the lock.
				lock.unlock();
			}
		}

	}

	/**
	 * Constructs an importer which will communicate with the Metric Server
	 * specified by target.
	 * @param recordClass The type of record that this importer should process.
	 * @param target The MetricServer to communicate with. 
	 * @param indexResolver Maps a record to the name of the index it is written to.
	 * @param listener Optional component to process records before importing. 
	 */
	public BulkRecordMetricImporter(Class<? extends LogEntry> recordClass, Optional<MetricServerConfiguration> target, Function<LogEntry, String> indexResolver, RecordProcessor listener) {
		super(recordClass);
		this.lock = new ReentrantLock();
		this.pendingBulk = new BulkRequest();
		this.accepting = true;
		this.pendingById = new HashMap<>();
		this.queuedJobs = new LinkedBlockingDeque<>();
		// Entries never exceed MAX_CONCURRENT_JOBS, hence the initial capacity.
		this.activeJobs = new LinkedHashMap<>(MAX_CONCURRENT_JOBS);
		this.target = target;
		this.objectMapper = JsonMapperFactory.create(ZoneId.systemDefault());
		this.indexResolver = indexResolver;
		// A null listener simply disables preprocessing.
		this.listener = Optional.ofNullable(listener);
	}

	/**
	 * Builds the client on first use and reuses it for every job until closeClient clears it.
	 */
	private ReportClient obtainClient() throws IOException {
		if (this.client == null) {
			this.client = ReportClient.builder()
					.addMasterMetric(this.target.get().getServer(), this.target.get().getPort(), "http").setTimeout(600_000).build();
		}

		return this.client;
	}

	/**
	 * Update the target of this importer to receive records at target. Causes the
	 * existing client that is connected to the old target configuration to be 
	 * closed and a new client connection will be created at the new target.
	 * @param target The new target to which records will be delivered. 
	 */
	@Override
	public void setTarget(Optional<MetricServerConfiguration> target) {
		// An equal target keeps the current client connection.
		if (this.target.equals(target)) {
			return;
		}
		this.target = target;
		closeClient();
	}

	private void closeClient() {
		//Discard current client connection
		if (this.client != null) {
			ReportClient oldClient = this.client;
			// The field is cleared before close is called, so a failed close still forces a new
			// client on the next job.
			this.client = null;
			try {
				if (AppLogger.get().isInfoEnabled()) {
					AppLogger.get().info(componentName, "closeClient",
							String.format("Closing client...%s", oldClient));
				}
				oldClient.close();
			} catch (IOException e) {
				if (AppLogger.get().isErrorEnabled()) {
					AppLogger.get().error(componentName, "closeClient",
							String.format("ERROR: Closing previous client connection. %s", e));
				}
			}
		}
	}

	/**
	 * Prevents the importer from accepting new records and waits for pending 
	 * jobs to finish before closing the client connection.
	 */
	@Override
	public void close() {
		// accepting is cleared first so that accept drops any records arriving during shutdown.
		this.accepting = false;
		// doneFuture must exist before flush. Then submitJob can complete it at once when nothing
		// is queued or active.
		this.doneFuture = new CompletableFuture<>();
		this.flush();
		//Wait for jobs to finish.
		try {
			if (AppLogger.get().isInfoEnabled()) {
				AppLogger.get().info(componentName, "close", String.format("Waiting for tasks to finish."));
			}
			// After five minutes the wait gives up, and the client below is closed anyway.
			this.doneFuture.get(5, TimeUnit.MINUTES);
			if (AppLogger.get().isInfoEnabled()) {
				AppLogger.get().info(componentName, "close", String.format("Tasks finished."));

			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			if (AppLogger.get().isErrorEnabled()) {
				AppLogger.get().error(componentName, "close",
						String.format("ERROR: While waiting for tasks to finish. %s", e));
			}
		}
		//Discard current client connection
		this.closeClient();
	}

	/**
	 * Immediately flushes pending updates as processing complete and creates a 
	 * new update batch to collect updates without waiting for any additional 
	 * time or batch limit.
	 */
	@Override
	public void flush() {
		if (AppLogger.get().isDebugEnabled()) {
			AppLogger.get().debug(componentName, "flush",
					String.format("Flushing...%d", this.pendingBulk.numberOfActions()));
		}
		Lock lock = this.lock;
		lock.lock();
		//maintain atomicity between the two collections
		try {
			// Merges the id-keyed records into the bulk request under the lock, so no record sits
			// in both collections.
			for (IndexRequest request : this.pendingById.values()) {
				this.pendingBulk.add(request);
			}
			this.pendingById.clear();
			// An empty batch is never queued. submitJob still checks whether close can complete.
			this.submitJob(new BulkImportJob(this.pendingBulk));
			this.pendingBulk = new BulkRequest();
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Submits the LogEntry to the Metric Server in a bulk request. When the
	 * batch is full delivers that job to be processed. Will drop the
	 * LogEntry if the importer is not currently accepting new updates. 
	 * @param record The LogEntry to insert into the Metric Server.
	 */
	@Override
	public void accept(LogEntry record) {
		//If we aren't accepting records return.
		if (!this.accepting) {
			return;
		}
		try {
			String id = record.getId();

			// The listener runs before serialization, so the JSON source reflects the record after
			// processing.
			listener.ifPresent((RecordProcessor p) -> p.process(record));
			IndexRequest request = new IndexRequest(indexResolver.apply(record)).id(record.getId())
					.source(objectMapper.writer().writeValueAsString(record), XContentType.JSON);
			int count;
			this.lock.lock();
			try {
				// Records without an id cannot be deduplicated and go straight into the bulk request.
				if (id != null) {
					this.pendingById.put(id, request);
				} else {
					this.pendingBulk.add(request);
				}
				count = this.pendingBulk.numberOfActions() + this.pendingById.size();
			} finally {
				this.lock.unlock();
			}
			// A batch that failed to submit stays pending, so any count at or above the threshold
			// triggers a submit.
			if (count >= MAX_BATCH_SIZE) {
				Lock lock = this.lock;
				lock.lock();
				//maintain atomicity between the two collections
				try {
					for (IndexRequest req : this.pendingById.values()) {
						this.pendingBulk.add(req);
					}
					this.pendingById.clear();
					this.submitJob(new BulkImportJob(this.pendingBulk));
					this.pendingBulk = new BulkRequest();
				} finally {
					lock.unlock();
				}

			}
		} catch (JsonProcessingException e) {
			if (AppLogger.get().isErrorEnabled()) {
				AppLogger.get().error(componentName, "accept",
						String.format("ERROR: Unable to convert object (%s) to json. %s", record, e));
			}
		}
	}

	private void submitJob(BulkImportJob job) {
		// The lock is reentrant, because this method is also called from the completion task,
		// which already holds it.
		Lock lock = this.lock;
		lock.lock();
		try {
			//Queue the job and start it unless the maximum number of jobs are already running,
			//or signal the waiting close that the work is completed by releasing the doneFuture
			//if there are no more requests to be submitted and no work in progress.
			if (job.request.numberOfActions() > 0) {
				this.queuedJobs.add(job);
				if (this.activeJobs.size() >= MAX_CONCURRENT_JOBS) {
					if (AppLogger.get().isDebugEnabled()) {
						AppLogger.get().debug(componentName, "submitBulkRequest",
								String.format("Waiting for open active job...%d", queuedJobs.size()));
					}
					return;
				}
				runJob(this.queuedJobs.poll());
			} if (this.doneFuture != null && this.queuedJobs.isEmpty() && this.activeJobs.isEmpty()) {
				if (AppLogger.get().isInfoEnabled()) {
					AppLogger.get().info(componentName, "submitBulkRequest", String.format("Trigger done notification."));
				}
				this.doneFuture.complete(true);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Callers hold lock. If no client can be obtained, the job is logged and is neither queued nor
	 * active.
	 */
	private void runJob(BulkImportJob job) {
		try {
			// WAIT_UNTIL makes the bulk response wait until the indexed documents are visible to
			// search.
			job.request.setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
			job.setClient(obtainClient());
			CompletableFuture<JobResult> future = CompletableFuture.supplyAsync(job);
			// The job is registered before its completion task is attached. The task needs lock,
			// which the caller holds, so it cannot run before this put.
			this.activeJobs.put(job, future);
			future.whenCompleteAsync(new BulkImportJobCompletionTask(job));
			if (AppLogger.get().isInfoEnabled()) {
				AppLogger.get().info(componentName, "runBulkImport", String.format("Job %s running.", job));
			}
		} catch (IOException e) {
			if (AppLogger.get().isErrorEnabled()) {
				AppLogger.get().error(componentName, "runBulkImport",
						String.format("ERROR: Unable to obtain client to %s. %s", this.target.get(), e));
			}
		}
	}

}
