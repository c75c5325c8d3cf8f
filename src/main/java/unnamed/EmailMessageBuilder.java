package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an EmailMessage. The setters go under two sets of names (setFrom or from, ...).
 */
public final class EmailMessageBuilder
{
	private String from;
	private List<String> to = new ArrayList<>();
	private String replyTo;
	private String subject = "";
	private String body = "";
	private final List<String[]> attachments = new ArrayList<>();

	public static EmailMessageBuilder builder()
	{
		return new EmailMessageBuilder();
	}

	public EmailMessageBuilder setFrom( String from )
	{
		this.from = from;
		return this;
	}

	public EmailMessageBuilder setTo( List<String> to )
	{
		this.to = new ArrayList<>( to );
		return this;
	}

	public EmailMessageBuilder setReplyTo( String replyTo )
	{
		this.replyTo = replyTo;
		return this;
	}

	public EmailMessageBuilder setSubject( String subject )
	{
		this.subject = subject;
		return this;
	}

	public EmailMessageBuilder setBody( String body )
	{
		this.body = body;
		return this;
	}

	/**
	 * @param path the file to attach
	 * @param name the name it is shown under
	 */
	public EmailMessageBuilder addAttachment( String path, String name )
	{
		this.attachments.add( new String[] { path, name } );
		return this;
	}

	public EmailMessageBuilder from( String from )
	{
		return setFrom( from );
	}

	public EmailMessageBuilder to( List<String> to )
	{
		return setTo( to );
	}

	public EmailMessageBuilder subject( String subject )
	{
		return setSubject( subject );
	}

	public EmailMessageBuilder body( String body )
	{
		return setBody( body );
	}

	public EmailMessageBuilder attach( String path, String name )
	{
		return addAttachment( path, name );
	}

	public EmailMessage build()
	{
		return new EmailMessage( this.from, this.to, this.replyTo, this.subject, this.body, new ArrayList<>( this.attachments ) );
	}
}
