package unnamed;

/**
 * A notification that carries a time span with it, such as the window of planned maintenance.
 */
public class ExtraDataEvent extends NotificationEvent
{
	private ZonedTimeSpan extraData;

	public ExtraDataEvent(EmailType type)
	{
		super(type);
	}

	/** The recipient travels in the subject field, as for every e-mail event. */
	public void setRecipient(String recipient)
	{
		setSubject(recipient);
	}

	public ZonedTimeSpan getExtraData()
	{
		return extraData;
	}

	public void setExtraData(ZonedTimeSpan extraData)
	{
		this.extraData = extraData;
	}
}
