/*
 * Builds the request body for a PUT to "/users/update" that sends one browser account, found by
 * the username given at construction, as a VisualizerUser serialized to JSON. If the account no
 * longer exists or its VisualizerUser is not valid, it queues a DeleteVisualizerUserJob instead
 * and returns null, so no update body is produced.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;
import wc.browser.accounts.browserUserAccountData;
import wc.utils.jobqueue.jobQueue;

public class LogonUpdateJob extends JobQueueDataVisualizerLogonsJob
{
  private static final String LOG_TAG = "JobQueueDataVisualizerLogonUpdate";

  private final String username;

  public LogonUpdateJob(final String username)
  {
    this.username = username;
    this.setDescription("Updating user account " + username);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPayload()
  {
    // The account is looked up each time the payload is built, not when the job is created, so the
    // result reflects the account list at that moment.
    final Optional<browserUserAccountData> userOptional =
        BrowserUserAccountManager.getInstance().findAccount(this.username);
    if (userOptional.isEmpty())
    {
      if (AppLogger.getLogger().isDebugEnabled())
      {
        AppLogger.getLogger().debug(LOG_TAG, "getBody",
            String.format("ERROR: User %s is not found. Clean up Visualizer just in case", this.username));
      }
      // A missing account is cleaned up by the username passed to the constructor, since there is
      // no account object to ask.
      jobQueue.getInstance().enqueue(new DeleteVisualizerUserJob(this.username), JOBQUEUE_CATEGORY);
      return null;
    }
    final var visuaizerUser = new VisualizerUser(userOptional.get());
    if (!visuaizerUser.isValid())
    {
      if (AppLogger.getLogger().isDebugEnabled())
      {
        AppLogger.getLogger().debug(LOG_TAG, "getBody",
            String.format("ERROR: User %s is not valid, delete if present", visuaizerUser));
      }
      // Here the stored account's own username is used for the delete job.
      jobQueue.getInstance().enqueue(new DeleteVisualizerUserJob(userOptional.get().usernameGet()), JOBQUEUE_CATEGORY);
      return null;
    }
    try
    {
      // Serialization failures are logged and fall through to the final null return, the same
      // outcome as the two delete branches.
      final var objectMapper = new ObjectMapper();
      return objectMapper.writeValueAsString(visuaizerUser);
    }
    catch (JsonProcessingException e)
    {
      if (AppLogger.getLogger().isErrorEnabled())
      {
        AppLogger.getLogger().error(LOG_TAG, "getBody",
            String.format("ERROR: Unable to convert %s to json. %s", visuaizerUser, e));
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath()
  {
    return "/users/update";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HttpMethod getMethod()
  {
    return HttpMethod.PUT;
  }
}
