/*
 * Sends the non-cloud installation's emails through one EmailClient built from the injected
 * EmailConfig. sendEmailFromEvent first tests the event's runtime class, then its EmailType, and
 * passes it to a sender for that kind. Each sender renders a template file with a parameter map
 * through EmailTemplateLoader, often records an entry in the proxy registry, and then hands the
 * result to sendMessage. An event's subject field holds its recipient list, so several senders
 * overwrite it with the administrator address before sending. The private senders catch mail and
 * template IOExceptions, log them and return false; sendEmail instead throws MailException to its
 * caller.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import wc.cf.server.cfsCfgMaster;
import wc.utils.di.Injection;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;
import unnamed.ReportJobResults.ResultValue;

public class NonCloudEmailSender {
	private static final String logSource = "NonCloudEmailSender";

	/**
	 * The settings supply both the fixed sender address and modifyToRecipient, which every
	 * outgoing recipient passes through.
	 */
	private final EmailConfig settings;
	private final EmailClient mailer;

	@Injection
	public NonCloudEmailSender(EmailConfig settings) {
		this.settings = settings;
		// One client is created at construction and shared by all sends of this instance.
		this.mailer = new EmailClient(settings.toConnectionSettings());
	}

	/**
	 * recipients is one string separated by ';' or ','. The sender is always the configured from
	 * address, and from, when present, only becomes Reply-To. For example, "a@x; b@x,a@x" is
	 * trimmed to a@x, b@x, a@x, and distinct leaves a@x and b@x. Because distinct runs after the
	 * redirect, two addresses rewritten to the same target are sent once.
	 */
	public void sendEmail(String recipients, String subject, String text, Optional<String> from) throws EmailException.MailException {
		EmailMessageBuilder message = EmailMessage.builder()
				.setFrom(settings.getFromRecipient())
				.setTo(
						splitRecipients(recipients).stream()
								// Remove whitespace
								.map(String::trim)
								// Redirect emails per configuration
								.map(settings::modifyToRecipient)
								// Cull any duplicate recipients
								.distinct()
								.collect(Collectors.toList()))
				.setSubject(subject)
				.setBody(text);
		from.ifPresent(message::setReplyTo);

		mailer.send(message.build());
	}

	public boolean sendEmailFromEvent(PasswordEmailEvent emailEvent) {
		// The instanceof tests run top to bottom, so an event that is an instance of several
		// tested classes takes the first matching branch. Inside a class branch, a type missing
		// from its switch skips the later branches and drops to the error log at the end.
		if (emailEvent instanceof ReportDetailsEvent) {
			ReportDetailsEvent templateEmailEvent = (ReportDetailsEvent) emailEvent;
			switch (emailEvent.getType()) {
				case AD_ACCOUNT_ERROR:
					return sendAdAccountErrorEmail(templateEmailEvent);
				case FORGOT_PASSWORD:
				case FORGOT_PASSWORD_CUSTOMER_SUPPORTED:
					return sendForgotPasswordEmail(templateEmailEvent);
				case NEW_NONCLOUD_LOGON_ACCOUNT:
				case NEW_NONCLOUD_AD_LOGON_ACCOUNT:
					return sendNewLogonAccountEmail(templateEmailEvent);
			}
		} else if (emailEvent instanceof InteractiveReportEvent) {
			switch (emailEvent.getType()) {
				case REPORT_INTERACTIVE_CUSTOMER_COMPLETED:
					return sendReportCompletedEmail((InteractiveReportEvent) emailEvent);
				case REPORT_CUSTOMER_COMPLETED:
					return sendReportWithAttachments((InteractiveReportEvent) emailEvent);
			}
		} else if (emailEvent instanceof ReportEvent) {
			// Every ReportEvent gets an email: the three listed types go to the
			// admin-and-customers sender, and any other type goes to the single-recipient error
			// sender.
			switch (emailEvent.getType()) {
				case REPORT_ADMIN_SERVER_ERROR:
				case REPORT_ADMIN_INVALID_KEY:
				case REPORT_ADMIN_EXCEPTION:
					return sendReportAdminEmail((ReportEvent) emailEvent);
				default:
					return sendReportAdminErrorEmail((ReportEvent) emailEvent);
			}
		} else if (emailEvent instanceof ReplyEmailEvent) {
			return sendBandwidthThrottleEmail((ReplyEmailEvent) emailEvent);
		} else if (emailEvent instanceof TemplatedEvent) {
			return sendListConversionReportEmail((TemplatedEvent) emailEvent);
		} else if (emailEvent instanceof MetricDataDeleteExceptionEvent) {
			return sendMetricDataDeleteExceptionEmail((MetricDataDeleteExceptionEvent) emailEvent);
		} else if (emailEvent instanceof DiskUsageEvent) {
			return sendDataDiskUsageAlertEmail((DiskUsageEvent) emailEvent);
		} else if (emailEvent instanceof LicenseExpiringEvent2) {
			sendLicenseExpiringEmail((LicenseExpiringEvent2) emailEvent);
		} else if (emailEvent instanceof SyslogInactivityEvent) {
			sendSyslogInactivityEmail((SyslogInactivityEvent) emailEvent);
		} else if (emailEvent instanceof DataIntegrityAlertEvent) {
			sendMetricDataIntegrityEmail((DataIntegrityAlertEvent) emailEvent);
		} else if (emailEvent instanceof TwoFormAuthenticationPromptEvent) {
			return sendCustomEmail((TwoFormAuthenticationPromptEvent) emailEvent);
		} else {
			// Only plain events of the three listed type groups are handled here; any other type
			// falls through to the log below.
			switch (emailEvent.getType()) {
				case PASSWORD_CHANGED:
				case PASSWORD_CHANGED_CUSTOMER_SUPPORTED:
					return sendPasswordChangedEmail(emailEvent);
				case INTERFACE_ERROR:
					return sendInterfaceErrorEmail(emailEvent);
				case WEB_ACCESS_SETUP:
					// Assumes every WEB_ACCESS_SETUP event is a ServerConnectEvent; any other class
					// throws ClassCastException.
					return sendWebAccessSetupEmail((ServerConnectEvent) emailEvent);
			}
		}

		// This is reached when no branch returned. It logs the subject and type and reports
		// failure.
		if (logging.getInstance().perrReady()) {
			logging.getInstance().perr(logSource, "sendEmailFromEvent",
									   "Unable to send registration email " + emailEvent.getSubject() + ": " + emailEvent.getType());
		}
		return false;
	}

	/**
	 * Recipients are taken from the event's subject, so callers that redirect a message must set
	 * the subject before calling this.
	 */
	private void sendMessage(PasswordEmailEvent emailEvent, EmailTemplateLoader.RenderedEmail email) throws EmailException.MailException {
		mailer.send(EmailMessage.builder()
				.setFrom(settings.getFromRecipient())
				.setTo(
						splitRecipients(emailEvent.getSubject()).stream()
								// Remove whitespace
								.map(String::trim)
								// Redirect emails per configuration
								.map(settings::modifyToRecipient)
								// Cull any duplicate recipients
								.distinct()
								.collect(Collectors.toList()))
				.setSubject(email.subject)
				.setBody(email.body)
				.build());
	}

	private boolean sendNewLogonAccountEmail(ReportDetailsEvent emailEvent) {
		// The URL, username (the event subject), account name and temporary password (the event
		// message) are added to the event's own parameters. The template is then rendered from
		// that combined map.
		Map<String, String> data = new HashMap<>();
		data.put("url", CfsData.cfsConfig.getInterfaceUrl());
		data.put("username", emailEvent.getSubject());
		data.put("accountname", emailEvent.getParameters().get("accountname"));
		data.put("tmp_password", emailEvent.getMessage());
		emailEvent.addParameters(data);

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			// The registry entry is recorded before sending, so a failed send still leaves an
			// entry. The rendered subject line serves as the action.
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendNewLogonAccountEmail", "Unable to send new logon account email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendForgotPasswordEmail(ReportDetailsEvent emailEvent) {
		Map<String, String> data = new HashMap<>();
		data.put("url", CfsData.cfsConfig.getInterfaceUrl());
		data.put("tmp_password", emailEvent.getMessage());
		// Only the URL and the temporary password are added; the recipient comes from the event
		// subject.
		emailEvent.addParameters(data);

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendForgotPasswordEmail", "Unable to send forgot password email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendPasswordChangedEmail(PasswordEmailEvent emailEvent) {
		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendPasswordChangedEmail", "Unable to send registration email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	/**
	 * Like the password-changed sender, this renders from the event's parameters, records the
	 * registry entry and sends to the subject address.
	 */
	private boolean sendCustomEmail(TwoFormAuthenticationPromptEvent emailEvent) {
		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendPasswordChangedEmail", "Unable to send registration email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendAdAccountErrorEmail(ReportDetailsEvent emailEvent) {
		Map<String, String> data = new HashMap<>();
		try {
			// The template is rendered with an empty map, so it receives no values from the event.
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), data);
			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendAdAccountErrorEmail", "Unable to send ad password email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendBandwidthThrottleEmail(ReplyEmailEvent emailEvent) {
		Map<String, String> data = new HashMap<>();
		// The event's parameters are copied into a new map before rendering.
		data.putAll(emailEvent.buildParameters());

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), data);
			// The administrator address replaces the event's subject after rendering, so the event
			// no longer holds its original subject.
			emailEvent.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());
			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendBandwidthThrottleActivatedEmail", "Unable to send bandwidth throttle policy activated email: " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendInterfaceErrorEmail(PasswordEmailEvent emailEvent) {
		Map<String, String> data = new HashMap<>();
		// The template gets only the product version and the error trace; the event's other
		// parameters are not passed on.
		data.put("product_version", cfsCfgMaster.productInfo.getVersion());
		data.put("error_trace", emailEvent.getParameters().get("error_trace"));

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), data);
			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendInterfaceErrorEmail", "Unable to send interface error email: " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendReportCompletedEmail(InteractiveReportEvent emailEvent) {
		int attachmentCount = 1;

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendReportCompletedEmail", "Unable to send report completeted email: " + e.getMessage());
			}
		}

		return false;
	}

	/**
	 * A single report file is attached as it is. Several files are zipped first, and an empty
	 * state set returns false without sending.
	 */
	private boolean sendReportWithAttachments(InteractiveReportEvent emailEvent) {
		boolean success = true;

		// Zip it up
		Set<ResultValue> values = emailEvent.getStates();
		String reportPath;
		String reportName;

		if (values.isEmpty()) {
			// TODO: >>> Can this ever happen?
			return false;
		} else if (values.size() == 1) {
			// Attach original file if only one
			ResultValue value = values.iterator().next();
			reportPath = value.getValue();
			reportName = value.getLabel();
		} else {
			// Create the zip file if multiple
			String directory = "";
			List<ResultValue> files = new ArrayList<>();

			for (ResultValue value : values) {
				// directory ends up as the parent of the last file visited, and the zip is written
				// there as report_id.zip. For example, /r/a.pdf and /r/b.pdf with report_id 42
				// give /r/42.zip.
				directory = new File(value.getValue()).getParent();
				files.add(value);
			}

			reportPath = utilProductPaths.createPath(directory, emailEvent.getParameters().get("report_id") + ".zip");
			// The attachment name is the full zip path, not just the file name.
			reportName = reportPath;
			File zipFile = new File(reportPath);
			// If the zip cannot be created, the method returns false before any template is
			// rendered.
			if (!ZipFileUtil.createZipFromEntries(zipFile, files, new File(directory), false, true)) {
				loggingEvent.systemError("ERROR: unable to create zip for reports (" + zipFile + " )");
				return false;
			}
		}

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());

			// This builds the message inline instead of calling sendMessage, because it must add
			// the attachment. Recipient handling is the same: split, trim, redirect and distinct.
			mailer.send(EmailMessage.builder()
					.setFrom(settings.getFromRecipient())
					.setTo(
							splitRecipients(emailEvent.getSubject()).stream()
									// Remove whitespace
									.map(String::trim)
									// Redirect emails per configuration
									.map(settings::modifyToRecipient)
									// Cull any duplicate recipients
									.distinct()
									.collect(Collectors.toList()))
					.setSubject(email.subject)
					.setBody(email.body)
					.addAttachment(reportPath, reportName)
					.build());
		} catch (EmailException.MailException | IOException e) {
			success = false;
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendReportCompletedEmail", "Unable to send report completeted email: " + e.getMessage());
			}
		}

		return success;
	}

	/**
	 * The admin template goes first to the configured administrator address. Then the
	 * REPORT_CUSTOMER_FAILED template, rendered from the same parameters, goes to each original
	 * recipient except the administrator.
	 */
	private boolean sendReportAdminEmail(ReportEvent emailEvent) {
		boolean success = true;

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());

			// The original subject is kept before it is overwritten, because it holds the customer
			// recipients needed for the loop below.
			String to = emailEvent.getSubject();
			emailEvent.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());
			sendMessage(emailEvent, email);

			// Send to customers
			EmailTemplateLoader.RenderedEmail custEmail = renderTemplate(EmailType.REPORT_CUSTOMER_FAILED.getTemplateFile(), emailEvent.getParameters());
			// Each customer gets a separate message because the subject is reset per recipient. A
			// failure partway through stops the loop and returns false, but messages already sent
			// stay sent.
			for (String recipient : splitRecipients(to)) {
				if (!recipient.equalsIgnoreCase(CfsData.cfsConfig.emailAddressAdministratorToGet())) {
					emailEvent.setSubject(recipient);
					sendMessage(emailEvent, custEmail);
				}
			}
		} catch (EmailException.MailException | IOException e) {
			success = false;
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendReportadminEmail", "Unable to send error email to admin for report: " + e.getMessage());
			}
		}

		return success;
	}

	private boolean sendReportAdminErrorEmail(ReportEvent emailEvent) {
		boolean success = true;

		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			// Sent to the event's own subject, not to the administrator address.
			sendMessage(emailEvent, email);
		} catch (EmailException.MailException | IOException e) {
			success = false;
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendReportadminEmail", "Unable to send error email to admin for report: " + e.getMessage());
			}
		}

		return success;
	}

	private boolean sendMetricDataDeleteExceptionEmail(MetricDataDeleteExceptionEvent emailEvent) {
		boolean success = true;
		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			// The subject is overwritten before the registry entry, so the entry's user is the
			// administrator address.
			emailEvent.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			sendMessage(emailEvent, email);
		} catch (EmailException.MailException | IOException e) {
			success = false;
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendMetricDataDeleteExceptionEmail", "Unable to send metric data delete exception email: " + e.getMessage());
			}
		}

		return success;
	}

	private boolean sendDataDiskUsageAlertEmail(DiskUsageEvent emailEvent) {
		boolean success = true;
		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			emailEvent.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			sendMessage(emailEvent, email);
		} catch (EmailException.MailException | IOException e) {
			success = false;
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendDataDiskUsageAlertEmail", "Unable to data disk usage alert email: " + e.getMessage());
			}
		}

		return success;
	}

	private boolean sendListConversionReportEmail(TemplatedEvent emailEvent) {
		boolean success = true;
		Map<String, String> data = new HashMap<>();
		// The company name comes from the license found by the serial number of the event's
		// account.
		LicenseInfo2 license = ServiceLocator.getDefaultAccess().lookupLicense(emailEvent.getAccount().getSerialNumber());

		data.put("company_name", license.getCompanyName());
		data.put("conversion_report", emailEvent.getReportName());
		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), data);
			// The report goes to the administrator address, which replaces the event subject after
			// rendering.
			emailEvent.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());
			sendMessage(emailEvent, email);
		} catch (EmailException.MailException | IOException e) {
			success = false;
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendListConversionReportEmail", "Unable to send list conversion report email: " + e.getMessage());
			}
		}

		return success;
	}

	/**
	 * Delimiters are ';' and ','. Tokens are not trimmed here; sendMessage trims them.
	 */
	private static Collection<String> splitRecipients(String recipients) {
		return StringUtils.tokenizeToList(recipients, ";,");
	}

	/**
	 * The map argument holds the template values, despite its parameter name.
	 */
	private static EmailTemplateLoader.RenderedEmail renderTemplate(String template, Map<String, String> emailEvent) throws IOException {
		return EmailTemplateLoader.render(template, emailEvent);
	}

	private boolean sendLicenseExpiringEmail(LicenseExpiringEvent2 emailEvent) {
		LicenseChecker.DetailedLicenseInfo license = emailEvent.getLicense();
		// data is the event's own parameter map, so the entries added below stay on the event.
		Map<String, String> data = emailEvent.getParameters();
		LicenseInfo2 companyInfo = ServiceLocator.getDefaultAccess().lookupLicense(emailEvent.getAccount().getSerialNumber());

		data.put("company_name", companyInfo.getCompanyName());
		// The expiry date is shown as an abbreviated month name, the day without padding and a
		// four-digit year.
		data.put("exp_date", license.getExpirationDate().format(DateTimeFormatter.ofPattern("MMM d, yyyy")));
		data.put("status", license.getMessage());
		// Evaluation licenses show the word Evaluation in place of the licensed user count.
		data.put("licensed_users", (license.isEvaluation() ? "Evaluation" : Integer.toString(license.getNumberOfUsers())));
		data.put("interface", CfsData.cfsConfig.getInterfaceUrl());

		try {
			// A status of 1 selects the recovery template, and the same status also suppresses the
			// extra copy below.
			String templateName = license.getStatus() == 1 ? "noncloud_license_expiring_recovery.tpl" : "noncloud_license_expiring.tpl";
			EmailTemplateLoader.RenderedEmail email = renderTemplate(templateName, data);
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			// The registry entry above is recorded even when there is no recipient. Only the send
			// is skipped for a null or empty subject.
			if(emailEvent.getSubject() != null && !emailEvent.getSubject().isEmpty())
				sendMessage(emailEvent, email);

			// An evaluation license that is not in status 1 also sends a copy to a fixed address,
			// which overwrites the subject. This copy goes even when the first send was skipped.
			if (license.isEvaluation() && license.getStatus() != 1) {
				emailEvent.setSubject("sales@vendor.example");
				sendMessage(emailEvent, email);
			}
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendLicenseExpiringEmail", "Unable to send license expiring email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendSyslogInactivityEmail(SyslogInactivityEvent emailEvent) {
		// data is the event's own map, so error_content and interface are added to it in place.
		Map<String, String> data = emailEvent.getParameters();
		LicenseInfo2 companyInfo = ServiceLocator.getDefaultAccess().lookupLicense(emailEvent.getAccount().getSerialNumber());
		String companyName = companyInfo.getCompanyName();

		if (emailEvent.hasEntries()) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm:ss a");
			StringBuilder content = new StringBuilder();
			Map<String,String> subData = new HashMap<>();

			// Port sections are sorted by ascending port and rendered one by one. subData is a
			// single map cleared and refilled in each mapping step, which works because the stream
			// is sequential and forEachOrdered appends each result before the next element is
			// mapped. A failed render puts a plain error line with the map's contents in that
			// section's place.
			emailEvent.getSourceTargets().entrySet().stream()
					.sorted((a, b) -> Integer.compare(a.getKey().getPort(), b.getKey().getPort()))
					.map(e -> {
						subData.clear();
						subData.put("port", Integer.toString(e.getKey().getPort()));
						// LocalDateTime.MIN marks a port that has never triggered. Any other value
						// prints the current time, formatted with the pattern above.
						if (e.getValue().getLastEventTriggeredTime() == LocalDateTime.MIN) {
							subData.put("activity_timestamp", "No data received since service start");
						} else {
							subData.put("activity_timestamp", LocalDateTime.now().format(formatter));
						}

						try {
							return renderTemplate("syslog_inactivity_alert_port_content.tpl", subData).body;
						} catch (IOException e2) {
							return String.format("ERROR: Unable to format port error. \n" + subData);
						}
					})
					.forEachOrdered(s -> content.append(s).append("\n").append("\n"));

			// Handler sections follow the order of getActivities, unsorted, and go after all the
			// port sections.
			emailEvent.getActivities().stream()
					.map(h -> {
						subData.clear();
						subData.put("name", h.getName());
						if (h.getLastLoggedTime() == LocalDateTime.MIN) {
							subData.put("activity_timestamp", "No data received since service start");
						} else {
							subData.put("activity_timestamp", LocalDateTime.now().format(formatter));
						}

						try {
							return renderTemplate("syslog_inactivity_alert_handler_content.tpl", subData).body;
						} catch (IOException e) {
							return String.format("ERROR: Unable to format port error. \n" + subData);
						}
					})
					.forEachOrdered(s -> content.append(s).append("\n").append("\n"));

			// error_content is set only when there are entries; the recovery template is rendered
			// without it.
			data.put("error_content", content.toString());
		}

		data.put("interface", CfsData.cfsConfig.getInterfaceUrl());

		try {
			// An event with no entries is treated as a recovery and selects the recovery template.
			String templateName = !emailEvent.hasEntries() ? "syslog_inactivity_alert_recovery.tpl" : "syslog_inactivity_alert.tpl";
			EmailTemplateLoader.RenderedEmail email = renderTemplate(templateName, data);
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			// As in the license email, the registry entry is always recorded and the send happens
			// only when there is a recipient.
			if(emailEvent.getSubject() != null && !emailEvent.getSubject().isEmpty())
				sendMessage(emailEvent, email);

			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendLicenseExpiringEmail", "Unable to send license expiring email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendMetricDataIntegrityEmail(DataIntegrityAlertEvent emailEvent) {
		Map<String, String> data = emailEvent.getParameters();
		LicenseInfo2 companyInfo = ServiceLocator.getDefaultAccess().lookupLicense(emailEvent.getAccount().getSerialNumber());
		String companyName = companyInfo.getCompanyName();

		if (emailEvent.hasMessages()) {
			StringBuilder content = new StringBuilder();

			// Each message is followed by a blank line, so the messages appear as separate
			// paragraphs in error_content.
			emailEvent.getMessages().stream()
					.forEachOrdered(s -> content.append(s).append("\n").append("\n"));

			data.put("error_content", content.toString());
		}

		data.put("company_name", companyName);
		data.put("interface", CfsData.cfsConfig.getInterfaceUrl());
		// error_count is set even when there are no messages, in which case it reads "0".
		data.put("error_count", Integer.toString(emailEvent.getMessages().size()));

		try {
			// An event with no messages selects the recovery template.
			String templateName = !emailEvent.hasMessages() ? "metric_data_integrity_alert_recovery.tpl" : "metric_data_integrity_alert.tpl";
			EmailTemplateLoader.RenderedEmail email = renderTemplate(templateName, data);
			ServiceLocator.getProxyRegistry().newEntry()
					.setTimestamp(System.currentTimeMillis())
					.setUser(emailEvent.getSubject())
					.setAction(email.subject)
					.setKey(emailEvent.getType().getKey())
					.record();

			if(emailEvent.getSubject() != null && !emailEvent.getSubject().isEmpty())
				sendMessage(emailEvent, email);

			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendLicenseExpiringEmail", "Unable to send license expiring email " + emailEvent.getSubject() + ": " + e.getMessage());
			}
		}

		return false;
	}

	private boolean sendWebAccessSetupEmail(ServerConnectEvent emailEvent) {
		try {
			EmailTemplateLoader.RenderedEmail email = renderTemplate(emailEvent.getType().getTemplateFile(), emailEvent.getParameters());
			sendMessage(emailEvent, email);
			return true;
		} catch (EmailException.MailException | IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, "sendWebAccessSetupEmail", "Unable to send web access setup email: " + e.getMessage());
				// The stack trace is logged as well, but only when error logging is ready.
				logging.getInstance().perrStackTrace(logSource, "sendWebAccessSetupEmail", e);
			}
		}

		return false;
	}
}
