/*
 * License-exceeded email event that carries the affected account, a date and the license count.
 */
package unnamed;

import java.util.Date;

import wc.utils.event.WCEvent;

public class NotificationEmailEvent extends PasswordEmailEvent implements WCEvent
{
	private final int licenseCount;
	public NotificationEmailEvent(DeviceAddress account, Date date, int licenseCount)
	{
		super(EmailType.LICENSE_EXCEEDED);
		setAccount(account);
		// The date is copied, so later changes to the caller's Date do not alter this event. A
		// null date throws NullPointerException here.
		setDate(new Date(date.getTime()));
		this.licenseCount = licenseCount;
	}
	
	public int getLicenseCount()
	{
		return licenseCount;
	}
}
