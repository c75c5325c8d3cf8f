/*
 * Stores health records in the .wc_healthrecords index and reads them back through a reporter
 * client that is built afresh for each operation and closed when that operation ends. Writes
 * arrive through accept, which serializes the records into one bulk request and sends it on a
 * background task. A bulk request that fails goes into a small queue, and the queue is drained
 * after the next send succeeds. Queries for the newest record per module, for recent records and
 * for the unread count are all filtered by the instance uuid, so setInstanceUuid must be called
 * before them. Marking records as read, deleting records and accepting records all reset the
 * cached unread count, so the next getTotalCount queries again.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;
import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.metrics.ParsedTopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.xcontent.XContentType;

import wc.config.data.health.HealthRecord;

/**
 * Storage adapter for health records using reporter indices
 * <p>The adapter uses the reporter client and manages an BulkRequest
 * for health records. Failed batch requests are stored on the queue and retried with the next submission.
 * The {@link BulkHealthRecordStorageAdapter#accept(Collection)} function will create a BulkRequest,
 * then it will submit each batch as a CompletableFuture to the reporter without blocking the caller.
 */
public class BulkHealthRecordStorageAdapter implements Consumer<Collection<HealthRecord>>, HealthRecordStore, HealthState {
    /** name of adapter for debugging */
    private static final String ADAPTER_NAME = "BulkHealthRecordStorageAdapter";
    /** index name for storing health records */
    private static final String INDEX_NAME = ".wc_healthrecords";

    /**
     * Shared by every serialization and deserialization in the adapter: reading hits, rewriting
     * records as read and building index requests. It is built once for the system default time
     * zone.
     */
    private final ObjectMapper mapper;

    /** instance uuid used to filter queries */
    private String instanceUuid;
    /** queue for storing an outbound bulk request */
    private final Queue<BulkRequest> pendingRequests = Queues.synchronizedQueue(EvictingQueue.<BulkRequest>create(5));
    /** cached count value */
    private final AtomicLong cachedCount = new AtomicLong(-1L);
    /** time that value was cached */
    private Instant cachedAt;

    {
        // cachedAt stays null until the first successful count. It is set together with
        // cachedCount, and getTotalCount reads it only when cachedCount is not -1, so the null
        // never reaches Duration.between.
        cachedAt = null;
    }

    /**
     * Constructor
     */
    public BulkHealthRecordStorageAdapter() {
        this.mapper = JsonMapperFactory.create(ZoneId.systemDefault());
    }

    /**
     * @param instanceUuid instance uuid to set
     * @see #instanceUuid
     */
    public void setInstanceUuid(String instanceUuid) {
        // Until this is set, getRecords, getRecordsByModule and getTotalCount log an error and
        // return an empty result or 0. Marking records as read, deleting and writing do not check
        // it.
        this.instanceUuid = instanceUuid;
    }

    /**
     * Create a new client for communicating with the reporter
     *
     * @return the new client or null if could not create or no instances available
     */
    private ReportClient createClient() {
        // Each call builds a new client from the current metric reporter configuration, and the
        // caller owns it and closes it in its finally block. An empty configuration yields null,
        // and every caller checks for null and stops before using the client.
        final Optional<MetricServerConfiguration> config = ServiceLocator.createMetricReporter(null);
        if (config.isPresent()) {
            return ReportClient.builder()
                    .addMasterMetric(config.get().getServer(), config.get().getPort(), "http")
                    .setTimeout(600000)
                    .build();
        } else {
            return null;
        }
    }

