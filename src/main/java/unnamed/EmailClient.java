package unnamed;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends e-mails through the SMTP server of the settings.
 */
public class EmailClient
{
	private final MailServerSettings settings;

	public EmailClient( MailServerSettings settings )
	{
		this.settings = settings;
	}

	public void send( EmailMessage email ) throws EmailException.MailException
	{
		final Properties props = new Properties();
		props.put( "mail.smtp.host", this.settings.getServer() );
		props.put( "mail.smtp.port", String.valueOf( this.settings.getPort() ) );
		props.put( "mail.smtp.connectiontimeout", "30000" );
		props.put( "mail.smtp.timeout", "30000" );
		if ( this.settings.isSecure() )
		{
			props.put( "mail.smtp.starttls.enable", "true" );
			props.put( "mail.smtp.starttls.required", "true" );
		}
		Authenticator auth = null;
		final String login = this.settings.getLogin();
		if ( login != null && !login.isEmpty() )
		{
			props.put( "mail.smtp.auth", "true" );
			auth = new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication( login, EmailClient.this.settings.getPassword() );
				}
			};
		}
		try
		{
			final MimeMessage message = new MimeMessage( Session.getInstance( props, auth ) );
			message.setFrom( new InternetAddress( email.from ) );
			message.setRecipients( jakarta.mail.Message.RecipientType.TO, InternetAddress.parse( String.join( ",", email.to ) ) );
			if ( email.replyTo != null )
				message.setReplyTo( InternetAddress.parse( email.replyTo ) );
			message.setSubject( email.subject, "UTF-8" );
			message.setSentDate( new Date() );
			if ( email.attachments.isEmpty() )
				message.setText( email.body, "UTF-8" );
			else
			{
				final MimeMultipart parts = new MimeMultipart();
				final MimeBodyPart text = new MimeBodyPart();
				text.setText( email.body, "UTF-8" );
				parts.addBodyPart( text );
				for ( String[] attachment : email.attachments )
				{
					final MimeBodyPart file = new MimeBodyPart();
					file.attachFile( new File( attachment[0] ) );
					file.setFileName( new File( attachment[1] ).getName() );
					parts.addBodyPart( file );
				}
				message.setContent( parts );
			}
			Transport.send( message );
		}
		catch ( MessagingException | java.io.IOException | RuntimeException e )
		{
			throw new EmailException.MailException( "Unable to send e-mail to " + email.to + " through " + this.settings.getServer() + ":" + this.settings.getPort() + ". " + e, e );
		}
	}
}
