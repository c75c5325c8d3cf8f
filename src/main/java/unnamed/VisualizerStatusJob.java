/*
 * Background job that polls the visualizer service over HTTP until it answers, then runs an
 * optional callback. The target is the URI from JobQueueDataVisualizerLogonsJob when that URI
 * starts with http. Otherwise the target is a local address built from the server's SSL setting
 * and web port. Each attempt builds a fresh TLS client using the logons job's trust managers.
 */
package unnamed;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;

public class VisualizerStatusJob extends AbstractJob {

    private final String logTag = "JobQueueDataVisualizerStatusJob";

    private final Runnable onFinished;

    public VisualizerStatusJob(Runnable onFinished) {
        super("Visualizer Status", 1);
        setDescription("Checking visualizer service");
        this.onFinished = onFinished;
    }

    @Override
    public boolean performJob() {
        final String methodName = "performJob";

        String urlParameters;
        String watchdogUrl = JobQueueDataVisualizerLogonsJob.getUri();
        if (watchdogUrl != null && watchdogUrl.startsWith("http")) {
            urlParameters = String.format("%s", watchdogUrl);
        } else {
            urlParameters = String.format("%s://127.0.0.1:%d/visualizer", (CfsData.cfsConfig.isSslEnabled() ? "https" : "http"), CfsData.cfsConfig.getWebPort());
        }

        // The do-while checks tries++ < 10 after each failure, so attempts run with tries from 0
        // to 10. That gives at most 11 tries, with a 3 second sleep after each failed one.
        int tries = 0;
        do {
            try {
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(logTag, methodName, String.format("Checking %s", urlParameters));
                }

                HttpRequest request = HttpRequest.newBuilder().GET().uri(new URI(urlParameters)).build();

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, JobQueueDataVisualizerLogonsJob.trustManagers, new SecureRandom());

                // Redirects are not followed, so a redirect status is judged by its own code;
                // connecting times out after 30 seconds.
                HttpClient client = HttpClient
                        .newBuilder()
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .sslContext(sc)
                        .connectTimeout(Duration.ofSeconds(30))
                        .build();

                HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                int responseCode = resp.statusCode();

                // A response in the accepted range ends polling at once and skips the sleep; other
                // codes are logged and retried.
                if (responseCode > 200 && responseCode < 400) {
                    if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().debug(logTag, methodName, String.format("SUCCESS: service up at %s. %d", urlParameters, responseCode));
                    }
                    break;
                } else if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(logTag, methodName, String.format("ERROR: Service failed to start %s.-> %d", urlParameters, responseCode));
                }

            } catch (Throwable t) {
                // Any failure, including URI or TLS setup errors, is logged and counts as a failed
                // attempt rather than ending the job.
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(logTag, methodName, String.format("ERROR: Unable to connect to %s. %s", urlParameters, t));
                }
            }

            SystemUtils.sleepQuietly(1000 * 3);
        } while (tries++ < 10);

        // The job reports success and runs the callback whether or not any check succeeded.
        setResultStatus(true);
        setResultDescription("Successfully: " + getDescriptionWithDependencies());
        
        if (onFinished != null) {
            onFinished.run();
        }
        
        return true;
    }

}