    /**
     * The list is matched against the uuid field of the stored records. Each matching record that
     * is still unread is rewritten with read set to true through its own update, addressed by the
     * hit's index and id. Afterwards the cached unread count is reset, but not when no client
     * could be created, because that path returns early.
     */
    @Override
    public void setEmailRecipients(List<String> recipients) {
        final String methodName = "markRecordsAsRead";
        final SearchRequest searchRequest = new SearchRequest(INDEX_NAME);
        MetricQueryBuilder entryBuilder = new MetricQueryBuilder();
        entryBuilder.addTermsFilter("uuid", true, recipients.toArray(new String[0]));
        // The page size is the list length plus a margin of 10, so one search can return every
        // match instead of only a default first page. For example, 25 uuids give a size of 35.
        searchRequest.source(new SearchSourceBuilder().query(entryBuilder.build()).size(recipients.size() + 10));
        final ReportClient client = createClient();
        if (client == null) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to get client. Cannot query health events."));
            }
            return;
        }
        final List<String> updated = new ArrayList<>();
        // use the client
        try {
            // perform search
            client.performSearch(searchRequest, (sResponse) -> {
                final SearchHits hits = sResponse.getHits();
                // A null hit set, a missing total or a total of 0 skips every update, and the log
                // then reports 0 updated.
                if (hits != null && hits.getTotalHits() != null && hits.getTotalHits().value > 0) {
                    Arrays.stream(hits.getHits()).forEachOrdered(hit -> {
                        try {
                            // convert hit
                            final HealthRecord hRecord = mapper.readValue(hit.getSourceAsString(), HealthRecord.class);
                            // ensure not read
                            if (!hRecord.isRead()) {
                                // Records that are already read are skipped and are not added to
                                // updated. For example, 5 matching uuids with 2 already read give
                                // a log of 3 updated from 5 entries.
                                hRecord.setRead(true);
                                final UpdateResponse uResponse = client.performUpdate(new UpdateRequest(hit.getIndex(), hit.getId()).doc(mapper.writer().writeValueAsString(hRecord), XContentType.JSON));
                                if (AppLogger.getLogger().isDebugEnabled()) {
                                    AppLogger.getLogger().debug(ADAPTER_NAME, methodName, String.format("Update health event record %s: %s", hRecord.getUuid(), uResponse));
                                }
                                updated.add(hRecord.getUuid());
                            }
                        } catch (Throwable t) {
                            if (AppLogger.getLogger().isErrorEnabled()) {
                                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Exception when marking health record event %s as read. %s", hit.getSourceAsString(), t)
                                );
                            }
                        }
                    });
                }
            });
        } catch (Throwable t) {
            // This catches anything thrown by the search call itself. Updates already made before
            // the failure stay in place.
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Exception when querying health record events. %s", t));
            }
        } finally {
            try {
                // Closing runs whether the search succeeded or threw, because each method owns the
                // client it created.
                client.close();
            } catch (IOException e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), e));
                }
            }
        }
        if (AppLogger.getLogger().isInfoEnabled()) {
            AppLogger.getLogger().info(ADAPTER_NAME, methodName, String.format("Updated %d health event records to read from %d entries.",updated.size(), recipients.size()));
        }
        // reset cached count
        cachedCount.set(-1L);
    }

    /**
     * @return true if adapter has been initialized
     */
    private boolean isInitialized() {
        // Only the instance uuid is checked; the client is checked separately at each call.
        return instanceUuid != null;
    }

    /**
     * Returns the newest record of each module for this instance, keyed by module name. Because
     * the map is a TreeMap, the modules come out in sorted order. When the uuid is missing, no
     * client is available or the search fails, the map is empty or holds only what was gathered
     * before the failure.
     */
    @Override
    public Map<String, HealthRecord> getRecordsByModule() {
        final String methodName = "getLatestHealthRecordByModule";
        final Map<String, HealthRecord> latest = new TreeMap<>();
        if (!isInitialized()) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Import is not initialized. Missing instance uuid."));
            }
            return latest;
        }
        final SearchRequest searchRequest = new SearchRequest(INDEX_NAME);
        MetricQueryBuilder entryBuilder = new MetricQueryBuilder();
        entryBuilder.addTermsFilter("instanceUuid", true, instanceUuid);
        // A size of 0 returns no plain hits, so the result comes only from the aggregations. The
        // terms aggregation on module.keyword makes one bucket per module. Its top-hits
        // sub-aggregation, sorted by timestamp descending with a size of 1, keeps only the newest
        // record in each bucket.
        searchRequest.source(new SearchSourceBuilder()
                .query(entryBuilder.build())
                .size(0)
                .aggregation(
                        AggregationBuilders.terms("agg_modules")
                                .field("module.keyword")
                                .subAggregation(
                                        AggregationBuilders.topHits("agg_recent_hit")
                                                .sort("timestamp", SortOrder.DESC)
                                                .size(1)
                                )
                ).sort("timestamp", SortOrder.DESC));
        final ReportClient client = createClient();
        if (client == null) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to get client. Cannot query health events."));
            }
            return latest;
        }

        // use the client
        try {
            // perform search
            client.performSearch(searchRequest, (sResponse) -> {
                // process aggregation -- should only be one for modules
                sResponse.getAggregations().asList()
                        .stream()
                        .forEach((a) -> ((ParsedStringTerms)a).getBuckets()
                                .stream()
                                .forEach((b) -> {
                                            // Each bucket key is a module name. For example,
                                            // buckets for modules A and B each yield their newest
                                            // record, giving the map {A=newest of A, B=newest of
                                            // B}.
                                            ParsedStringTerms.ParsedBucket subBucket = (ParsedStringTerms.ParsedBucket) b;
                                            subBucket.getAggregations().asList()
                                                    .stream()
                                                    .filter(ParsedTopHits.class::isInstance)
                                                    .map((subA) -> {
                                                        // convertHits leaves out documents that fail to
                                                        // parse, so this list can be empty.
                                                        List<HealthRecord> records = convertHits(((ParsedTopHits) subA).getHits());
                                                        if (records.isEmpty()) {
                                                            return null;
                                                        }
                                                        return records.get(0);
                                                    })
                                                    .findFirst()
                                                    .ifPresent((record) -> latest.put(subBucket.getKeyAsString(), record));
                                        }
                                ));
            });
        } catch (Throwable t) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                // Any failure, including a ClassCastException from an unexpected aggregation type,
                // is logged here and the partly filled map is returned.
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Exception when querying health record events. %s", t));
            }
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), e));
                }
            }
        }
        return latest;
    }

    /**
     * Convert all hits to health record objects
     * @param hits container for results
     * @return list of HealthRecord objects processed from the hits
     */
    private List<HealthRecord> convertHits(SearchHits hits) {
        // Hits are converted in the order they arrive, so a sorted search keeps its order in the
        // list. A hit that fails to parse is logged and left out, so the list can be shorter than
        // the hits.
        final List<HealthRecord> processed = new ArrayList<>();
        // Null hits, a missing total or a total of 0 give an empty list.
        if (hits != null && hits.getTotalHits() != null && hits.getTotalHits().value > 0) {
            Arrays.stream(hits.getHits()).forEachOrdered(hit -> {
                try {
                    // convert hit
                    final HealthRecord hRecord = mapper.readValue(hit.getSourceAsString(), HealthRecord.class);
                    processed.add(hRecord);
                } catch (Throwable t) {
                    if (AppLogger.getLogger().isErrorEnabled()) {
                        AppLogger.getLogger().error(ADAPTER_NAME, "convertHits", String.format("ERROR: Exception when deserializing health record event %s. %s", hit.getSourceAsString(), t)
                        );
                    }
                }
            });
        }
        return processed;
    }

    @Override
    public List<HealthRecord> getRecords() {
        // Returns up to 1000 records of this instance, newest first by timestamp. Both read and
        // unread records are included, because only instanceUuid is filtered.
        final String methodName = "getRecentHealthRecords";
        final ArrayList<HealthRecord> records = new ArrayList<>();
        if (!isInitialized()) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Import is not initialized. Missing instance uuid."));
            }
            return records;
        }
        final SearchRequest searchRequest = new SearchRequest(INDEX_NAME);
        MetricQueryBuilder entryBuilder = new MetricQueryBuilder()
                .addTermsFilter("instanceUuid", true, instanceUuid);
        searchRequest.source(new SearchSourceBuilder()
                .size(1000)
                .query(entryBuilder.build())
                .sort("timestamp", SortOrder.DESC)
        );
        final ReportClient client = createClient();
        if (client == null) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to get client. Cannot query health events."));
            }
            return records;
        }

        // use the client
        try {
            // perform search
            client.performSearch(searchRequest, (sResponse) -> {
                // All parsed hits are appended in search order.
                records.addAll(convertHits(sResponse.getHits()));
            });
        } catch (IOException e) {
            // Only IOException is caught here. Any other exception from the search reaches the
            // caller, after the finally block has closed the client.
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Exception when querying health record events. %s", e));
            }
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), e));
                }
            }
        }
        return records;
    }

    /**
     * Deletes every record whose uuid is in the list with a delete-by-query and returns the total
     * that the response reports. It returns 0 when no client is available or when the delete
     * throws IOException.
     */
    @Override
    public long countForModules(List<String> entryUuids) {
        final String methodName = "deleteHealthRecords";
        // build query to find records to delete
        final DeleteByQueryRequest deleteRequest = new DeleteByQueryRequest(INDEX_NAME);
        MetricQueryBuilder entryBuilder = new MetricQueryBuilder();
        entryBuilder.addTermsFilter("uuid", true, entryUuids.toArray(new String[0]));
        deleteRequest.setQuery(entryBuilder.build());
        // With "proceed", the delete goes on past version conflicts, such as a record updated
        // between the scan and the delete, instead of aborting.
        deleteRequest.setConflicts("proceed");
        final ReportClient client = createClient();
        if (client == null) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to get client. Cannot query health events."));
            }
            // This return comes before the try, so the cached count is not reset when no client is
            // available.
            return 0L;
        }
        try {
            // perform delete
            BulkByScrollResponse bResponse = client.performDelete(deleteRequest);
            if (AppLogger.getLogger().isDebugEnabled()) {
                AppLogger.getLogger().debug(ADAPTER_NAME, methodName, String.format("Delete health event records %d: %s", entryUuids.size(), bResponse));
            }
            // The total is the number of documents the delete-by-query matched.
            return bResponse.getTotal();
        } catch (IOException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Exception when querying health record events. %s", e));
            }
            return 0L;
        } finally {
            // reset count if delete
            cachedCount.set(-1L);
            try {
                // The cached count was reset just above, whether the delete succeeded or failed.
                client.close();
            } catch (IOException e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), e));
                }
            }
        }
    }

    @Override
    public long getTotalCount() {
        // Counts the unread records (read is false) of this instance and caches the result for
        // reuse.
        final String methodName = "getRecentHealthRecords";
        if (!isInitialized()) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Import is not initialized. Missing instance uuid."));
            }
            return 0L;
        }
        // avoid unnecessary queries by caching value for 5 minutes
        else if (cachedCount.get() == -1L || Duration.between(cachedAt, Instant.now()).toMinutes() >= 5) {
            // A new count is queried when the cache was reset to -1 or is at least 5 whole minutes
            // old. Because toMinutes truncates, an age of 4 minutes 59 seconds still reuses the
            // cached value, and 5 minutes 0 seconds queries again.
            MetricQueryBuilder entryBuilder = new MetricQueryBuilder()
                    .addTermsFilter("instanceUuid", true, instanceUuid)
                    .addTermFilter("read", false);
            final CountRequest cRequest = new CountRequest(new String[]{INDEX_NAME}, entryBuilder.build());
            final ReportClient client = createClient();
            if (client == null) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to get client. Cannot query health events."));
                }
                return 0L;
            }
            try {
                final CountResponse cResponse = client.performCount(cRequest);
                // The count and its time are stored together. A failed count returns 0 and leaves
                // the old cache untouched, so the next call queries again only if the cache was
                // already reset or stale.
                cachedCount.set(cResponse.getCount());
                cachedAt = Instant.now();
            }  catch (IOException e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Exception when querying health record events. %s", e));
                }
                return 0L;
            } finally {
                try {
                    client.close();
                } catch (IOException e) {
                    if (AppLogger.getLogger().isErrorEnabled()) {
                        AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), e));
                    }
                }
            }
        }
        // Also reached directly when the cache is still fresh.
        return cachedCount.get();
    }

    /**
     * The cached count is reset first, so a count taken before these records are stored is not
     * reused. Each record becomes one index request without an id, so the index assigns ids, and
     * sending the same record twice stores two documents.
     */
    @Override
    public void accept(Collection<HealthRecord> records) {
        // reset total count
        cachedCount.set(-1L);
        final BulkRequest request = new BulkRequest();
        records.stream().forEachOrdered(r -> {
            final IndexRequest aRequest;
            try {
                aRequest = new IndexRequest(INDEX_NAME).source(mapper.writer().writeValueAsString(r), XContentType.JSON);
                request.add(aRequest);
            } catch (JsonProcessingException e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, "accept", String.format("ERROR: Unable to serialize %s. %s", records, e));
                }
            }
        });
        // submit request
        if (request.numberOfActions() > 0) {
            // An empty collection, or one in which every record failed to serialize, sends
            // nothing, so pending requests are retried only when a non-empty batch arrives. The
            // returned future is not kept, so the caller never waits on the send.
            submitBulkRequest(request);
        }
    }

    /**
     * Asynchronously submit the request, then any pending requests in queue
     */
    private CompletableFuture<Void> submitBulkRequest(BulkRequest request) {
        // The task runs on the default async executor of CompletableFuture, so several sends can
        // run at the same time and share the pending queue.
        final String methodName = "submitBulkRequest";
        // try request
        return CompletableFuture.runAsync(() -> {
            final ReportClient client = createClient();
            if (client == null) {
                // Without a client, the request is written to the error log and the audit log but
                // is not queued, so it is not retried later.
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to get client. Cannot insert %d health events.", request.numberOfActions()));
                }
                AuditLog.getInstance().log("System", AuditLog.LogLevel2.ERROR, String.format("ERROR: Unable to get client. Cannot insert %d health events.", request.numberOfActions()));
                return;
            }
            // try to submit the latest request
            BulkRequest bRequest = request;
            // use the client
            try {
                // submit the latest request
                BulkResponse bResponse = client.performBulkInsert(bRequest);
                // Item failures reported inside a response are only traced here; they are not
                // queued for retry.
                if (AppLogger.getLogger().isTraceEnabled()) {
                    AppLogger.getLogger().trace(ADAPTER_NAME, methodName, String.format("Response: failure message:%s\n\ttime: %s\n\tStatus: %s", bResponse.hasFailures() ? bResponse.buildFailureMessage() : "none", bResponse.getTook(), bResponse.status()));
                }
                // after processing new request process pending requests
                bRequest = pendingRequests.poll();
                // Pending requests are retried only after the new request succeeds, and they are
                // taken oldest first. bRequest always holds the request being sent, so the catch
                // below requeues exactly the one that failed, and requests still waiting stay in
                // the queue.
                while (bRequest != null) {
                    bResponse = client.performBulkInsert(bRequest);
                    if (AppLogger.getLogger().isTraceEnabled()) {
                        AppLogger.getLogger().trace(ADAPTER_NAME, methodName, String.format("Retry Response: failure message:%s\n\ttime: %s\n\tStatus: %s", bResponse.hasFailures() ? bResponse.buildFailureMessage() : "none", bResponse.getTook(), bResponse.status()));
                    }
                    bRequest = pendingRequests.poll();
                }
            } catch (Throwable t) {
                // unable to process request, queue pending
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to submit bulk request %s. %s", bRequest, t));
                    AppLogger.getLogger().logException(ADAPTER_NAME, methodName, t);
                }
                // The queue holds at most 5 requests. Adding to a full queue evicts the oldest, so
                // a sixth failed batch drops the first. The synchronized wrapper makes each add
                // and poll atomic across the concurrent async tasks.
                pendingRequests.add(bRequest);
            } finally {
                try {
                    // The client is closed on every path after it was created, including a failed
                    // send.
                    client.close();
                } catch (IOException e) {
                    if (AppLogger.getLogger().isErrorEnabled()) {
                        AppLogger.getLogger().error(ADAPTER_NAME, methodName, String.format("ERROR: Unable to close report client (%s). %s", client.toString(), e));
                    }
                }
            }
        });
    }

}
