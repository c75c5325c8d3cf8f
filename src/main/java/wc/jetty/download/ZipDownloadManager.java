package wc.jetty.download;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import unnamed.ErrorReporter;

/**
 * Tracks pending downloads under random UUID ids. Each id works for one fetch, or until
 * REQUEST_PURGE_DELAY (60 s) has passed, whichever comes first. The timer is a daemon, so it never
 * keeps the JVM alive.
 */
public class ZipDownloadManager {
    /**
     * How long a DownloadRequest is allowed to live before
     * it is removed due to timeout.
     */
    private static final long REQUEST_PURGE_DELAY = 60_000L;

    private static final String CURRENT_CLASS_NAME = "ZipDownloadManager";

    /** Current pending download requests */
    private final Map<String, DownloadRequest> requests = Collections.synchronizedMap(new HashMap<>());

    /**
     * Used to schedule a removal of a DownloadRequest in the map
     * after a given Delay.
     */
    private final Timer purgeTimer = new Timer(true);

    /**
     * Add a download request to the manager. When the request is
     * added, it will prepare the request to be removed from the
     * pending requests after a given timeout has occurred
     * ({@link #REQUEST_PURGE_DELAY}).
     * <br>
     * Returns a generated request id.
     * @param request The request to add
     * @return String Request Id
     */
    public final String addRequest(final DownloadRequest request)
    {
        //Generate a requestId
        final String requestId = UUID.randomUUID().toString();

        //Add request to the manager
        requests.put(requestId, request);

        //Create a purgeTimer task to remove the request after time expires.
        purgeTimer.schedule(new TimerTask(){
            // This runs on the timer thread. remove returns null when the servlet has already
            // taken the request, so the timeout warning is logged only for requests that were
            // never fetched.
            @Override
            public void run()
            {
                //Remove the request
                final DownloadRequest removed = requests.remove(requestId);

                //Make sure the request was found before logging
                if (removed != null) {
                    //Report that the request has timed out
                    ErrorReporter.getInstance().logWarning(
                            removed.userGet(),
                            ErrorReporter.LogLevel2.NORMAL,
                            String.format("File download request %s timeout. %s",
                                    requestId, removed.toString()));
                }

            }
        }, REQUEST_PURGE_DELAY);

        //Log that the download request was added.
        ErrorReporter.getInstance().logInfo(
                request.userGet(),
                ErrorReporter.LogLevel2.NORMAL,
                String.format("Request ID (%s) -> %s", requestId, request.toString()));

        // The purge task stays scheduled after a fetch; when it fires it finds nothing and logs
        // nothing.
        return requestId;
    }

    /**
     * Returns the related download request based on its request id.
     * The download request is removed from it being tracked.
     * @param requestId The request id
     * @return DownloadRequest
     */
    public final DownloadRequest getRequest(final String requestId)
    {
        // Removing instead of reading makes each id single use: a second call with the same id
        // returns null.
        return requests.remove(requestId);
    }

    /**
     * A cancelled Timer cannot be restarted, so any addRequest after this throws
     * IllegalStateException from schedule.
     */
    public final void cancelTimer()
    {
        purgeTimer.cancel();
    }

}
