package unnamed;

import com.google.common.base.Optional;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import wc.config.adapter.common.event.EventLoggerArchiverComposite;
import wc.config.adapter.common.event.ReportMetricLogEvents;
import wc.utils.di.Injection;
import wc.utils.logging.logging;

/**
 * Persists report configs, requests, results and schedules as one JSON file per record, named
 * "<id>.json", in the four directories given by ReportPaths. The stores are created lazily, and
 * each method makes sure of that before it reaches a store.
 */
public final class ReportStorageManager {
    private static final String LOG_TAG = "ReportStorageManager";

    private static final ReportRequestJsonAdapter requestMapper = new ReportRequestJsonAdapter(DeviceAddress.fourSerial);
    private static final ReportResultJsonAdapter   resultMapper = new ReportResultJsonAdapter();
    private static final ReportScheduleJsonAdapter   schedMapper = new ReportScheduleJsonAdapter();
    private static final ReportIdJsonAdapter        configMapper = new ReportIdJsonAdapter();

    private final static String UUID_KEY = "uuid";
    private final static String SCHED_FOREIGN_KEY = "schedForeignKey";

    private final ReportPaths paths;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile so that the unlocked check in ensureInitialized sees a write made by another thread
     * under the lock.
     */
    private volatile boolean initialized = false;

    private final static String JSON_EXTENSION = ".json";
    /**
     * Captures the id before ".json": "abc.json" gives "abc", and "a.json.json" gives "a.json"
     * because the group is greedy. ".json" alone does not match, since the id needs at least one
     * character.
     */
    private final static String JSON_FILE_PATTERN = "^(.+)\\" + JSON_EXTENSION + "$";

    private final static ReportLookup JSON_FILE_NAMING = new ReportLookup() {
        @Override
        public boolean isKnown(final String name) {
            return name.matches(JSON_FILE_PATTERN);
        }

        @Override
        public String resolveName(final String key) {
            return key + JSON_EXTENSION;
        }

        @Override
        public String resolveId(final String fileName) {
            Matcher matcher = Pattern.compile(JSON_FILE_PATTERN).matcher(fileName);
            if (matcher.matches()) {
                return matcher.group(1);
            } else {
                // A name without the extension resolves to null rather than throwing.
                return null;
            }
        }
    };

