package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;

/**
 * This job sends the valid user accounts to the visualizer as JSON.
 */
public class SyncUserAccountsJob extends JobQueueDataVisualizerLogonsJob
{
	private final String loggerTag = "JobQueueDataVisualizerLogonSync";

	public SyncUserAccountsJob()
	{
		setDescription("Sync-ing user accounts");
	}

	@Override
	public String getPayload()
	{
		// Make list of VisualizerUser objects and make sure they are valid, then get a list of them.
		List<VisualizerUser> userAccounts = BrowserUserAccountManager.getInstance().getAccounts().stream()
				.map(account -> new VisualizerUser(account))
				.filter(VisualizerUser::isValid)
				.collect(Collectors.toList());
		// If serialization fails, the error is logged and null is returned as the payload.
		String body = null;
		ObjectMapper mapper = new ObjectMapper();

		try
		{
			// Only accounts that pass isValid are included. An empty list serializes to "[]", not
			// null.
			body = mapper.writeValueAsString(userAccounts);
		}
		catch (JsonProcessingException e)
		{
			if ((AppLogger.getInstance()).isErrorEnabled())
			{
				(AppLogger.getInstance()).error(loggerTag, "getBody", String.format("ERROR: Unable to convert %s to json. %s", userAccounts, e));
			}
		}

		return body;
	}
	
	@Override
	public String getPath()
	{
		// The accounts are POSTed to this path.
		return "/users/sync";
	}
	
	@Override
	public HttpMethod getMethod()
	{
		return HttpMethod.POST;
	}
	
}
