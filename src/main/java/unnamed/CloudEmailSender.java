/*
 * Turns notification events into templated emails and sends them through one EmailClient built
 * from the injected EmailConfig. sendEmailFromEvent is the public entry point. It picks a private
 * sender by the event's runtime class and then by its type. Each sender fills a parameter map,
 * renders a template with renderTemplate, usually records a proxy-registry entry, and hands the
 * result to deliverEmail, which reads the recipients from the event's subject. Senders that
 * redirect mail overwrite that subject first, so the event is changed after the call. Send and
 * template failures are caught, logged through perr when it is ready, and reported as false; the
 * static recentSiteEmails cache is the only state shared across instances.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import wc.cf.server.cfsCfgMaster;
import wc.utils.di.Injection;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * Each instance holds only its client, its config and a date formatter. The site-email cache is
 * static, so its seven-day suppression applies to every instance in the process.
 */
public class CloudEmailSender {
    private static final String LOG_SOURCE = "CloudEmailSender";
    /**
     * Keyed by an internal site event's location. An entry expires seven days after it was
     * written, whether or not it is read, and a present key means that site was already mailed in
     * that window.
     */
    private static final Cache<String,Boolean> recentSiteEmails = CacheBuilder.newBuilder().expireAfterWrite(7, TimeUnit.DAYS).build();
    /**
     * Short month name, two-digit day, four-digit year and a 12-hour clock with an AM/PM marker.
     * Used only for the last_proxy_activity column of the MSP status rows.
     */
    private static final String DATE_PATTERN = "MMM dd, yyyy hh:mm a";

    private final EmailClient emailClient;
    private final EmailConfig emailConfig;
    /**
     * One formatter per instance, reused by every MSP status row that has a non-zero last check
     * time.
     */
    private final SimpleDateFormat expirationDateFormat = new SimpleDateFormat(CloudEmailSender.DATE_PATTERN);

    /**
     * The EmailClient is created once here from the config's connection settings, and every send
     * in this class reuses it.
     */
    @Injection
    public CloudEmailSender(final EmailConfig emailConfig) {
        this.emailConfig = emailConfig;
        this.emailClient = new EmailClient(emailConfig.toConnectionSettings());
    }

