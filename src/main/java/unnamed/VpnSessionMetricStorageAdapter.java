/*
 * Stores VPN sessions on the metric server through a lazily built ReportClient, shared by the
 * search, index and update calls. findMatch parks its hit in sessionCache under the index name
 * joined with the document id. That key is what updateSession needs, so an update must follow its
 * match within the cache lifetime. I/O failures, and timeouts while a retry is still allowed, drop
 * the client so the next call builds a fresh one. A timeout gets one immediate retry, governed by
 * a canRetry flag shared by all three methods.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.ZoneId;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.xcontent.XContentType;
import org.json.JSONObject;

import wc.reporter.parsers.records.consumers.vpn.VpnSession;

/**
 * Session matching and storage over the metric server. findMatch searches for an open session and
 * caches the hit, updateSession updates a cached hit by key, and insertSession indexes a new session
 * document. accept is unsupported.
 */
public class VpnSessionMetricStorageAdapter
        implements VpnSessionMatcher, VpnSessionImporter {

    private static final String LOG_TAG
            = "VpnSessionMetricStorageAdapter";

    /**
     * Holds what an update needs (the document id and its index) plus the raw JSON source, which
     * findMatch deserializes into the session it returns.
     */
    private final static class CachedSession {

        private final String docId;
        private final String indexName;
        private final String source;

        public CachedSession(String docId, String indexName, String source) {
            this.docId = docId;
            this.indexName = indexName;
            this.source = source;
        }
    }

    /**
     * Holds search hits from findMatch for one minute after they are written. An updateSession call
     * after expiry finds nothing and returns false without writing.
     */
    private final Cache<String, CachedSession> sessionCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    /**
     * getReportClient and findMatch call get() on this, so they throw NoSuchElementException while
     * it is empty.
     */
    private Optional<MetricServerConfiguration> config;
    /**
     * Null until first use and after each updateConfig.
     */
    private ReportClient reportClient;
    private final ObjectMapper mapper;
    /**
     * A timeout with this set clears it and retries once; a second timeout in that nested call
     * sees false and gives up. Any success sets it back. Because one flag serves all three
     * methods, a timeout in one also uses up the retry for the others until some call succeeds.
     */
    private volatile boolean canRetry = true;

    public VpnSessionMetricStorageAdapter(Optional<MetricServerConfiguration> config) {
        this.config = config;
        mapper = JsonMapperFactory.createMapper(ZoneId.systemDefault());
    }

    /**
     * Builds the client from the current server and port over http on first use and reuses it
     * until updateConfig drops it. The timeout argument is 10*60*1000 = 600000.
     */
    private ReportClient getReportClient() throws IOException {
        if (reportClient == null) {
            reportClient = ReportClient
                    .builder()
                    .addMasterMetric(config.get().getServer(), config.get().getPort(), "http")
                    .setTimeout(10 * 60 * 1000)
                    .build();
        }
        return reportClient;
    }

    /**
     * The error paths call this with the unchanged config only to force a reconnect.
     */
    @Override
    public void updateConfig(Optional<MetricServerConfiguration> config) {
        this.config = config;
        if (reportClient != null) {
            ReportClient old = reportClient;
            // The field is cleared before close, so even when close throws, the next
            // getReportClient builds a new client; the close failure is only logged.
            reportClient = null;
            try {
                old.close();
            } catch (IOException e) {
                if (AppLogger.get().isErrorEnabled()) {
                    AppLogger.get().error(LOG_TAG, "resetMetricConfiguration",
                            String.format("ERROR: Closing previous client connection. %s", e));
                }
            }
        }
    }

    /**
     * Always throws; sessions are stored only through insertSession and updateSession.
     */
    @Override
    public void accept(final VpnSession session) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean insertSession(final VpnSession session) {
        final String methodName = "insertVpnSession";
        try {
            String indexName = System.getProperty("wc.reporter.metric.index", "wc-%s*/")
                    .replaceFirst("wc", "wcvpn").replace("%s*/", "") + session.getId();
            // The whole session is written as mapped, without the -1 stripping that updateSession
            // applies.
            String toWrite = this.mapper.writeValueAsString(session);
            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(LOG_TAG, methodName, String.format("Insert new vpn login to %s: %s", indexName, toWrite));
            }
            // RefreshPolicy.IMMEDIATE makes the new document searchable once the call returns, so
            // a findMatch right afterwards can see it. The "vpn" pipeline runs on the server
            // before indexing.
            IndexResponse ir = this.getReportClient()
                    .performIndex(new IndexRequest(indexName)
                            .setPipeline("vpn")
                            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                            .source(toWrite, XContentType.JSON));
            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(LOG_TAG, methodName, String.format("Insert new vpn login result: %s", ir));
            }
            canRetry = true;
            return true;
        } catch (SocketTimeoutException e) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(LOG_TAG, methodName,
                        String.format("ERROR: Timeout handeling vpn session: %s. %s", session, e));
            }
            if (canRetry) {
                canRetry = false;
                updateConfig(config);
                // The retry's result is returned directly. When the retry has already been used,
                // control falls through to return false.
                return insertSession(session);
            }
        } catch (IOException e) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(LOG_TAG, methodName,
                        String.format("ERROR: Failed to handle vpn session: %s. %s", session, e));
                AppLogger.get().logThrowable(LOG_TAG, methodName, e);
            }
            updateConfig(config);
        }
        return false;
    }

    /**
     * A value of -1 for bytes or timeonline is removed, so the partial update leaves the stored
     * value alone. A missing field reads as 0 through optLong and nothing changes. For example,
     * {"bytes":-1,"timeonline":30} is sent as {"timeonline":30}.
     */
    private String serializeSession(VpnSession session) throws IOException {
        final JSONObject doc = new JSONObject(this.mapper.writeValueAsString(session));
        if (doc.optLong("bytes", 0) == -1) {
            doc.remove("bytes");
        }

        if (doc.optLong("timeonline", 0) == -1) {
            doc.remove("timeonline");
        }
        return doc.toString();
    }

    @Override
    public boolean updateSession(final String key, VpnSession session) {
        final String methodName = "updateVpnSession";
        // The key must come from a findMatch within the last minute; without a cached entry,
        // nothing is sent to the server.
        CachedSession sessionToUpdate = sessionCache.getIfPresent(key);
        if (sessionToUpdate == null) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(LOG_TAG, methodName,
                        String.format("ERROR: Could not update session id: %s. %s", key, session));
            }
            return false;
        }

        try {

            String toWrite = serializeSession(session);

            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(LOG_TAG, methodName, String.format("Updating vpn login (docid: %s, index: %s): %s",
                        sessionToUpdate.docId, sessionToUpdate.indexName, toWrite));
            }

            // The update targets the cached index and document id, and UpdateRequest.doc merges
            // this partial document into the stored one.
            UpdateResponse ur = this.getReportClient()
                    .performUpdate(new UpdateRequest(sessionToUpdate.indexName, sessionToUpdate.docId)
                            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                            .doc(toWrite, XContentType.JSON));
            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(LOG_TAG, methodName, String.format("Update vpn login result: %s", ur));
            }
            canRetry = true;
            return true;
        } catch (SocketTimeoutException e) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(LOG_TAG, methodName,
                        String.format("ERROR: Timeout handeling vpn session: %s. %s", session, e));
            }
            if (canRetry) {
                canRetry = false;
                updateConfig(config);
                return updateSession(key, session);
            }
        } catch (IOException e) {
            if (AppLogger.get().isErrorEnabled()) {
                if (AppLogger.get().isErrorEnabled()) {
                    AppLogger.get().error(LOG_TAG, methodName,
                            String.format("ERROR: Failed to handle vpn session: %s. %s", session, e));
                    AppLogger.get().logThrowable(LOG_TAG, methodName, e);
                }
            }
            updateConfig(config);
        }

        return false;
    }

    /**
     * Each non-null session field adds a filter. The only exception is a null assigned IP, which
     * instead adds assignedIpExists(false). logOffDateExists(false) is added to every query.
     */
    private QueryBuilder buildSessionQuery(final VpnSession session) {
        final MetricQueryBuilder mqb = new MetricQueryBuilder();
        if (session.getUsername() != null) {
            mqb.addUserFilter(true, session.getUsername());
        }
        if (session.getAssignedIp() != null) {
            mqb.addAssignedIpsFilter(true, session.getAssignedIp());
        } else {
            mqb.assignedIpExists(false);
        }
        if (session.getIp() != null) {
            mqb.addIpsFilter(true, session.getIp());
        }

        if (session.getDateTime() != null) {
            mqb.addDateCheck(true, session.getDateTime());
        }

        if (session.getVpnServer() != null) {
            mqb.addVpnServerFilter(true, session.getVpnServer());
        }
        mqb.logOffDateExists(false);
        return mqb.build();
    }

    @Override
    public Optional<SessionMatch> findMatch(final VpnSession session) {
        final String methodName = "searchSession";
        // Searches the configured index for the single newest hit by datetime.
        final SearchRequest sr = new SearchRequest(config.get().getIndex());
        sr.source(new SearchSourceBuilder()
                .query(buildSessionQuery(session))
                .sort("datetime", SortOrder.DESC)
                .size(1));

        // The lambda cannot assign a local, so this builder carries the key out of the callback.
        // It is read right after performSearch returns, and it is still empty if no hit was
        // appended by then.
        final StringBuilder matchKey = new StringBuilder();
        try {
            this.getReportClient().performSearch(sr, (SearchResponse response) -> {
                // A null hit set, a null total or a total of zero all count as no match.
                if (response.getHits() == null || response.getHits().getTotalHits() == null
                        || response.getHits().getTotalHits().value == 0) {
                    if (AppLogger.get().isDebugEnabled()) {
                        AppLogger.get().debug(LOG_TAG, methodName, String.format("Could not find session matching: %s", session));
                    }
                } else {
                    final SearchHit sh = response.getHits().getHits()[0];
                    final String docId = sh.getId();
                    final String indexName = sh.getIndex();
                    // The key is the index name followed by the document id; for example, index
                    // "wcvpn-a" with id "x1" gives "wcvpn-ax1".
                    matchKey.append(indexName).append(docId);
                    sessionCache.put(matchKey.toString(), new CachedSession(docId, indexName, sh.getSourceAsString()));
                }
            });
            canRetry = true;
            if (matchKey.length() > 0) {
                // The session is read back from the cache entry just stored, not from the
                // response. The same key is returned so that updateSession can find that entry.
                final CachedSession cs = sessionCache.getIfPresent(matchKey.toString());
                if (cs != null) {
                    final VpnSession vpnSession = mapper.readValue(cs.source, VpnSession.class);
                    return Optional.of(new SessionMatch(matchKey.toString(), vpnSession));
                } else {
                    // Reached only if the entry is gone right after being put; the method then
                    // returns empty.
                    if (AppLogger.get().isErrorEnabled()) {
                        AppLogger.get().error(LOG_TAG, methodName, String.format("ERROR: Unable to find stored cache data for %s.", matchKey.toString()));
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(LOG_TAG, methodName,
                        String.format("ERROR: Timeout handeling vpn session: %s. %s", session, e));
            }
            if (canRetry) {
                canRetry = false;
                updateConfig(config);
                return findMatch(session);
            }
        } catch (IOException e) {
            if (AppLogger.get().isErrorEnabled()) {
                if (AppLogger.get().isErrorEnabled()) {
                    AppLogger.get().error(LOG_TAG, methodName,
                            String.format("ERROR: Failed to handle vpn session: %s. %s", session, e));
                    AppLogger.get().logThrowable(LOG_TAG, methodName, e);
                }
            }
            // After an I/O failure the client is dropped without a retry, and the method returns
            // empty.
            updateConfig(config);
        }
        return Optional.empty();
    }

}