    private final static DataFileStore<JSONObject> JSON_FILE_CODEC = new DataFileStore<JSONObject>() {
        @Override
        public JSONObject read(final Path pathToFile) throws IOException {
            byte[] rawContent = Files.readAllBytes(pathToFile);

            try {
                // Unparseable content reads as an empty object rather than failing; only I/O
                // errors propagate. Reads and writes both use the platform default charset.
                return new JSONObject(new String(rawContent, Charset.defaultCharset()));
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public boolean write(final JSONObject content, final Path toFile) throws IOException {
            Files.write(toFile, content.toString().getBytes(Charset.defaultCharset()));
            return true;
        }
    };

    private ReportStore configStore;
    private ReportStore requestStore;
    private ReportStore resultStore;
    private ReportStore schedStore;

    @Injection
    public ReportStorageManager(final ReportPaths reportPaths) {

        paths = reportPaths;
    }

    /**
     * Initializer.  Creates the stores on first use; I/O failures are logged.
     */
    private void ensureInitialized() {
        // Double-checked. The unlocked test skips locking once the flag is set, and the second
        // test under the lock stops two threads from both creating the stores.
        if (!initialized) {
            lock.lock();
            try {
                if (!initialized) {
                    createStores();

                    // The flag must be set before purgeDanglingRequests runs. The purge calls
                    // ensureInitialized while the flag is false, and the reentrant lock would let
                    // that recurse into createStores again.
                    initialized = true;
                    purgeDanglingRequests();
                }
            } catch (IOException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(LOG_TAG, "initialize", e);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Creates internal stores.  Should only be invoked when initializing the ReportStorageManager
     */

    private void createStores() throws IOException {
        // Returns without creating anything unless called under the lock, as ensureInitialized
        // does.
        if (!lock.isHeldByCurrentThread()) return;

        configStore = new JsonStorageController(paths.getConfigsPath(), JSON_FILE_NAMING, JSON_FILE_CODEC);

        requestStore = new JsonStorageController(paths.getRequestsPath(), JSON_FILE_NAMING, JSON_FILE_CODEC);

        resultStore = new JsonStorageController(paths.getResultsPath(), JSON_FILE_NAMING, JSON_FILE_CODEC);

        // The reversed comparison sorts createDateTime descending, so a result with 200 comes
        // before one with 100 and queryRecent yields the newest first.
        resultStore.addIndex("reporttime", new SortedValueIndex("createDateTime", JSON_FILE_NAMING, new Comparator<Long>() {
            @Override
            public int compare(final Long o1, final Long o2) {
                return o2.compareTo(o1);
            }
        }));

        schedStore = new JsonStorageController(paths.getSchedPath(), JSON_FILE_NAMING, JSON_FILE_CODEC);

        // Indexes schedule records by their reportUuid field, resolving to the record's uuid. The
        // foreign-key lookups below go through this index.
        schedStore.addIndex(SCHED_FOREIGN_KEY, new JsonKeyValueIndex("reportUuid", UUID_KEY));
    }


    private enum StoreKind {
        REQUEST, RESULT, CONFIG, SCHED
    }

    /**
     * Returns the underlying store for the specified alias
     * @param alias The alias
     * @return the associated store
     */
    private ReportStore getStore(final StoreKind alias) {
        switch (alias) {
            case REQUEST:
                return requestStore;
            case RESULT:
                return resultStore;
            case CONFIG:
                return configStore;
            case SCHED:
                return schedStore;
            default:
                // Unreachable for the four defined kinds.
                return null;
        }
    }

    /**
     * Executes a query against the backing store for the requested alias
     * @param alias Identifies the store to query
     * @param lister A typed file system listener to use as the basis of the query
     * @return An iterable key-value pair result set
     */

    private JsonResultSet queryStore(final StoreKind alias, final LogFileScanner lister) {
        // Initializes the stores first, so the lookups built on this need no check of their own.
        if (!initialized) {
            ensureInitialized();
        }

        ReportStore currentStore = getStore(alias);

        // UUID_KEY names the field whose value becomes each entry's key.
        return currentStore.query(lister, UUID_KEY);
    }

    /**
     * Retrieves a report request from storage matching
     * the specified identifier
     * @param name The identifier for the request record
     * @return An Optional that may or may not contain a request
     */
    public Optional<ReportRequest> getRequest(final String name) {
        JsonResultSet resultset = queryStore(StoreKind.REQUEST, new FixedFileLister(name + JSON_EXTENSION));

        // Zero matches and more than one match both count as not found.
        if (resultset.getCount() != 1) {
            return Optional.absent();
        }

        try {
            Iterator<Map.Entry<String,JSONObject>> iter = resultset.iterator();
            if (iter.hasNext()) {
                Map.Entry<String,JSONObject> entry = iter.next();

                // A JSONException while decoding also yields absent.
                return Optional.fromNullable(requestMapper.fromJson(entry.getValue()));
            }
        } catch (JSONException e) {
            return Optional.absent();
        }

        return Optional.absent();
    }

    /**
     * Retrieves a raw report request from storage matching
     * the specified identifier
     *
     * @param name The identifier for the request record
     * @return The stored request, or an empty JSON object if it is not found
     */
    public JSONObject getRequestJson(final String name) {
        JsonResultSet resultset = queryStore(StoreKind.REQUEST, new FixedFileLister(name + JSON_EXTENSION));

        // Unlike getRequest, a miss gives an empty JSON object, never null.
        if (resultset.getCount() != 1) {
            return new JSONObject();
        }

        Iterator<Map.Entry<String, JSONObject>> iter = resultset.iterator();
        if (iter.hasNext()) {

            return iter.next().getValue();
        }

        return new JSONObject();
    }

    /**
     * Persist the specified request to storage.
     * @param rawRequest A request encoded as a JSON object
     * @param requestName The identifier to use for the stored request
     * @return The name or identifier associated with the stored request
     */
    private String storeRequest(final String rawRequest, final String requestName) {
        // rawRequest must be non-null and valid JSON. requestName must be non-null, since isEmpty
        // is called on it.
        if (rawRequest == null) {
            throw new IllegalArgumentException("Request must be Non-Null");
        }

        if (!initialized) {
            ensureInitialized();
        }

        try {
            JSONObject request = new JSONObject(rawRequest);

            String uuid;

            // The following should ensure that valid unique IDs are being issued, and
            // that they have a consistent appearance.
            if (requestName.isEmpty() || requestName.matches("^\\d+$")) {
                // For example, "" or "42" get a fresh random UUID, while "daily" is kept as the
                // stored id.
                uuid = java.util.UUID.randomUUID().toString();
            } else {
                uuid = requestName;
            }

            // The id is written into the record itself so that the store can key the file by it.
            request.put(UUID_KEY, uuid);

            getStore(StoreKind.REQUEST).putObjects(UUID_KEY, request);

            return uuid;
        } catch (JSONException e) {
            // Malformed JSON yields null, and storeConfig then sets that null as the config's
            // label.
            return null;
        }
    }

    /**
     * Retrieves a report result from storage matching the specified
     * identifier
     * @param name The identifier for the result record
     * @return An Optional which may or may not contain a result
     */
    public Optional<ReportJobResults> getResult(final String name) {
        JsonResultSet resultset = queryStore(StoreKind.RESULT, new FixedFileLister(name + JSON_EXTENSION));

        if (resultset.getCount() != 1) {
            return Optional.absent();
        }

        try {
            Iterator<Map.Entry<String,JSONObject>> iter = resultset.iterator();

            if (iter.hasNext()) {
                Map.Entry<String, JSONObject> entry = iter.next();
                ReportJobResults results = resultMapper.fromJsonWithContext(entry.getValue(), this);

                // A result whose job points at a stored config is re-joined with that config as it
                // is stored now, keeping the result's tag.
                if (results instanceof ObservedConfig &&
                        results.getJob() != null &&
                        results.getJob() instanceof DelegatingConfigNode) {

                    ObservedConfig reportResult = (ObservedConfig)results;
                    Optional<? extends ProfileRecord> optConfig = getConfig(((DelegatingConfigNode)reportResult.getJob()).getTag());

                    if (!optConfig.isPresent()) {
                        logging.getInstance().eventLog("System", LOG_TAG,
                                String.format("Unable to find config data (%s) for Result Data (%s).  Removing result data!",
                                        ((DelegatingConfigNode)reportResult.getJob()).getTag(),
                                        reportResult.getName()));
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(LOG_TAG, "getRecentResults",
                                    String.format("Unable to find config data (%s) for Result Data (%s).  Removing result data!",
                                    ((DelegatingConfigNode)reportResult.getJob()).getTag(),
                                    reportResult.getName()));
                        }

                        // The log says the result is removed; this call targets only that result's
                        // file in the result store.
                        getStore(StoreKind.RESULT).queryAll(new FixedFileLister(reportResult.getName() + JSON_EXTENSION));

                        return Optional.absent();
                    }

                    DelegatingConfigNode mergedJob = new DelegatingConfigNode(optConfig.get());

                    mergedJob.setTag(((DelegatingConfigNode) reportResult.getJob()).getTag());

                    reportResult.setJob(mergedJob);
                }

                return Optional.fromNullable(results);
            }
        } catch (JSONException e) {
            return Optional.absent();
        }

        return Optional.absent();
    }

    /**
     * Retrieves up to {@code howMany} report results from storage.  The results
     * that are retrieved are sorted with the most recent first.
     * @param howMany How many results you are interested in
     * @return A list containing the retrieved results.  The list may not match
     * the requested length (fewer or none)
     */
    public List<ReportJobResults> getRecentResults(final int howMany) {
        if (!initialized) {
            ensureInitialized();
        }

        List<ReportJobResults> results = new ArrayList<>();

        // howMany bounds both the index query and the loop below. Skipped entries (wrong type,
        // missing config, bad JSON) are not replaced, so fewer than howMany may come back.
        JsonResultSet raw = getStore(StoreKind.RESULT).queryRecent("reporttime", howMany, UUID_KEY);

        for (Map.Entry<String, JSONObject> result: raw) {
            if (results.size() >= howMany) {
                break;
            }

            try {
                ReportJobResults reportResult = resultMapper.fromJsonWithContext(result.getValue(), this);

                if (!(reportResult instanceof ObservedConfig) ||
                        reportResult.getJob() == null ||
                        !(reportResult.getJob() instanceof DelegatingConfigNode)) {
                    continue;
                }

                ObservedConfig observedResult = (ObservedConfig)reportResult;
                Optional<? extends ProfileRecord> optConfig = getConfig(((DelegatingConfigNode)observedResult.getJob()).getTag());

                if (!optConfig.isPresent()) {
                    logging.getInstance().eventLog("System", LOG_TAG,
                            String.format("Unable to find config data (%s) for Result Data (%s).  Removing result data!",
                            ((DelegatingConfigNode)observedResult.getJob()).getTag(),
                            observedResult.getName()));
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(LOG_TAG, "getRecentResults",
                                    String.format("Unable to find config data (%s) for Result Data (%s).  Removing result data!",
                                    ((DelegatingConfigNode)observedResult.getJob()).getTag(),
                                    observedResult.getName()));
                        }

                    // Targets only this result's file, as in getResult.
                    getStore(StoreKind.RESULT).queryAll(new FixedFileLister(observedResult.getName() + JSON_EXTENSION));

                    continue;
                }

                DelegatingConfigNode mergedJob = new DelegatingConfigNode(optConfig.get());

                mergedJob.setTag(((DelegatingConfigNode) observedResult.getJob()).getTag());

                observedResult.setJob(mergedJob);

                results.add(observedResult);
            } catch (JSONException e) {
                continue;
            }
        }

        // Most recent first
        Collections.sort(results, new Comparator<ReportJobResults>() {
            @Override
            public int compare(final ReportJobResults left, final ReportJobResults right) {
                if (left instanceof ObservedConfig &&
                        right instanceof ObservedConfig) {

                    ObservedConfig obsLeft = (ObservedConfig) left;
                    ObservedConfig obsRight = (ObservedConfig) right;

                    // Compares right against left for descending order, so timestamp 200 sorts
                    // before 100.
                    return Long.valueOf(obsRight.getTimestamp()).compareTo(obsLeft.getTimestamp());

                } else {
                    return Long.valueOf(right.getRecordCount()).compareTo(left.getRecordCount());
                }
            }
        });

        return results;
    }

    /**
     * Store the result into storage
     * @param jobResult The result information to be stored
     * @return The name or identifier associated with the stored result
     */
    public String storeResult(final ReportJobResults jobResult) {
        if (jobResult == null) {
            throw new IllegalArgumentException("Result must be Non-Null");
        }

        // Only ObservedConfig can be stored, because its name becomes the record id.
        if (!(jobResult instanceof ObservedConfig)) {
            throw new IllegalArgumentException("Result must be a disk implementation");
        }

        if (!initialized) {
            ensureInitialized();
        }

        try {
            JSONObject request = resultMapper.toJson(jobResult);

            // The result is stored under its own name
            String uuid = ((ObservedConfig) jobResult).getName();

            request.put(UUID_KEY, uuid);

            getStore(StoreKind.RESULT).putObjects(UUID_KEY, request);

            // The result is already written before the job's request JSON is decoded. A
            // JSONException here still makes the method return null.
            JSONObject jobRequestJson = new JSONObject(jobResult.getJob().getJson());
            // The account comes from the job's companyId, falling back to fourSerial's serial
            // number when the field is absent.
            ReportRequestJsonAdapter requestDecoder = new ReportRequestJsonAdapter(DeviceAddress.ofSerial(jobRequestJson.optString("companyId", DeviceAddress.fourSerial.getSerialNumber())));
            ReportRequest jobRequest = requestDecoder.fromJson(jobRequestJson);

            new EventLoggerArchiverComposite()
                    .accept(ReportMetricLogEvents.newEvent()
                            .setReportDetails(uuid, jobResult, jobRequest, jobResult.getJob().getJson())
                            .build());

            return ((ObservedConfig) jobResult).getName();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the count of report results in storage.
     * @return The number of results found in storage
     */
    public int getResultCount() {
        if (!initialized) {
            ensureInitialized();
        }

        return getStore(StoreKind.RESULT).count();
    }

    /**
     * Creates a empty JobResults object from the given Report Configuration
     * @param reportDelivery The configuration to use for the generation of results
     * @return A results object initialized with basic configuration details for storage
     */
    public ReportJobResults createResult(final ProfileRecord reportDelivery) {
        ObservedConfig jobResults;

        // A DelegatingConfigNode is referenced as it is. Any other config is stored first, so the
        // result's job carries the new config id as its tag.
        if (reportDelivery instanceof DelegatingConfigNode) {
            jobResults = new ObservedConfig(UUID.randomUUID().toString(), new ReportJobResultsImpl(reportDelivery), this);
        } else {
            String identifier = storeConfig(reportDelivery);

            DelegatingConfigNode mergedJob = new DelegatingConfigNode(reportDelivery);
            mergedJob.setTag(identifier);
            jobResults = new ObservedConfig(UUID.randomUUID().toString(), new ReportJobResultsImpl(mergedJob), this);
        }

        // This timestamp drives the newest-first sort in getRecentResults.
        jobResults.setTimestamp(System.currentTimeMillis());

        return jobResults;
    }

    /**
     * Returns the information for a schedule request, if it is found in storage
     * @param uuid The identifier for the schedule item
     * @return An Optional which may or may not contain a scheduled item
     */
    private Optional<ScheduleItem> getSchedule(final String uuid) {
        JsonResultSet resultSet = queryStore(StoreKind.SCHED, new FixedFileLister(uuid + JSON_EXTENSION));

        if (resultSet.getCount() != 1) {
            return Optional.absent();
        }

        try {
            Iterator<Map.Entry<String, JSONObject>> iter = resultSet.iterator();
            if (iter.hasNext()) {
                Map.Entry<String, JSONObject> entry = iter.next();
                
                ScheduleItem item = schedMapper.fromJson(entry.getValue());
                
                // The item is returned even when its request is missing; only its report stays
                // unset.
                Optional<ReportRequest> request = getRequest(item.getReportUrl());
                
                if (request.isPresent()) {
                    item.setReport(request.get());
                }
                
                return Optional.fromNullable(item);
            }
        } catch (JSONException e) {
            return Optional.absent();
        }

        return Optional.absent();
    }

    /**
     * Returns the informatino for all of the scheduled items
     * @return An iterable collection of scheduled items
     */
    public List<ScheduleItem> getSchedules() {
        List<ScheduleItem> scheduleItems = new ArrayList<>();

        JsonResultSet resultset = queryStore(StoreKind.SCHED, new FileNameCollector());

        for (Map.Entry<String, JSONObject> ent : resultset) {
            try {
                ScheduleItem item = schedMapper.fromJson(ent.getValue());

                // getReportUrl holds the config id (storeConfig sets it), so schedules whose
                // config is gone are dropped. The request is then found through the config's
                // label.
                Optional<? extends ProfileRecord> reportConfig = getConfig(item.getReportUrl());

                if (reportConfig.isPresent()) {
                    Optional<? extends ReportRequest> request = getRequest(reportConfig.get().getLabel());
                    if (request.isPresent()) {
                        item.setReport(request.get());
                    }

                    scheduleItems.add(item);
                }
            } catch (JSONException e) {
                // no big deal
            }
        }

        return scheduleItems;
    }

    /**
     * Creates a representation of a scheduled item to be stored in storage
     * @param item The scheduled item
     * @return The identifier for the stored scheduled item
     */
    private String storeSchedule(final ScheduleItem item) {
        if (item == null) {
            throw new IllegalArgumentException("Request must be Non-Null");
        }

        if (!initialized) {
            ensureInitialized();
        }

        try {
            JSONObject request = schedMapper.toJson(item);

            String uuid;

            // A fresh id is used unless the description matches an indexed foreign key. An empty
            // description always gets a fresh id, and the description must be non-null.
            uuid = java.util.UUID.randomUUID().toString();

            // If a schedule is already stored under the same foreign key, reuse its
            // identifier instead of creating another scheduled item

            if (!item.getDescription().isEmpty()) {
                Optional<ForeignKeyIndex> foreignKeyOpt = getStore(StoreKind.SCHED).getIndex(SCHED_FOREIGN_KEY);

                if (foreignKeyOpt.isPresent()) {
                    Optional<String> existingUuidOpt = foreignKeyOpt.get().findByForeignKey(item.getDescription());

                    if (existingUuidOpt.isPresent()) {
                        // The record is then written under the existing schedule's id.
                        uuid = existingUuidOpt.get();
                    }
                }
            }

            request.put(UUID_KEY, uuid);

            getStore(StoreKind.SCHED).putObjects(UUID_KEY, request);

            return uuid;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the number of schedules stored
     * @return The number of schedules stored
     */
    public int getScheduleCount() {
        if (!initialized) {
            ensureInitialized();
        }

        return getStore(StoreKind.SCHED).count();
    }

    /**
     * Returns the number of report configurations stored
     * @return The number of report configurations stored
     */
    public int getConfigCount() {
        if (!initialized) {
            ensureInitialized();
        }

        return getStore(StoreKind.CONFIG).count();
    }

    /**
     * Returns the number of report requests stored
     * @return The number of report requests stored
     */
    public int getRequestCount() {
        if (!initialized) {
            ensureInitialized();
        }

        return getStore(StoreKind.REQUEST).count();
    }

    /**
     * Attempts to duplicate an existing report configuration
     * @param reportConfig The report configuration to duplicate
     * @return The duplicated report configuration
     */
    public ProfileRecord copyConfig(final ProfileRecord reportConfig) {
        // If the source object is NOT a delegated config, that is, if it does
        // not have an identifier, then you can't copy it
        if (!(reportConfig instanceof DelegatingConfigNode)) {
            return null;
        }

        // The copy gets the JSON and owner of the source, with an unset label so
        // that storing it issues a new request identifier; the owner's description
        // is set to the source config's tag.

        ProfileRecord dataContainer = new ProfileRecord();
        DelegatingConfigNode destDescription = new DelegatingConfigNode(dataContainer);

        destDescription.setLabel("");

        destDescription.setJson(reportConfig.getJson());
        destDescription.setOwner(reportConfig.getOwner());
        if (reportConfig.hasOwner()) {
            destDescription.getOwner().setDescription(((DelegatingConfigNode)reportConfig).getTag());
        }

        // The new config id becomes the copy's tag.
        destDescription.setTag(storeConfig(dataContainer));

        return destDescription;
    }

    /**
     * Fetches a report configuration from the specified report identifier
     * @param uuid A persisted report identifier
     * @return An Optional containing the report configuration, if found; empty otherwise.
     */
    public Optional<? extends ProfileRecord> getConfig(final String uuid) {
        JsonResultSet resultset = queryStore(StoreKind.CONFIG, new FixedFileLister(uuid + JSON_EXTENSION));

        if (resultset.getCount() != 1) {
            return Optional.absent();
        }

        try {
            Iterator<Map.Entry<String,JSONObject>> iter = resultset.iterator();
            if (iter.hasNext()) {
                Map.Entry<String,JSONObject> entry = iter.next();

                ProfileRecord requestFragment = configMapper.fromJson(entry.getValue());

                DelegatingConfigNode config = new DelegatingConfigNode(requestFragment);
                // The tag is the record's store key, which is the config id.
                config.setTag(entry.getKey());

                // A config whose request is missing counts as not found.
                Optional<? extends ReportRequest> requestOpt = getRequest(config.getLabel());
                
                if (requestOpt.isPresent()) {
                    config.setJson(requestMapper.toJson(requestOpt.get()).toString());

                    // The owning schedule is found through the foreign-key index on schedules,
                    // using the config id.
                    Optional<ForeignKeyIndex> indexOpt = getStore(StoreKind.SCHED).getIndex(SCHED_FOREIGN_KEY);

                    if (indexOpt.isPresent()) {
                        Optional<String> scheduleOpt = indexOpt.get().findByForeignKey(uuid);
                        
                        if (scheduleOpt.isPresent()) {
                            Optional<ScheduleItem> owner = getSchedule(scheduleOpt.get());
                            
                            if (owner.isPresent()) {
                                config.setOwner(owner.get());
                            }
                        }
                    }
                    
                    return Optional.fromNullable(config);
                } else {
                    return Optional.absent();
                }
            }
        } catch (JSONException e) {
            return Optional.absent();
        }

        return Optional.absent();
    }

    private List<? extends ProfileRecord> listConfigs() {
        List<ProfileRecord> reportConfigs = new ArrayList<>();

        JsonResultSet resultset = queryStore(StoreKind.CONFIG, new FileNameCollector());

        // A JSONException skips only the bad record, so later configs are still listed.
        // purgeDanglingRequests builds its keep-list from this result.
        for (Map.Entry<String,JSONObject> entry: resultset) {
            try {
                ProfileRecord requestFragment = configMapper.fromJson(entry.getValue());

                DelegatingConfigNode config = new DelegatingConfigNode(requestFragment);
                config.setTag(entry.getKey());

                reportConfigs.add(config);
            } catch (JSONException e) {
            }
        }

        return reportConfigs;
    }

    /**
     * Persists a report configuration to storage
     * @param reportConfig The report configuration
     * @return The persisted identifier
     */
    public String storeConfig(final ProfileRecord reportConfig) {
        if (reportConfig == null) {
            throw new IllegalArgumentException("Config must be Non-Null");
        }

        // Only the exact strings "" and "{}" are rejected here; other empty forms such as "{ }"
        // pass.
        if (reportConfig.getJson().isEmpty() || reportConfig.getJson().equals("{}")) {
            // It's a valid JSON object, but has nothing in common with a Report Request
            throw new IllegalArgumentException("Config must contain a request JSON string");
        }

        if (!initialized) {
            ensureInitialized();
        }

        try {
            String uuid;

            // The request is stored first so that the label holds its id before the config is
            // serialized. The label is kept as the request id unless it is empty or all digits.
            reportConfig.setLabel(storeRequest(reportConfig.getJson(), reportConfig.getLabel()));

            JSONObject rawConfig = configMapper.toJson(reportConfig);

            // A DelegatingConfigNode is stored under its existing tag. Any other config gets a new
            // id each time it is stored.
            if (reportConfig instanceof DelegatingConfigNode) {
                uuid = ((DelegatingConfigNode)reportConfig).getTag();
            } else {
                uuid = java.util.UUID.randomUUID().toString();
            }

            rawConfig.put(UUID_KEY, uuid);

            getStore(StoreKind.CONFIG).putObjects(UUID_KEY, rawConfig);

            // The owning schedule is linked to this config id and stored along with it.
            if (reportConfig.getOwner() != null) {
                reportConfig.getOwner().setReportUrl(uuid);
                reportConfig.getOwner().setReport(requestMapper.fromJson(new JSONObject(reportConfig.getJson())));
                storeSchedule(reportConfig.getOwner());
            }

            return uuid;
        } catch (JSONException e) {
            // Failure here returns "" rather than null.
            return "";
        }
    }

    /**
     * Destroys all database records (requests, results, and configurations)
     * for the specified username.
     *
     * @param username The username to purge report data for
     */
    public void deleteUserRequests(final String username) {
        if (!initialized) {
            ensureInitialized();
        }

        // The account must exist; an unknown username throws before anything is selected.
        LoginAccount requestingAccount = ServiceLocator.getAccountStore().findByUsername(username);

        if (requestingAccount == null) {
            throw new JsonStorageException("Username was not found.");
        }

        LogFileScanner resultScan;
        ListSelector configScan = new ListSelector();

        // We should also scrub the results based on which user wants the data gone
        if (requestingAccount.getAccountType().equals("cloudadmin") ||
            requestingAccount.getAccountType().equals("admin")) {
            // As an administrator, they can delete everything
            resultScan = new FileNameCollector();
        } else {
            // A non-admin can only delete their own entries; the configs of the others are kept
            ListSelector ignoredConfigs = new ListSelector();
            // ignoredConfigs is the selection handed to the result pass below, and only this
            // user's entries are added to it.
            resultScan = ignoredConfigs;

            for (Map.Entry<String,JSONObject> ent : queryStore(StoreKind.RESULT, new FileNameCollector())) {
                try {
                    ReportJobResults result = resultMapper.fromJsonWithContext(ent.getValue(), this);

                    if (requestMapper.fromJson(new JSONObject(result.getJob().getJson())).getRequestIdentity().equals(username)) {
                        ignoredConfigs.add(ent.getKey());
                    } else {
                        if (result.getJob() instanceof DelegatingConfigNode) {
                            // Configs of other users' jobs go into configScan, which the config
                            // pass excludes.
                            configScan.add(((DelegatingConfigNode)result.getJob()).getTag());
                        }
                    }
                } catch (JSONException e) {
                    // nothing to see here, move along
                }
            }
        }

        // For admins, this selects every result file.
        getStore(StoreKind.RESULT).queryAll(resultScan);

        // Configs still referenced by a schedule are kept
        for (ScheduleItem item: getSchedules()) {
            configScan.add(item.getReportUrl());
        }

        // Selects every config except those in configScan.
        getStore(StoreKind.CONFIG).queryAll(new ExcludingFileLister(new FileNameCollector(), configScan));

        // Requests whose config is no longer listed are then purged.
        purgeDanglingRequests();
    }

    /**
     * Destroys all database records related to scheduled items
     * for the specified username.
     *
     * @param username The username to purge report data for
     */
    public void deleteUserSchedules(final String username) {
        if (!initialized) {
            ensureInitialized();
        }

        LoginAccount requestingAccount = ServiceLocator.getAccountStore().findByUsername(username);

        if (requestingAccount == null) {
            throw new JsonStorageException("Username was not found.");
        }

        LogFileScanner schedScan;

        List<String> interestingConfigs = new ArrayList<>();

        // We should also scrub based on which user wants the data gone
        if (requestingAccount.getAccountType().equals("cloudadmin") ||
            requestingAccount.getAccountType().equals("admin")) {
            // As an administrator, they can delete all schedules
            schedScan = new FileNameCollector();

        } else {
            // If a non-admin wants things gone, they can only delete their own schedules
            ListSelector ignoredSchedules = new ListSelector();

            // ignoredSchedules is the selection for the schedule pass, and only this user's
            // schedules are added to it.
            schedScan = ignoredSchedules;

            for (Map.Entry<String,JSONObject> ent : queryStore(StoreKind.SCHED, new FileNameCollector())) {
                try {
                    ScheduleItem schedule = schedMapper.fromJson(ent.getValue());

                    Optional<? extends ProfileRecord> configOpt = getConfig(schedule.getReportUrl());
                    // Schedules whose config or request cannot be loaded go into neither list.
                    if (!configOpt.isPresent()) continue;

                    Optional<? extends ReportRequest> requestOpt = getRequest(configOpt.get().getLabel());
                    if (!requestOpt.isPresent()) continue;

                    if (requestOpt.get().getRequestIdentity().equals(username)) {
                        ignoredSchedules.add(ent.getKey());
                    } else {
                        // Not this user's schedule, so its config is kept
                        interestingConfigs.add(schedule.getReportUrl());
                    }
                } catch (JSONException e) {
                    // nothing to see here, move along
                }
            }
        }

        getStore(StoreKind.SCHED).queryAll(schedScan);

        // Configs still referenced by stored results are kept as well; all other
        // configs are deleted.
        List<String> uniqueReportIds = getStore(StoreKind.RESULT).foldQuery(new FileNameCollector(), new UniqueReportIdCollector());
        interestingConfigs.addAll(getStore(StoreKind.RESULT).foldQuery(new FileNameCollector(), new ReportConfigUuidCollector()));
        // interestingConfigs collects the configs to keep: those of other users' schedules, those
        // referenced by results, and those the collector picks using uniqueReportIds.
        interestingConfigs.addAll(getStore(StoreKind.CONFIG).foldQuery(new FileNameCollector(), new ReportIdUuidCollector(uniqueReportIds)));

        ListSelector toDrop = new ListSelector();

        toDrop.addAll(interestingConfigs);

        // toDrop is excluded, so this selects every config that is not kept.
        getStore(StoreKind.CONFIG).queryAll(new ExcludingFileLister(new FileNameCollector(), toDrop));

        purgeDanglingRequests();
    }

    /**
     * Destroys requests that do not have corresponding configurations
     */
    private void purgeDanglingRequests() {
        // Before initialization this only initializes, because ensureInitialized runs the purge
        // itself once the stores exist.
        if (!initialized) {
            ensureInitialized();
            return;
        }

        List<? extends ProfileRecord> configs = listConfigs();

        ListSelector reportIds = new ListSelector();

        for (ProfileRecord config: configs) {
            // A request is kept only if its id is some config's label.
            reportIds.add(config.getLabel());
        }

        getStore(StoreKind.REQUEST).queryAll(new ExcludingFileLister(new FileNameCollector(), reportIds));
    }

    /**
     * Deletes the specified schedule from storage, as well as destroying
     * the corresponding request.
     * @param uuid A schedule identifier
     */
    public void deleteSchedule(final String uuid) {
        if (!initialized) {
            ensureInitialized();
        }

        Optional<ScheduleItem> schedule;

        // dbName starts as the given id and switches to the schedule id when the lookup goes
        // through the index.
        String dbName = uuid;

        // Look up by key first, then through the foreign key index
        schedule = getSchedule(uuid);

        if (!schedule.isPresent()) {
            Optional<ForeignKeyIndex> foreignKeyIndex = getStore(StoreKind.SCHED).getIndex(SCHED_FOREIGN_KEY);

            if (foreignKeyIndex.isPresent()) {
                Optional<String> scheduleId = foreignKeyIndex.get().findByForeignKey(uuid);

                if (scheduleId.isPresent()) {
                    schedule = getSchedule(scheduleId.get());
                    dbName = scheduleId.get();
                }
            }
        }

        if (schedule.isPresent()) {
            // Targets both the schedule file and the request named by the schedule's reportUrl.
            getStore(StoreKind.SCHED).queryAll(new FixedFileLister(dbName + JSON_EXTENSION));

            getStore(StoreKind.REQUEST).queryAll(new FixedFileLister(schedule.get().getReportUrl() + JSON_EXTENSION));
        }
    }
}
