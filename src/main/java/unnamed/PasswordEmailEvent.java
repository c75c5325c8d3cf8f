/*
 * Base email event for every subclass here. It holds the type, subject, content, priority,
 * account, date and a string map of template parameters. The constructor seeds "product_name", and
 * subclasses and callers then add entries through the map returned by getParameters or through
 * addParameters and setParameters. Three setters store other values in the subject, content and
 * priority fields, so those getters return whatever was last written by either setter.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import wc.cf.server.cfsCfgMaster;
import wc.utils.event.WCEvent;

public class PasswordEmailEvent implements WCEvent
{
	private String subject;
	private String content;
	private Integer priority;
	private DeviceAddress account;
	private Date date;
	private EmailType typeValue;
	/**
	 * getParameters hands out this same map, not a copy, so a caller's put changes the event
	 * directly. A later put on an existing key, including "product_name", overwrites the old
	 * value.
	 */
	private Map<String, String> parameters = new HashMap<>();
	
	public PasswordEmailEvent(EmailType typeValue)
	{
		this.typeValue = typeValue;
		// Product info is read when the event is built, so every event, subclasses included,
		// starts with "product_name" already set.
		parameters.put("product_name", cfsCfgMaster.productInfo.getProductName());
	}
	
	public String getSubject()
	{
		return subject;
	}

	public String getContent()
	{
		return content;
	}

	public Integer getPriority()
	{
		return priority;
	}

	public EmailType getType()
	{
		return typeValue;
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setPriority(Integer priority)
	{
		this.priority = priority;

	}

	public void setType(EmailType typeValue)
	{
		this.typeValue = typeValue;
	}

	public DeviceAddress getAccount()
	{
		return account;
	}

	public void setAccount(DeviceAddress account)
	{
		this.account = account;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public final Map<String, String> getParameters()
	{
		return parameters;
	}
	
	public void addParameters(Map<String, String> map)
	{
		// Entries from the map override any existing values with the same keys, and a null map
		// throws NullPointerException.
		parameters.putAll(map);
	}

	/** The recipient's address, kept as the subject. */
	public void setFromAddress(String address)
	{
		setSubject(address);
	}

	/** The company name, kept as the content. */
	public void setCompanyName(String companyName)
	{
		setContent(companyName);
	}

	/** The licence port, kept as the priority. */
	public void setPort(int port)
	{
		setPriority(port);
	}

	public void setParameters(Map<String, Object> map)
	{
		// Each value is stored as String.valueOf(v), so Integer 5 becomes "5" and a null value
		// becomes the text "null". Existing entries under other keys are kept.
		map.forEach((k, v) -> parameters.put(k, String.valueOf(v)));
	}
}
