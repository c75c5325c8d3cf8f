/*
 * Backfills the datetime and group fields of Office365 records in the metric index. run repeats
 * passes while the previous pass updated something. Each pass searches up to 1000 documents
 * matching the MetricQueryBuilder query and, for each one, derives an appliance-zone time from its
 * @timestamp and a group from its user name or client address through the account service. It then
 * writes those two fields back as a partial update. The ReportClient is created on first use and
 * reused across passes, and failures on a single document are logged without stopping the pass.
 */
package wc.utils.filebeat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;

import unnamed.ServiceLocator;
import unnamed.GaiUser;
import unnamed.GaiDirectory;
import unnamed.GaiDirectInterfaceWrapper;
import unnamed.AppLogger;
import unnamed.DeviceAddress;
import unnamed.MetricServerConfiguration;

public class Office365FieldUpdater
    implements Runnable
{
    private static final String CURRENT_CLASS_NAME = Office365FieldUpdater.class.getSimpleName();

    /**
     * Must be present before getClient or updateRecords runs, since both call get(); run checks
     * this first.
     */
    private Optional<MetricServerConfiguration> metricConfig;
    /**
     * Set by getClient and reused; the update call inside the search callback reads this field
     * directly, which is safe to do because the search itself went through getClient.
     */
    private ReportClient client;
    private final ObjectMapper mapper;
    /**
     * Selects the zone settings and account service for the lookups and names the device in error
     * messages.
     */
    private final DeviceAddress key;

    public Office365FieldUpdater(Optional<MetricServerConfiguration> metricConfig, DeviceAddress key)
    {
        this.metricConfig = metricConfig;
        this.key = key;

        this.mapper = Office365Doc.getJsonMapper();
    }

    /**
     * The first call builds the client from the configured server and port over http, and later
     * calls return the same instance.
     */
    private ReportClient getClient()
            throws IOException
    {
        if(client == null)
        {
            client = ReportClient.builder()
                    .addMasterMetric(metricConfig.get().getServer(), 
                            metricConfig.get().getPort(),
                            "http")
                    .setTimeout(600000) // 10 minutes
                    .build();
        }

        return client;
    }

    /**
     * Rejects null, empty, "-" and "anonymous" in any letter case, e.g. "Anonymous" fails and
     * "svc01" passes; client addresses go through the same check.
     */
    private boolean validateUser(String user)
    {
        return ((user != null) && (user.isEmpty() == false) && ("-".equals(user) == false)
                && ("anonymous".equalsIgnoreCase(user) == false));
    }

    /**
     * Runs one search pass and returns how many documents were written: 0 when the search had no
     * hits, or -1 when a timeout or other IOException escapes the search; run decides from this
     * value whether to search again.
     */
    private int updateRecords()
    {
        final String CURRENT_METHOD_NAME = "updateRecords";

        try
        {
            SearchRequest request = new SearchRequest(metricConfig.get().getIndex());
            MetricQueryBuilder builder = new MetricQueryBuilder().groupExists(false);
            // One pass handles at most 1000 hits; further passes from run pick up the rest.
            request.source(new SearchSourceBuilder()
                    .query(builder.build())
                    .size(1000));

            // Looked up once per pass and shared by every hit.
            ZoneId systemTimeZone = ServiceLocator.getZoneSettings(key).getZoneId();
            GaiDirectInterfaceWrapper userResolver = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(key));

            // Atomic because the lambdas cannot assign a captured local; it counts only hits whose
            // update call returned.
            AtomicInteger updated = new AtomicInteger(0);
            getClient().performSearch(request, (response) -> {
                SearchResponse incomingResponse = response;
                // No hits or a zero total ends the pass with 0, which also ends run's loop.
                if(incomingResponse.getHits() == null
                        || incomingResponse.getHits().getTotalHits() == null
                        || incomingResponse.getHits().getTotalHits().value <= 0)
                {
                    return;
                }

                Arrays.asList(incomingResponse.getHits().getHits())
                        .stream()
                        .forEachOrdered(hit -> {
                            try
                            {
                                Office365Doc doc =  mapper.readValue(hit.getSourceAsString(),
                                        Office365Doc.class);
                                System.out.println(String.format("Doc: %s", doc));
                                // Starts empty so that only datetime and group reach the update.
                                // The time keeps the same instant: an @timestamp of 12:00 UTC with
                                // an appliance zone of UTC+02:00 gives a datetime of 14:00 in that
                                // zone.
                                Office365Doc updatedDoc = new Office365Doc();
                                // Set the time!
                                updatedDoc.setDateTime(doc.getGmtDateTime()
                                        .withZoneSameInstant(systemTimeZone));
                                // Determine the user (we prefer the user if present! Otherwise! Client
                                // address if present!!)
                                String user = null;
                                // The name comes first; the client address is tried only when the
                                // name fails validateUser and a client object is present.
                                if(doc.getUser() != null)
                                {
                                    user = doc.getUser().getName();
                                }

                                if(validateUser(user) == false && doc.getClient() != null)
                                {
                                    user = doc.getClient().getIp();
                                    if(validateUser(user) == false)
                                    {
                                        // return leaves only this hit's lambda, so the pass moves
                                        // on to the next hit and this one is not counted.
                                        return;
                                    }
                                }

                                // Try to find the user info and correct the group!
                                GaiUser info = userResolver.findNode(user);
                                // An unknown user, or one whose parent uid is 0, goes to the admin
                                // group; otherwise the group is the name looked up for the parent
                                // uid.
                                if((info == null) || (info.getParentUid() == 0))
                                {
                                    updatedDoc.setGroup(GaiDirectory.getAdminName());
                                }
                                else
                                {
                                    updatedDoc.setGroup(userResolver.getNameByUid(info.getParentUid()));
                                }

                                // Update the document!
                                String json = mapper.writeValueAsString(updatedDoc);

                                if(AppLogger.getInstance().isDebugEnabled())
                                {
                                    AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                                            String.format("Updating doc: %s with %s", doc, updatedDoc));
                                }

                                // An IMMEDIATE refresh makes the written fields visible to search
                                // before the call returns, so the next pass's search sees them.
                                UpdateResponse updateResponse
                                        = client.performUpdate(new UpdateRequest(hit.getIndex(), hit.getId())
                                        .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                                        .doc(json, XContentType.JSON));

                                if(AppLogger.getInstance().isDebugEnabled())
                                {
                                    AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                                            String.format("Update office365 doc result: %s", updateResponse));
                                }

                                updated.incrementAndGet();
                            }
                            catch (IOException e)
                            {
                                // Parse, serialize and update errors for one hit are logged here;
                                // the hit is not counted and the pass continues.
                                if (AppLogger.getInstance().isErrorEnabled())
                                {
                                    AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                                            String.format("ERROR: While updating office365 fields for %s. %s", hit, e));
                                }
                            }
                        });
            });
            return updated.get();
        }
        catch (SocketTimeoutException e)
        {
            // A timeout ends the pass with -1; documents already updated in it stay written.
            if (AppLogger.getInstance().isErrorEnabled())
            {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                        String.format("ERROR: Timeout handeling office365 field updates for: %s. %s",
                                key.getSerialNumber(), e));
            }

            return -1;
        }
        catch (IOException e)
        {
            if (AppLogger.getInstance().isErrorEnabled())
            {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                        String.format("ERROR: Failed to handle office365 field updates for: %s. %s",
                                key.getSerialNumber(), e));
                AppLogger.getInstance().logException(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }

            return -1;
        }
    }

    @Override
    public void run()
    {
        final String CURRENT_METHOD_NAME = "run";

        // Without a configuration no pass runs, because getClient and updateRecords both need its
        // values.
        if(metricConfig.isPresent() == false)
        {
            if(AppLogger.getInstance().isErrorEnabled())
            {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                        String.format("WARNING: No metric configuration present!"));
            }

            return;
        }

        int updated = 0;
        // Repeats while a pass updated at least one document: 0 from an empty or fully skipped
        // pass and -1 from an error both stop the loop, and each pass logs its count and duration.
        do
        {
            Instant start = Instant.now();
            updated = updateRecords();

            if(AppLogger.getInstance().isInfoEnabled())
            {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                        String.format("%d Office365 records updated in %s",
                                updated, Duration.between(start, Instant.now())));
            }

        } while(updated > 0);
    }
}
