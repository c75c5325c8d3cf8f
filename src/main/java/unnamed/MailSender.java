package unnamed;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import wc.cf.server.cfsCfgMaster;

/**
 * Sends the administrator's plain text e-mail over SMTP with the mail server, port (25 when none is
 * set), sender (the administrator's address when none is set) and login of the product's settings.
 */
public class MailSender {

	/** The mail server and administrator address that a new installation starts with. */
	public static final String mailServer = "mail.yourcompany.com";
	public static final String mailAddress = "administrator@yourcompany.com";

	private static final int SMTP_PORT = 25;

	private MailSender() {
	}

	public static void sendMail(String to, String subject, String body) throws EmailException.MailException {
		sendMail(to, subject, body, null);
	}

	/**
	 * @param to comma or semicolon separated recipients
	 * @param attachment path of a file to attach, or null or empty for none
	 */
	public static void sendMail(String to, String subject, String body, String attachment) throws EmailException.MailException {
		cfsCfgMaster cfg = CfsData.cfsConfig;
		int port = cfg.emailServerPortGet();
		send(cfg.emailServerGet(), String.valueOf(port > 0 ? port : SMTP_PORT), cfg.getEmailFromRecipient(),
				cfg.emailUsernameGet(), cfg.emailPasswordGet(), to, subject, body, attachment);
	}

	public static void send(String host, String port, String from, String user, String password, String to,
			String subject, String body, String attachment) throws EmailException.MailException {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		Authenticator auth = null;
		if (user != null && !user.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props, auth));
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			if (attachment == null || attachment.isEmpty()) {
				message.setText(body, "UTF-8");
			} else {
				MimeBodyPart text = new MimeBodyPart();
				text.setText(body, "UTF-8");
				MimeBodyPart file = new MimeBodyPart();
				file.attachFile(new File(attachment));
				message.setContent(new MimeMultipart(text, file));
			}
			Transport.send(message);
		} catch (MessagingException | java.io.IOException | RuntimeException e) {
			throw new EmailException.MailException("Unable to send e-mail to " + to + " through " + host + ":" + port + ". " + e, e);
		}
	}
}
