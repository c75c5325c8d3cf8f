/*
 * Internal-site email event that holds a host name, IP address, location and contact email, each
 * set separately after construction.
 */
package unnamed;

public class InternalSiteEvent extends PasswordEmailEvent
{
	/**
	 * All four fields start null, and nothing in this class checks that any of them was set.
	 */
	private String hostname;
	private String ipAddress;
	private String location;
	private String contactEmail;
	
	public InternalSiteEvent()
	{
		super(EmailType.INTERNAL_SITE);
	}
	
	public String getHostname()
	{
		return hostname;
	}
	
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public void setLocation(String location)
	{
		this.location = location;
	}
	
	public String getContactEmail()
	{
		return contactEmail;
	}
	
	public void setContactEmail(String contactEmail)
	{
		this.contactEmail = contactEmail;
	}
}
