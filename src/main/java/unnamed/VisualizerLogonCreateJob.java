/*
 * Builds a request that registers a user with Visualizer: a POST to /users/register whose body is
 * the account serialized to JSON with Jackson. getPayload looks the account up by name. If the
 * account is missing, it queues a DeleteVisualizerUserJob and returns null. getPayload also
 * returns null when the built VisualizerUser is invalid or can't be serialized.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;
import wc.browser.accounts.browserUserAccountData;
import wc.utils.jobqueue.jobQueue;

public class VisualizerLogonCreateJob extends JobQueueDataVisualizerLogonsJob {
    private static final String jobTypeName = "JobQueueDataVisualizerLogonCreate";

    private final String userName;

    public VisualizerLogonCreateJob(String userName) {
        this.userName = userName;

        setDescription("Creating user account "+userName);
    }

    @Override
    public String getPayload() {
        final String methodName = "getBody";

        Optional<browserUserAccountData> user = BrowserUserAccountManager.getInstance().findAccount(userName);

        if(user.isEmpty()){
            if(AppLogger.getInstance().isWarnEnabled()) {
                AppLogger.getInstance().warn(jobTypeName, methodName, String.format("ERROR: User %s is not found. Clean up Visualizer", userName));
            }

            // A name with no local account gets a delete job in JOBQUEUE_CATEGORY instead of a
            // request body.
            jobQueue.getInstance().enqueue(new DeleteVisualizerUserJob(userName), JOBQUEUE_CATEGORY);

            return null;
        }

        JobQueueDataVisualizerLogonsJob.VisualizerUser visualizerUser = new JobQueueDataVisualizerLogonsJob.VisualizerUser(user.get());

        // An invalid user is only logged; no delete job is queued here.
        if(!visualizerUser.isValid()){
            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(jobTypeName, methodName, String.format("ERROR: User %s is not valid", visualizerUser));
            }

            return null;
        }


        ObjectMapper om = new ObjectMapper();

        String json = null;

        try {
            // A serialization failure is logged and leaves json null, so null is returned.
            json = om.writeValueAsString(visualizerUser);
        } catch (JsonProcessingException e) {
            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(jobTypeName, methodName, String.format("ERROR: Unable to convert %s to json. %s", visualizerUser, e));
            }
        }

        return json;
    }

    @Override
    public String getPath() {
        return "/users/register";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }
}
