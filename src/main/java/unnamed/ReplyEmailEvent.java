package unnamed;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import wc.proxy.throttle.throttlePolicy;
import wc.utils.event.WCEvent;

public class ReplyEmailEvent extends PasswordEmailEvent implements WCEvent
{
	private static final String EVENT_NAME = "BandwidthThrottlePolicyActivatedEvent";
		
	private final double activatedKbs;
	private final throttlePolicy policy;
	private final String clientName;
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
	/**
	 * "#.##" keeps up to two decimals, so 1234.567 gives "1234.57" and 12.0 gives "12". The time
	 * format uses a 12-hour clock with an AM/PM marker.
	 */
	private static final DecimalFormat KBS_FORMAT = new DecimalFormat("#.##");
	
	/**
	 * Event containing the details for a bandwidth throttle policy
	 * 
	 * @param policy The policy that was activated
	 * @param activatedKbs The measured Kbps that triggered the policy activation
	 * @param clientName The client that the policy was activated for
	 */
	public ReplyEmailEvent(throttlePolicy policy, double activatedKbs, String clientName)
	{
		super(EmailType.BANDWIDTH_THROTTLE_POLICY_ACTIVATED);
		this.policy = policy;
		this.activatedKbs = activatedKbs;
		this.clientName = clientName;
		
		// The activation date and time therefore reflect when the event was built, unless setDate
		// is called later.
		setDate(new Date()); //always set it to now
	}
	
	public double getActivatedKbs()
	{
		return activatedKbs;
	}
	
	public String getClientName()
	{
		return clientName;
	}
	
	public throttlePolicy getPolicy()
	{
		return policy;
	}
	
	/**
	 * Writes into the live parameters map and returns it, so repeated calls overwrite the same
	 * keys. company_name comes from getContent, so setContent must be called first, otherwise null
	 * is stored.
	 */
	public Map<String, String> buildParameters()
	{			
		getParameters().put("policy_name", this.policy.getName());
		getParameters().put("policy_threshold", Integer.toString(this.policy.getThreshold()));
		getParameters().put("policy_numberofcaps", Integer.toString(this.policy.getNumberOfCaps()));
		getParameters().put("activated_date", DATE_FORMAT.format(getDate()));
		getParameters().put("activated_time", TIME_FORMAT.format(getDate()));
		getParameters().put("activated_kbs", KBS_FORMAT.format(this.activatedKbs));
		getParameters().put("company_name", this.getContent());

		return getParameters();
	}
}
