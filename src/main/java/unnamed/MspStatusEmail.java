/*
 * MSP daily-status email event that carries one status count, fixed at construction.
 */
package unnamed;

public class MspStatusEmail extends PasswordEmailEvent
{
	private int statusCount;
	
	public MspStatusEmail(int statusCount)
	{
		super(EmailType.MSP_DAILY_STATUS);
		
		this.statusCount = statusCount;
	}
	
	public int getStatusCount()
	{
		return statusCount;
	}
}