    /**
     * Returns true only when the chosen sender reports success. An event that matches a class
     * branch but none of that branch's listed types falls out of the switch and reaches the shared
     * log at the end, which returns false.
     */
    public boolean sendEmailFromEvent(PasswordEmailEvent notificationEvent) {
        // Branches are tested top to bottom, so an event that is an instance of several listed
        // classes is handled by the first branch it matches. Reordering these checks changes which
        // sender runs.
        if (notificationEvent instanceof ReportDetailsEvent){
            ReportDetailsEvent details = (ReportDetailsEvent)notificationEvent;
            switch (notificationEvent.getType()) {
            case NEW_REGISTRATION:
                return sendRegistrationEmail(details);
            case NEW_LOGON_ACCOUNT:
                return sendNewLogonAccountEmail(details);
            // Both forgot-password types share one sender. That sender takes its template file
            // from the event type, so each type can still render its own template.
            case FORGOT_PASSWORD:
            case FORGOT_PASSWORD_CUSTOMER_SUPPORTED:
                return sendForgotPasswordEmail(details);
            case NEW_MSP_REGISTRATION:
                return sendMspRegistrationEmail(details);
            case NEW_HYBRID_REGISTRATION:
                return sendHybridRegistrationEmail(details);
            case NEW_ACTIVE_DIRECTORY_REGISTRATION:
                return sendActiveDirectoryRegistrationEmail(details);
            default:
            }
        }
        else if (notificationEvent instanceof ExtraDataEvent) {
            switch (notificationEvent.getType()) {
            case MAINTENANCE:
                return sendMaintenanceEmail((ExtraDataEvent) notificationEvent);
            default:
            }
        }
        else if (notificationEvent instanceof InternalSiteEvent) {
            switch (notificationEvent.getType()) {
            default:
            }
        }
        else if (notificationEvent instanceof LicenseExceededEvent) {
            switch (notificationEvent.getType()) {
            case LICENSE_EXCEEDED:
                return sendLicenseExceededEmail((LicenseExceededEvent) notificationEvent);
            default:
            }
        }
        else if (notificationEvent instanceof StorageUsageEvent) {
            // StorageUsageEvent, ServerConnectEvent, BulkEmailEvent, MspStatusEmail,
            // ReplyEmailEvent, NewAccessKeyEvent, TemplatedEvent and the metric, disk and two-form
            // events go to their sender without checking getType.
            return sendStorageUsageEmail((StorageUsageEvent)notificationEvent);
        }
        else if (notificationEvent instanceof ServiceStatusEvent) {
            switch (notificationEvent.getType()) {
            case PROXY_PORT:
                return sendProxyPortEmail((ServiceStatusEvent)notificationEvent);
            default:
            }
        }
        else if (notificationEvent instanceof InteractiveReportEvent) {
            switch (notificationEvent.getType()) {
            case REPORT_CUSTOMER_COMPLETED:
                return sendReportCompletedEmail((InteractiveReportEvent)notificationEvent);
            default:
            }
        }
        else if (notificationEvent instanceof ReportEvent) {
            // Every ReportEvent type is handled here. The three admin kinds go to
            // sendReportAdminEmail, and any other type goes to sendReportAdminErrorEmail, so this
            // branch never reaches the final log.
            switch (notificationEvent.getType()) {
            case REPORT_ADMIN_INVALID_KEY:
            case REPORT_ADMIN_SERVER_ERROR:
            case REPORT_ADMIN_EXCEPTION:
                return sendReportAdminEmail((ReportEvent) notificationEvent);
            default:
                return sendReportAdminErrorEmail((ReportEvent) notificationEvent);
            }
        }
        else if (notificationEvent instanceof ServerConnectEvent) {
            return sendWebAccessSetupEmail((ServerConnectEvent) notificationEvent);
        }
        else if (notificationEvent instanceof BulkEmailEvent) {
            return sendLicenseExpiringEmail((BulkEmailEvent)notificationEvent);
        }
        else if (notificationEvent instanceof MspStatusEmail) {
            return sendLicenseExpiredEmail((MspStatusEmail)notificationEvent);
        }
        else if (notificationEvent instanceof ReplyEmailEvent) {
            return sendBandwidthThrottleActivatedEmail((ReplyEmailEvent) notificationEvent);
        }
        else if (notificationEvent instanceof NewAccessKeyEvent) {
            return sendNewAccessKeyEmail((NewAccessKeyEvent)notificationEvent);
        }
        else if (notificationEvent instanceof ImportResultEvent) {
            switch (notificationEvent.getType()) {
            case IMPORT_SUCCESS:
                return sendImportSuccessEmail((ImportResultEvent)notificationEvent);
            case IMPORT_FAILURE:
                return sendImportFailureEmail((ImportResultEvent)notificationEvent);
            default:
            }
        }
        else if (notificationEvent instanceof TemplatedEvent) {
            return sendListConversionReportEmail((TemplatedEvent)notificationEvent);
        }
        else if (notificationEvent instanceof MetricDataDeleteExceptionEvent) {
            return sendMetricDataDeleteExceptionEmail((MetricDataDeleteExceptionEvent)notificationEvent);
        }
        else if (notificationEvent instanceof DiskUsageEvent) {
            return sendDataDiskUsageAlertEmail((DiskUsageEvent)notificationEvent);
        }
        else if (notificationEvent instanceof TwoFormAuthenticationPromptEvent) {
            return sendPasswordChangedAlertEmail((TwoFormAuthenticationPromptEvent)notificationEvent);
        }
        else {
            // Reached only by events that are none of the subclasses tested above. Here the type
            // alone picks the sender.
            switch (notificationEvent.getType()) {
            case PASSWORD_CHANGED:
            case PASSWORD_CHANGED_CUSTOMER_SUPPORTED:
                return sendPasswordChangedEmail(notificationEvent);
            case INTERFACE_ERROR:
                return sendInterfaceErrorEmail(notificationEvent);
            default:
            }
        }
        // Shared failure path for unmatched types. The message text is the same for every event,
        // with the subject and type appended to tell cases apart.
        if (logging.getInstance().perrReady()) logging.getInstance().perr(
                CloudEmailSender.LOG_SOURCE, "sendEmailFromEvent", "Unable to send registration email " +
                notificationEvent.getSubject() + ": " + notificationEvent.getType());
        return false;
    }

    /**
     * Recipients come from the event's subject, never from a separate field. That is why
     * redirecting senders call setSubject before delivering. The subject is split on ';' and
     * ',', each part is trimmed and passed through modifyToRecipient, and duplicates are dropped
     * after that mapping. For example, "a@x; b@x,a@x" becomes [a@x, b@x].
     */
    private void deliverEmail(PasswordEmailEvent notificationEvent, EmailTemplateLoader.RenderedEmail email) throws EmailException.MailException {
        // A MailException from the client is not caught here. It propagates to the calling sender,
        // whose catch turns it into a logged false.
        emailClient.send(EmailMessageBuilder.builder()
            .from(emailConfig.getFromRecipient())
            .to(CloudEmailSender.parseRecipients(notificationEvent.getSubject()).stream()
                .map(String::trim)
                .map(recipient -> emailConfig.modifyToRecipient(recipient))
                .distinct()
                .collect(Collectors.toList()))
            .subject(email.subject)
            .body(email.body)
            .build());
    }

    /**
     * Copies buildParameters into a fresh map and takes the template file from the event type.
     * Unlike most senders, it writes no proxy-registry entry before delivering.
     */
    private boolean sendBandwidthThrottleActivatedEmail(ReplyEmailEvent event) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(event.buildParameters());

