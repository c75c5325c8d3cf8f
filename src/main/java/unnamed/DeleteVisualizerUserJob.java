/*
 * Builds the POST job that asks the Visualizer server to remove a user, with a fixed path and
 * method; getPayload turns the user name into a JSON body holding only an email address. The
 * address is taken from the matching local account when one is found and valid, and otherwise the
 * raw user name is sent as the email.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;
import wc.browser.accounts.browserUserAccountData;

/**
 * Job for POST request to Visualizer server to delete a user.
 */
public class DeleteVisualizerUserJob extends JobQueueDataVisualizerLogonsJob {
    private static final String jobName = "JobQueueDataVisualizerLogonDelete";
    private final String userName;

    public DeleteVisualizerUserJob(String user) {
        super();
        userName = user;
        setDescription("Deleting user account " + user);
    }

    @Override
    public String getPayload() {
        // Starts as the user name, so the body is still built when the account lookup finds
        // nothing or the account is not valid.
        String emailAddress = userName;
        Optional<browserUserAccountData> optUserAcount = BrowserUserAccountManager.getInstance().findAccount(userName);
        if(optUserAcount.isEmpty()){
            if(AppLogger.getInstance().isWarnReady()) {
                AppLogger.getInstance().warn(jobName, "getBody", String.format("ERROR: User %s is not found.", userName));
            }
        }
        else {
            VisualizerUser visualizerUser = new VisualizerUser(optUserAcount.get());
            if(visualizerUser.isValid()) {
                emailAddress = visualizerUser.getEmail();
            }
        }

        // Only the email is copied onto a new VisualizerUser, so no other account data from the
        // lookup is put into the request body.
        VisualizerUser deletingUser = new VisualizerUser();
        deletingUser.setEmail(emailAddress);
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(deletingUser);
        } catch (JsonProcessingException e) {
            if(AppLogger.getInstance().isErrorReady()) {
                AppLogger.getInstance().error(jobName, "getBody", String.format("ERROR: Unable to convert %s to json. %s", deletingUser, e));
            }
        }
        return null;
    }

    @Override
    public String getPath() {
        return "/users/delete";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }
}
