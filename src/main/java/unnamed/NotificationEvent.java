/*
 * Email event with a free-text summary and details, typed either by an import outcome or by an
 * explicit EmailType.
 */
package unnamed;

public class NotificationEvent extends PasswordEmailEvent
{
	/**
	 * Both fields start as empty strings, not null. They are public, so callers can also change
	 * them without the setters.
	 */
	public String summary = "";
	public String details = "";
	
	public NotificationEvent(boolean success)
	{
		// true selects IMPORT_SUCCESS and false selects IMPORT_FAILURE.
		super(success ? EmailType.IMPORT_SUCCESS : EmailType.IMPORT_FAILURE);
	}

	public NotificationEvent(EmailType type)
	{
		super(type);
	}
	
	public void setSummary(String s)
	{
		summary = s;
	}
	
	public String getSummary()
	{
		return summary;
	}
	
	public void setDetails(String s)
	{
		details = s;
	}
	
	public String getDetails()
	{
		return details;
	}
}
