package unnamed;

import java.util.Date;

/**
 * An e-mail rendered from the template of its type: as every password e-mail event, its subject
 * is the recipient's address, its content the company name and its priority the licence port.
 * It also carries a message (a temporary password or token) and a title for the template.
 */
public class TemplateEmailEvent extends PasswordEmailEvent
{
	private String message;

	public TemplateEmailEvent(EmailType type)
	{
		super(type);
	}

	/** The recipient's address. */
	public void setFromAddress(String address)
	{
		setSubject(address);
	}

	public void setCompanyName(String companyName)
	{
		setContent(companyName);
	}

	public void setPort(int port)
	{
		setPriority(port);
	}

	public void setDate2(Date date)
	{
		setDate(date);
	}

	/** The title goes to the template as its "title" parameter. */
	public void setTitle(String title)
	{
		getParameters().put("title", title);
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