        try {
            deliverEmail(event, renderTemplate(event.getType().getTemplateFile(),parameters));
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendBandwidthThrottleActivatedEmail",
                    "Unable to send bandwidth throttle policy activated email: " + e.getMessage());
        }
        return false;
    }


    private boolean sendRegistrationEmail(ReportDetailsEvent details) {
        String siteHostname = CfsData.cfsConfig.getBaseUrl().replaceFirst(":\\d+", "").replaceFirst("http[s]?://", "");
        Map<String,String> parameters = new HashMap<>();
        parameters.put("url", CfsData.cfsConfig.getUrl(9090));
        parameters.put("username", details.getSubject());
        parameters.put("tmp_password", details.getMessage());
        // The event's priority number is sent as text under proxy_port. The same priority-to-port
        // mapping appears in the hybrid and Active Directory senders.
        parameters.put("proxy_port", String.valueOf(details.getPriority()));
        parameters.put("proxy_server", siteHostname);
        parameters.put("account_name", details.getContent());
        // A new formatter is made for each call. Five M letters give the full month name, followed
        // by a two-digit day and a four-digit year.
        parameters.put("expiration_date", new SimpleDateFormat("MMMMM dd, yyyy").format(details.getDate2()));

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("new_registration.tpl", parameters);

            // The registry entry is written before delivery. A failed send still leaves this
            // record, and it stores the raw subject, not the address produced by
            // modifyToRecipient.
            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(details.getSubject())
                    .subject(rendered.subject)
                    .eventKey(details.getType().getKey())
                    .record();

            deliverEmail(details, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendRegistrationEmail",
                    "Unable to send registration email " + details.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    private boolean sendNewLogonAccountEmail(ReportDetailsEvent details) {
        Map<String,String> parameters = new HashMap<>();

        // isDefaultSerial on the account selects the link port: 9191 when true, 9090 otherwise.
        // sendForgotPasswordEmail makes the same choice.
        boolean isEnterprise = details.getAccount().isDefaultSerial();
        parameters.put("url", CfsData.cfsConfig.getUrl(isEnterprise ? 9191 : 9090));
        parameters.put("username", details.getSubject());
        parameters.put("tmp_password", details.getMessage());
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("new_logon_account.tpl", parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(details.getSubject())
                    .subject(rendered.subject)
                    .eventKey(details.getType().getKey())
                    .record();

            deliverEmail(details, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendNewLogonAccountEmail",
                    "Unable to send new logon account email " + details.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Same flow as sendRegistrationEmail, but without proxy_port or expiration_date, and it
     * renders the MSP registration template.
     */
    private boolean sendMspRegistrationEmail(ReportDetailsEvent details) {
        String siteHostname = CfsData.cfsConfig.getBaseUrl().replaceFirst(":\\d+", "").replaceFirst("http[s]?://", "");
        Map<String,String> parameters = new HashMap<>();
        parameters.put("url", CfsData.cfsConfig.getUrl(9090));
        parameters.put("username", details.getSubject());
        parameters.put("tmp_password", details.getMessage());
        parameters.put("proxy_server", siteHostname);
        parameters.put("account_name", details.getContent());

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("new_msp_registration.tpl", parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(details.getSubject())
                    .subject(rendered.subject)
                    .eventKey(details.getType().getKey())
                    .record();

            deliverEmail(details, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendRegistrationEmail",
                    "Unable to send registration email " + details.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Same parameters as sendRegistrationEmail, except that the event message goes under
     * access_key instead of tmp_password.
     */
    private boolean sendHybridRegistrationEmail(ReportDetailsEvent details) {
        String siteHostname = CfsData.cfsConfig.getBaseUrl().replaceFirst(":\\d+", "").replaceFirst("http[s]?://", "");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("url", CfsData.cfsConfig.getUrl(9090));
        parameters.put("username", details.getSubject());
        parameters.put("access_key", details.getMessage());
        parameters.put("proxy_server", siteHostname);
        parameters.put("proxy_port", String.valueOf(details.getPriority()));
        parameters.put("account_name", details.getContent());
        parameters.put("expiration_date", new SimpleDateFormat("MMMMM dd, yyyy").format(details.getDate2()));

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("new_hybrid_registration.tpl", parameters);

            ServiceLocator.getProxyRegistry()
                .newEntry()
                    .timestamp(System.currentTimeMillis())
                .recipient(details.getSubject())
                    .subject(rendered.subject)
                    .eventKey(details.getType().getKey())
                    .record();

            deliverEmail(details, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendHybridRegistrationEmail",
                    "Unable to send hybrid registration email " + details.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    private boolean sendActiveDirectoryRegistrationEmail(ReportDetailsEvent details) {
        String siteHostname = CfsData.cfsConfig.getBaseUrl().replaceFirst(":\\d+", "").replaceFirst("http[s]?://", "");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("url", CfsData.cfsConfig.getUrl(9090));
        parameters.put("username", details.getSubject());
        parameters.put("tmp_password", details.getMessage());
        // The event message fills both tmp_password and access_key, so the template can refer to
        // either name.
        parameters.put("access_key", details.getMessage());
        parameters.put("proxy_server", siteHostname);
        parameters.put("proxy_port", String.valueOf(details.getPriority()));
        parameters.put("account_name", details.getContent());
        parameters.put("expiration_date", new SimpleDateFormat("MMMMM dd, yyyy").format(details.getDate2()));

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("new_active_directory_registration.tpl", parameters);

            ServiceLocator.getProxyRegistry()
                .newEntry()
                    .timestamp(System.currentTimeMillis())
                .recipient(details.getSubject())
                    .subject(rendered.subject)
                    .eventKey(details.getType().getKey())
                    .record();

            deliverEmail(details, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendActiveDirectoryRegistrationEmail",
                    "Unable to send active directory registration email " + details.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Copies the event's parameters into a new map, so the template sees exactly the keys the
     * event supplies. The registry records the event subject as the recipient.
     */
    private boolean sendNewAccessKeyEmail(NewAccessKeyEvent event) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(event.getParameters());
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("new_access_key.tpl", parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendNewAccessKeyEmail",
                    "Unable to send new access key email " + event.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    private boolean sendForgotPasswordEmail(ReportDetailsEvent details) {
        // Works on the map returned by getParameters and adds url and tmp_password to it. Any keys
        // the event already holds under those names are replaced.
        Map<String,String> parameters = details.getParameters();

        // Uses the same port choice as sendNewLogonAccountEmail: 9191 for a default-serial
        // account, 9090 otherwise.
        parameters.put("url", CfsData.cfsConfig.getUrl(details.getAccount().isDefaultSerial() ? 9191 : 9090));

        parameters.put("tmp_password",details.getMessage());
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(details.getType().getTemplateFile(),parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(details.getSubject())
                    .subject(rendered.subject)
                    .eventKey(details.getType().getKey())
                    .record();

            deliverEmail(details, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendForgotPasswordEmail",
                    "Unable to send registration email " + details.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Passes the event's own parameter map straight to the template without adding anything.
     * PASSWORD_CHANGED and its customer-supported variant differ only in the template file their
     * type names.
     */
    private boolean sendPasswordChangedEmail(PasswordEmailEvent notificationEvent) {
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(
                notificationEvent.getType().getTemplateFile(), notificationEvent.getParameters());

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(notificationEvent.getSubject())
                    .subject(rendered.subject)
                    .eventKey(notificationEvent.getType().getKey())
                    .record();

            deliverEmail(notificationEvent, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendPasswordChangedEmail",
                    "Unable to send registration email " + notificationEvent.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Same flow as sendPasswordChangedEmail, but for two-form authentication prompt events. The
     * template and parameters come entirely from the event.
     */
    private boolean sendPasswordChangedAlertEmail(TwoFormAuthenticationPromptEvent event) {
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), event.getParameters());

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendPasswordChangedEmail",
                    "Unable to send registration email " + event.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    private boolean sendMaintenanceEmail(ExtraDataEvent event)  {
        Map<String,String> parameters = new HashMap<>();
        // Date and time come pre-formatted from the extra data. Duration.toMinutes drops leftover
        // seconds, so 90 seconds is written as "1 minutes".
        parameters.put("date", event.getExtraData().formatDate());
        parameters.put("time", event.getExtraData().formatTimeWithZone());
        parameters.put("duration", event.getExtraData().getDuration().toMinutes()+" minutes");
        parameters.put("note", event.getExtraData().getLabel());

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("maintenance.tpl",parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendMaintenanceEmail",
                    "Unable to send maintenance email " + event.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Renders the fixed license_expiring template from the account name, the pre-formatted expiry
     * date and the days-remaining count. The registry entry goes to the event subject.
     */
    private boolean sendLicenseExpiringEmail(BulkEmailEvent event)  {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("account_name", event.getContent());
        parameters.put("exp_date", event.getFormattedExpiryDate());
        parameters.put("licensed_users", Integer.toString(event.getDaysRemaining()));
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate("license_expiring.tpl", parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendLicenseExpiringEmail",
                    "Unable to send license expiring email " + event.getSubject() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Sends to the administrator address instead of the event subject, at most once per location
     * per seven days. The parameter map is filled before the cache check, so it is built even when
     * nothing is sent.
     */
    private boolean sendNonProxyInternalSiteEmail(InternalSiteEvent event) {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("dest_ip_address",event.getContactEmail());
        parameters.put("origin_ip_address",event.getHostname());
        parameters.put("user",event.getIpAddress());
        parameters.put("dest_site",event.getLocation());

        // getIfPresent returns null when the location was never mailed or its entry has expired.
        // Only then does a send happen.
        if(recentSiteEmails.getIfPresent(event.getLocation()) == null) { //recently has not sent email.
            // The location is marked before rendering or sending. A failed attempt still
            // suppresses retries for that location until the seven days pass.
            recentSiteEmails.put(event.getLocation(), Boolean.TRUE); //now it has and we will not send for another 7 days
            try {
                EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);

                ServiceLocator.getProxyRegistry()
                        .newEntry()
                        .timestamp(System.currentTimeMillis())
                        .recipient(CfsData.cfsConfig.emailAddressAdministratorToGet())
                        .subject(rendered.subject)
                        .eventKey(event.getType().getKey())
                        .record();

                // Recipients are parsed from the subject in deliverEmail, so the subject is
                // overwritten with the administrator address just before delivery.
                event.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());

                deliverEmail(event, rendered);
                return true;
            } catch (EmailException.MailException | IOException e) {
                if (logging.getInstance().perrReady()) logging.getInstance().perr(
                        CloudEmailSender.LOG_SOURCE, "sendNonProxyInternalSiteEmail",
                        "Unable to send internal site email " + CfsData.cfsConfig.emailAddressAdministratorToGet() + ": " + e.getMessage());
            }
            return false;
        }
        else {
            // A suppressed repeat counts as success. Callers cannot tell it apart from a real
            // send.
            return true;
        }
    }

    private boolean sendProxyPortEmail(ServiceStatusEvent event) {
        // A RE_OPEN event returns true at once, with no template, registry entry or email.
        if (event.getEventType() == ServiceStatusEvent.EventKind.RE_OPEN) return true;

        Map<String,String> parameters = new HashMap<>();
        parameters.put("company_name",event.getContent());
        parameters.put("status",event.getStateName());
        parameters.put("proxy_port",Integer.toString(event.getPriority()));
        parameters.put("license_status",event.getDescription());
        parameters.put("reason",event.getReason());
        parameters.put("cloud_admin_interface",CfsData.cfsConfig.getUrl(9191));
        try {
            // InetAddress.getLocalHost throws UnknownHostException, which is an IOException. In
            // that case the exception text goes into cloud_ip and the email is still sent.
            parameters.put("cloud_ip", InetAddress.getLocalHost().getHostAddress());
        }
        catch (IOException ioe) {
            parameters.put("cloud_ip",ioe.toString());
        }

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(CfsData.cfsConfig.emailAddressAdministratorToGet())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            // Redirects delivery to the administrator address that the registry line above already
            // recorded.
            event.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendProxyPortEmail",
                    "Unable to send proxy port email " + CfsData.cfsConfig.emailAddressAdministratorToGet() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Always mails the sales address first. The MSP's address is added only when
     * getMspIdOfCompany finds the company's MSP, because -1 means not found.
     */
    private boolean sendLicenseExceededEmail(LicenseExceededEvent event) {
        Map<String,String> parameters = new HashMap<>();
        String companyName = ServiceLocator.getDefaultAccess().getLicense(event.getServer().getSerialNumber()).getCompanyName();
        LicenseInfo2 li = ServiceLocator.getDefaultAccess().getLicense(event.getServer().getSerialNumber());
        // Looks up the MSP linked to the license's company. The result is used only as an ID for
        // getById.
        int index = ServiceLocator.getIdRegistry().getMspIdOfCompany(li.getCompanyId());
        ArrayList<String> emails = new ArrayList<>();
        emails.add("sales@vendor.example");
        if (index != -1) {
            emails.add(ServiceLocator.getIdRegistry().getById(index).getEmailAddress());
        }

        parameters.put("company_name",companyName);
        parameters.put("serial_number",event.getServer().getSerialNumber());
        parameters.put("licensed_ids",Integer.toString(event.getLicenseCount()));

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);

            // Each address gets its own registry entry and send. The try wraps the whole loop, so
            // a failure on the sales address stops the loop before the MSP address is tried, and
            // the method returns false.
            for (String email : emails) {
                ServiceLocator.getProxyRegistry()
                        .newEntry()
                        .timestamp(System.currentTimeMillis())
                        .recipient(email)
                        .subject(rendered.subject)
                        .eventKey(event.getType().getKey())
                        .record();

                // The subject is overwritten on each pass, so after a full run the event's subject
                // holds the last address in the list.
                event.setSubject(email);

                deliverEmail(event, rendered);
            }
            return true;
        } catch (EmailException.MailException | IOException e) {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendLicenseExceededEmail",
                    "Unable to send license exceeded email: " + e.getMessage());
        }
        return false;
    }

    private boolean sendStorageUsageEmail(StorageUsageEvent event){

        Map<String, String> parameters = new HashMap<>();
        // The company name comes from the license found by the account's serial number, not from
        // the event. The usage and unit strings are passed through unchanged.
        parameters.put("company_name", ServiceLocator.getDefaultAccess().getLicense(event.getAccount().getSerialNumber()).getCompanyName());
        parameters.put("serial_number", event.getAccount().getSerialNumber());
        parameters.put("usage", event.getUsage());
        parameters.put("storage_option", event.getUnit());


        try{
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);

            ServiceLocator.getProxyRegistry().newEntry().timestamp(System.currentTimeMillis()).recipient("sales@vendor.example").subject(rendered.subject)
                    .eventKey(event.getType().getKey()).record();

            // Delivery goes to the fixed sales address. The event's original subject is replaced
            // before deliverEmail reads it.
            event.setSubject("sales@vendor.example");

            deliverEmail(event, rendered);

            return true;
        }
        catch(EmailException.MailException|IOException e){
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendStorageUsageEmail", "Unable to send storage usage email: "
                            + e.getMessage());
        }
        return false;
    }

    private boolean sendMetricDataDeleteExceptionEmail(MetricDataDeleteExceptionEvent event){
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), event.getParameters());

            // The subject is set before the registry line, so the record shows the fixed support
            // address as the recipient, matching the delivery.
            event.setSubject("support@vendor.example");

            ServiceLocator.getProxyRegistry().newEntry().timestamp(System.currentTimeMillis()).recipient(event.getSubject()).subject(rendered.subject).eventKey(event.getType().getKey()).record();
            deliverEmail(event, rendered);
            return true;
        }
        catch(EmailException.MailException|IOException e){
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                CloudEmailSender.LOG_SOURCE, "sendMetricDataDeleteExceptionEmail", "Unable to send metric data delete exception email: "
                    + e.getMessage());
        }
        return false;
    }

    private boolean sendDataDiskUsageAlertEmail(DiskUsageEvent event){
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), event.getParameters());

            // Same redirect-then-record order as the metric delete sender. The recorded recipient
            // and the delivered recipient are both the support address.
            event.setSubject("support@vendor.example");

            ServiceLocator.getProxyRegistry().newEntry().timestamp(System.currentTimeMillis()).recipient(event.getSubject()).subject(rendered.subject).eventKey(event.getType().getKey()).record();
            deliverEmail(event, rendered);
            return true;
        }
        catch(EmailException.MailException|IOException e){
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendDataDiskUsageAlertEmail", "Unable to data disk usage alert email: "
                            + e.getMessage());
        }
        return false;
    }

    /**
     * Unlike the storage sender, this one keeps the event's own subject as the recipient. Only the
     * company name and report name are passed to the template.
     */
    private boolean sendListConversionReportEmail(TemplatedEvent event){
        Map<String, String> parameters = new HashMap<>();
        parameters.put("company_name", ServiceLocator.getDefaultAccess().getLicense(event.getAccount().getSerialNumber()).getCompanyName());
        parameters.put("conversion_report", event.getReportName());
        try{
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);
            ServiceLocator.getProxyRegistry().newEntry().timestamp(System.currentTimeMillis()).recipient(event.getSubject()).subject(rendered.subject)
                    .eventKey(event.getType().getKey()).record();

            deliverEmail(event, rendered);
            return true;
        }
        catch(EmailException.MailException|IOException e){
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendListConversionReportEmail", "Unable to send list conversion report email: "
                            + e.getMessage());
        }
        return false;
    }

    /**
     * Builds an MSP daily status digest. Each linked company is rendered as one row through a row
     * template, the rows are joined, and the joined text plus an overall status are rendered into
     * the event-type template and sent to the event subject.
     */
    private boolean sendLicenseExpiredEmail(MspStatusEmail event) {
        Map<String,String> parameters = new HashMap<>();
        try {
            StringBuilder dailyStatusContent = new StringBuilder();
            String dailyStatus = "Good";
            // The number from getStatusCount is passed as the MSP ID. Each returned company ID is
            // turned into text and used to look up that company's license.
            for (int serialNumber : ServiceLocator.getIdRegistry().getCompanyIdsOfMsp(event.getStatusCount())) {
                LicenseInfo2 licenseInfo = ServiceLocator.getDefaultAccess().getLicenseById(Integer.toString(serialNumber));
                String serverStatus = "Good";
                Integer[] monitoredIds = ServiceLocator.getDefaultAccess().getMonitoredIdCounts(licenseInfo.getSerialNumber(), 1);
                // A null or empty count array counts as zero monitored IDs. Only the first element
                // is used.
                int monitored = monitoredIds != null && monitoredIds.length > 0 ? monitoredIds[0] : 0;
                // cal1 is the start of yesterday and cal2 is the start of today, both at hour,
                // minute and second zero. Together they bound the usage query to the previous
                // calendar day.
                Calendar cal1 = Calendar.getInstance();
                cal1.add(Calendar.DAY_OF_YEAR, -1);
                cal1.set(Calendar.HOUR_OF_DAY, 0);
                cal1.set(Calendar.SECOND, 0);
                cal1.set(Calendar.MINUTE, 0);

                Calendar cal2 = Calendar.getInstance();
                cal2.set(Calendar.HOUR_OF_DAY, 0);
                cal2.set(Calendar.SECOND, 0);
                cal2.set(Calendar.MINUTE, 0);

                GridCell cumulativeDaily = ServiceLocator.getPolicyRegistry(DeviceAddress.ofSerial(licenseInfo.getSerialNumber()))
                    .queryUsage(cal1.getTimeInMillis(), cal2.getTimeInMillis());

                // Any one of three conditions marks the row as Warning: the last check came before
                // yesterday's start, more IDs are monitored than licensed, or getColumn is below
                // getRow. For example, column 3 and row 5 give Warning.
                if (licenseInfo.getLastCheck() < cal1.getTimeInMillis() || monitored > licenseInfo.getNumberOfUsers()
                        || cumulativeDaily.getColumn() < cumulativeDaily.getRow()) {
                    serverStatus = "Warning";
                    // dailyStatus only moves from Good to Warning and never back, so a single
                    // warning row makes the overall status Warning.
                    dailyStatus = "Warning";
                }

                Map<String, String> rowParameters = new HashMap<>();
                rowParameters.put("company_name", licenseInfo.getCompanyName());
                rowParameters.put("serial_number", licenseInfo.getSerialNumber());
                // A last check of zero is shown as "n/a" instead of a formatted date. Zero is also
                // below cal1, so such a row is always marked Warning.
                if (licenseInfo.getLastCheck() == 0) rowParameters.put("last_proxy_activity", "n/a");
                else rowParameters.put("last_proxy_activity", expirationDateFormat.format(licenseInfo.getLastCheck()));
                rowParameters.put("monitored_ids", Integer.toString(monitored));
                rowParameters.put("licensed_ids", Integer.toString(licenseInfo.getNumberOfUsers()));
                rowParameters.put("reports_successful", Integer.toString(cumulativeDaily.getColumn()));
                rowParameters.put("report_run", Integer.toString(cumulativeDaily.getRow()));
                rowParameters.put("status", serverStatus);

                // Only the body of the row template is kept, and each row is followed by a blank
                // line. The row's rendered subject is discarded.
                EmailTemplateLoader.RenderedEmail rendered = renderTemplate("msp_linked_account_content.tpl", rowParameters);

                dailyStatusContent.append(rendered.body).append("\n").append("\n");
            }
            parameters.put("daily_status_content", dailyStatusContent.toString());
            parameters.put("overall_status", dailyStatus);
            // Rendered once, after every row has been appended. An IOException from any row
            // template aborts the whole digest and returns false.
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendLicenseExpiredEmail", "Unable to send license expired email: " +
                            e.getMessage());
        }
        return false;
    }

    private boolean sendInterfaceErrorEmail(PasswordEmailEvent notificationEvent) {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("product_version", cfsCfgMaster.productInfo.getProductVersion());
        // Only error_trace is copied from the event's parameters. The product version comes from
        // the global product info, and other event keys are not passed to the template.
        parameters.put("error_trace", notificationEvent.getParameters().get("error_trace"));

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(
                notificationEvent.getType().getTemplateFile(), parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(notificationEvent.getSubject())
                    .subject(rendered.subject)
                    .eventKey(notificationEvent.getType().getKey())
                    .record();

            deliverEmail(notificationEvent, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendInterfaceErrorEmail", "Unable to send interface error email: " +
                            e.getMessage());
        }
        return false;
    }

    private boolean sendImportSuccessEmail(ImportResultEvent event) {
        // The host is derived as in the registration senders. It is sent as server alongside the
        // config details and the account name.
        String siteHostname = CfsData.cfsConfig.getBaseUrl().replaceFirst(":\\d+", "").replaceFirst("http[s]?://", "");
        Map<String,String> parameters = new HashMap<>();
        parameters.put("configs", event.getDetails());
        parameters.put("server", siteHostname);
        parameters.put("account_name", event.getContent());

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendImportSuccessEmail", "Unable to send import success email: " +
                            e.getMessage());
        }
        return false;
    }

    private boolean sendImportFailureEmail(ImportResultEvent event) {
        // Failure variant of the import email. It sends getSummary as error_msg in place of the
        // config details.
        String siteHostname = CfsData.cfsConfig.getBaseUrl().replaceFirst(":\\d+", "").replaceFirst("http[s]?://", "");
        Map<String,String> parameters = new HashMap<>();
        parameters.put("server", siteHostname);
        parameters.put("account_name", event.getContent());
        parameters.put("error_msg", event.getSummary());

        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), parameters);

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
            return true;
        } catch (EmailException.MailException |IOException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendImportSuccessEmail", "Unable to send import success email: " +
                            e.getMessage());
        }
        return false;
    }

    private boolean sendReportCompletedEmail(InteractiveReportEvent event) {
        Collection<ReportJobResults.ResultValue> states = event.getStates();

        // An empty result set returns false with no log entry and no registry entry.
        if (states.isEmpty()) return false;

        String attachmentFile;
        String displayName;
        // A single result is attached as is, using its value as the file path and its label as the
        // display name.
        if (states.size() == 1) {
            ReportJobResults.ResultValue result = states.iterator().next();
            attachmentFile = result.getValue();
            displayName = result.getLabel();
        }
        else {
            // With several results, the zip goes in the parent directory of the last result
            // iterated, because baseDirectory is overwritten on each pass. Every result is added
            // to the zip list.
            String baseDirectory = "";
            List<ReportJobResults.ResultValue> resultsToZip = new ArrayList<>();
            for (ReportJobResults.ResultValue resultValue : states) {
                baseDirectory = new File(resultValue.getValue()).getParent();
                resultsToZip.add(resultValue);
            }
            // The zip is named from the report_id parameter. An ID of 42 gives 42.zip in
            // baseDirectory, and a missing ID gives "null.zip" because Java string concatenation
            // turns null into "null".
            attachmentFile = utilProductPaths.createPath(baseDirectory,event.getParameters().get("report_id")+".zip");
            displayName = attachmentFile;

            File zipFile = new File(attachmentFile);
            // A failed zip stops the send, logs through loggingEvent.systemError instead of perr,
            // and returns false before any template or registry work.
            if (!ZipFileUtil.createZipFromEntries(zipFile, resultsToZip, new File(baseDirectory), false, true)) {
                loggingEvent.systemError("ERROR: unable to create zip for reports (" + zipFile + " )");
                return false;
            }
        }
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), event.getParameters());

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            // Repeats deliverEmail's recipient handling inline, because deliverEmail cannot add an
            // attachment. Changes to how recipients are parsed or mapped must be made here as
            // well.
            emailClient.send(EmailMessageBuilder.builder()
                    .from(emailConfig.getFromRecipient())
                    .to(CloudEmailSender.parseRecipients(event.getSubject()).stream()
                            .map(String::trim)
                            .map(recipient -> emailConfig.modifyToRecipient(recipient))
                            .distinct()
                            .collect(Collectors.toList()))
                    .subject(rendered.subject)
                    .body(rendered.body)
                    .attach(attachmentFile, displayName)
                    .build());
            return true;
        } catch (EmailException.MailException |IOException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendReportCompletedEmail", "Unable to send report completeted email: " +
                            e.getMessage());
        }
        return false;
    }

    /**
     * Sends the admin template to the administrator, then the fixed REPORT_CUSTOMER_FAILED
     * template to each original recipient other than the administrator. Only the customer sends
     * are recorded in the proxy registry.
     */
    private boolean sendReportAdminEmail(ReportEvent event){
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), event.getParameters());

            // The original subject is saved because the next line overwrites it. The customer loop
            // needs the original recipient list.
            String originalRecipient = event.getSubject();
            event.setSubject(CfsData.cfsConfig.emailAddressAdministratorToGet());

            // If this admin send throws, the customer template is never rendered and no customer
            // is emailed.
            deliverEmail(event,rendered);

            EmailTemplateLoader.RenderedEmail customerRendered = renderTemplate(EmailType.
                REPORT_CUSTOMER_FAILED.getTemplateFile(),event.getParameters());

            for (String r : CloudEmailSender.parseRecipients(originalRecipient)) {
                // The administrator is skipped with a case-insensitive match, so that address does
                // not also receive the customer copy.
                if (!r.equalsIgnoreCase(CfsData.cfsConfig.emailAddressAdministratorToGet())) {
                    event.setSubject(r);
                    ServiceLocator.getProxyRegistry()
                        .newEntry()
                            .timestamp(System.currentTimeMillis())
                        .recipient(r)
                            .subject(customerRendered.subject)
                            .eventKey(event.getType().getKey())
                            .record();
                    deliverEmail(event, customerRendered);
                }
            }
            // After the loop the event's subject holds the last customer address, or the
            // administrator address if none was sent.
            return true;
        } catch (EmailException.MailException|IOException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendReportadminEmail", "Unable to send error email " +
                    "to admin for report: " + e.getMessage());
        }
        return false;
    }

    private boolean sendReportAdminErrorEmail(ReportEvent event) {
        // Starts at true and is cleared only in the catch, which returns the same result as the
        // return-inside-try pattern used elsewhere.
        boolean success = true;
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), event.getParameters());

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
        } catch (EmailException.MailException |IOException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(
                    CloudEmailSender.LOG_SOURCE, "sendReportadminEmail", "Unable to send error email " +
                            "to admin for report: " + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Same record-then-deliver flow as the report error sender. Templates and parameters come from
     * the event.
     */
    private boolean sendWebAccessSetupEmail(ServerConnectEvent event) {
        boolean success = true;
        try {
            EmailTemplateLoader.RenderedEmail rendered = renderTemplate(event.getType().getTemplateFile(), event.getParameters());

            ServiceLocator.getProxyRegistry()
                    .newEntry()
                    .timestamp(System.currentTimeMillis())
                    .recipient(event.getSubject())
                    .subject(rendered.subject)
                    .eventKey(event.getType().getKey())
                    .record();

            deliverEmail(event, rendered);
        } catch (EmailException.MailException |IOException e) {
            if(logging.getInstance().perrReady()) {
                logging.getInstance().perr(
                        CloudEmailSender.LOG_SOURCE, "sendWebAccessSetupEmail", "Unable to send web access setup email: " +
                        e.getMessage());
                // Unlike the other senders, this one also logs the full stack trace, and only when
                // perr is ready.
                logging.getInstance().perrStackTrace(CloudEmailSender.LOG_SOURCE, "sendWebAccessSetupEmail", e);
            }
            success = false;
        }
        return success;
    }

    /**
     * The delimiter string lists ';' and ','. Tokens are returned as produced, and callers
     * that need trimming do it themselves.
     */
    private static Collection<String> parseRecipients(String recipients) {
        return StringUtils.tokenizeToList(recipients, ";,");
    }

    /**
     * Every sender renders through this one method. Any IOException from
     * EmailTemplateLoader.render propagates, so the sender's catch treats template failures like
     * send failures.
     */
    private static EmailTemplateLoader.RenderedEmail renderTemplate(String templateFile, Map<String, String> parameters)
            throws IOException {
        return EmailTemplateLoader.render(templateFile, parameters);
    }
}
