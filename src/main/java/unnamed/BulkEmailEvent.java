/*
 * Carries a license-expiring email event with the expiry date and days left, and renders the date
 * as full month name, two-digit day and four-digit year, for example "March 05, 2031".
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BulkEmailEvent extends PasswordEmailEvent
{
	private static final String DATE_FORMAT_PATTERN = "MMMM dd, yyyy";
	private final Date expiryDate;
	private final int daysRemaining;
	/**
	 * Each event builds its own formatter in the constructor, so no SimpleDateFormat instance is
	 * shared between events.
	 */
	private SimpleDateFormat dateFormat;
	
	public BulkEmailEvent(Date expiryDate, int daysRemaining)
	{
		super(EmailType.LICENSE_EXPIRING);
		this.dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
		this.expiryDate = expiryDate;
		this.daysRemaining = daysRemaining;
	}
	
	public Date getExpiryDate()
	{
		return expiryDate;
	}
	
	public String getFormattedExpiryDate()
	{
		return dateFormat.format(expiryDate);
	}
	
	public int getDaysRemaining()
	{
		return daysRemaining;
	}
}
