package unnamed;

import java.util.HashMap;
import java.util.Map;

import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

/**
 * This class manages all the possible queue location types.  A queue location is
 * basically where a queue will be executed.  Locally or remotely are the current
 * choices.  The location can be applied to a job queue.  It is
 * used to figure out how to execute a job in the queue.  It is used to help
 * threads determine which job to pull off the queue depending on which thread
 * is used to pull it.
 */
public class JobQueueLocation {

    /* Label for this class. */
    private static final String locationLabel = "jobQueueLocation";

    /* Contains the current locations for a particular job type. */
    private static Map<String, Integer> locationTypes = new HashMap<String, Integer>();


    /* Declaration of Types that are currently employment by the location functionality.*/
    public static final int TYPE_ANY = 0; /* Both Local and Remote Job Queue */
    /**
     * Local and remote threads take TYPE_LOCAL and TYPE_REMOTE as their queue type. TYPE_ANY marks
     * a job that either may take.
     */
    public static final int TYPE_LOCAL = 1; /* Local Job Queue */
    public static final int TYPE_REMOTE = 2; /* Remote Job Queue */


    /**
     * Sets up the locations of the jobs.  Pre-defines which jobs are
     * to be enqueued in which queue at this point in time.
     */
    public static void recordImportLocation(ProductVersion versionInfo) {

        String methodName = "set";

        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(locationLabel, methodName, "BEGIN...");
        }

        // Only remote products get an entry; otherwise Import Data falls back to local in
        // getLocationType. An entry stored earlier is never removed here.
        if (versionInfo.isRemoteProduct()) {
            locationTypes.put(JobDefaults.getImportDataJobType(), getRemoteType());
        }

       if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(locationLabel, methodName, "END");
        }
    }


    /**
     * Get the stored queue location type for a job type, or the local
     * type if none is stored.
     */
    public static int getLocationType(String jobType) {

        // Job types with no stored entry run locally.
        int returnLocationType = getLocalType();

        if (locationTypes.containsKey(jobType)) {
            Integer value = locationTypes.get(jobType);
            returnLocationType = value.intValue();
        }

        return returnLocationType;
    }


    /**
     * Set the queue location type for a job type and interrupt the
     * queue threads.
     */
    public static void setLocationType(String jobType, Integer locationType) {

        locationTypes.put(jobType, locationType);
        // The interrupt wakes threads waiting in pause, so they use the new location on their next
        // pass.
        jobQueue.getInstance().interruptThreads(true);
    }

    /* Declare what type any is. */
    public static final int getAnyType() {
        return TYPE_ANY;
    }


    /* Declare what type local is. */
    public static final int getLocalType() {
        return TYPE_LOCAL;
    }

    
    /*Declare what type remote is */
    public static final int getRemoteType() {
        return TYPE_REMOTE;
    }


    /* Is it applicable to return this job today? */
    public static final boolean isScheduleMatch(String jobType, Integer queueType) {

        String methodName = "isScheduleMatch";

        int locationType = getLocationType(jobType);

        if (logging.getInstance().pdebugReady()) {

            logging.getInstance().pdebug(locationLabel, methodName, "jobType(" + jobType + "), " +
                                                                    "locationType(" + locationType + "), " +
                                                                    "queueType(" + queueType + ")");
        }

        // Example: with Import Data mapped to 2, the remote thread (2) matches and the local
        // thread (1) does not. A job mapped to 0 matches both. queueType must not be null.
        return (locationType == TYPE_ANY) || (locationType == queueType.intValue());
    }
}
