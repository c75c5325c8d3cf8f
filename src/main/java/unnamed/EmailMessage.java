package unnamed;

import java.util.List;

/**
 * One e-mail to send: sender, recipients, reply address, subject, text and attached files.
 */
public final class EmailMessage
{
	final String from;
	final List<String> to;
	final String replyTo;
	final String subject;
	final String body;
	/** Pairs of file path and the name the file is shown under. */
	final List<String[]> attachments;

	EmailMessage( String from, List<String> to, String replyTo, String subject, String body, List<String[]> attachments )
	{
		this.from = from;
		this.to = to;
		this.replyTo = replyTo;
		this.subject = subject;
		this.body = body;
		this.attachments = attachments;
	}

	public static EmailMessageBuilder builder()
	{
		return new EmailMessageBuilder();
	}
}
