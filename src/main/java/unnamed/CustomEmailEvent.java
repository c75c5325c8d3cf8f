/*
 * Email event whose type is chosen by the caller, with one optional ZonedTimeSpan that stays null
 * until setExtraData is called.
 */
package unnamed;

public class CustomEmailEvent extends PasswordEmailEvent
{
	private ZonedTimeSpan extraData;
	
	public CustomEmailEvent(EmailType type)
	{
		super(type);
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
