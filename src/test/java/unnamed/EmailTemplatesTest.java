package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The mail templates of the stand-alone server: each renders with the variables that its event and
 * send method put into the map, none left unfilled.
 */
class EmailTemplatesTest {

	private static final Pattern UNFILLED = Pattern.compile("[{][^}]+[}]");

	private static Map<String, String> vars(String... namesAndValues) {
		Map<String, String> vars = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			vars.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return vars;
	}

	/** The variables of a report event (ReportEvent) with more of its kind. */
	private static Map<String, String> report(String... more) {
		Map<String, String> vars = vars("report_id", "1797305170582", "report_type", "All User Summary", "alias", "Daily users",
				"submit_type", "SCHEDULED_REPORT", "logon", "admin", "company_name", "Example Inc.", "current_datetime", "12/15/2026 04:01 AM",
				"visits_hits", "All Hits (includes all URLs)", "groups", "Enterprise", "ids", "", "category_name", "", "timeframe", "Yesterday",
				"start_time", "12/14/2026 12:00 AM", "stop_time", "12/14/2026 11:59 PM");
		vars.putAll(vars(more));
		return vars;
	}

	/** The variables of a logon account's mail (CustomerEmailAdapter.queuePasswordEmail) with more of its kind. */
	private static Map<String, String> account(String... more) {
		Map<String, String> vars = vars("product_name", "Reporter", "accountname", "jsmith@example.com", "url", "http://localhost:8080");
		vars.putAll(vars(more));
		return vars;
	}

	/** Template name -> the variables its event gives. */
	private static final Map<String, Map<String, String>> TEMPLATES = Map.ofEntries(
			// CustomerEmailAdapter.queuePasswordEmail, then NonCloudEmailSender.sendNewLogonAccountEmail
			Map.entry("new_noncloud_logon_account.tpl", account("username", "jsmith", "tmp_password", "Xy7#pQ2w")),
			Map.entry("new_noncloud_ad_logon_account.tpl", account("username", "jsmith", "tmp_password", "")),
			// CustomerEmailAdapter.queuePasswordEmail, then NonCloudEmailSender.sendForgotPasswordEmail
			Map.entry("forgot_password.tpl", account("tmp_password", "Xy7#pQ2w")),
			Map.entry("forgot_password_customer_supported.tpl", account("tmp_password", "Xy7#pQ2w")),
			// NonCloudEmailSender.sendAdAccountErrorEmail renders with an empty map
			Map.entry("ad_account.tpl", vars()),
			// ServerConnectEvent of GroupsAndIds.sendUpdatePasswordEmail
			Map.entry("web_access_setup.tpl", vars("product_name", "Reporter", "url", "http://localhost:8080", "token", "3f9c2a")),
			Map.entry("report_admin_exception.tpl", report("message", "java.io.IOException: disk full",
					"stacktrace", "java.io.IOException: disk full\n\tat unnamed.ReportRequestThread.run(ReportRequestThread.java:443)")),
			Map.entry("report_admin_invalid_key.tpl", report("serial", "", "key", "", "statusMessage", "The evaluation period has expired!")),
			Map.entry("report_admin_server_error.tpl", report("statusMessage", "Invalid data configuration")),
			Map.entry("report_customer_failed.tpl", report()),
			Map.entry("report_interactive_customer_completed.tpl", report("link", "http://reports.example:8080/index.php?rptvwr=1&pr=L3JlcG9ydHM",
					"external_link", "", "contact_admin_msg", "If for any reason the link does not work, please contact your administrator.")),
			Map.entry("list_conversion.tpl", vars("company_name", "Example Inc.", "conversion_report", "Filter Categories\n\tDefault: category 86 removed\n")),
			Map.entry("disk_usage_alert.tpl", vars("threshold", "90", "nodes", "\treporter(127.0.0.1):\t93% used. 7 GB free out of 100 GB\n")),
			Map.entry("noncloud_license_expiring.tpl", vars("company_name", "Example Inc.", "exp_date", "Dec 15, 2026",
					"status", "Less than 1 Day remaining.", "licensed_users", "Evaluation", "interface", "http://localhost:8080")),
			Map.entry("noncloud_license_expiring_recovery.tpl", vars("company_name", "Example Inc.", "exp_date", "Dec 15, 2027",
					"status", "365 Day(s), until \"Dec 15, 2027\"", "licensed_users", "50", "interface", "http://localhost:8080")),
			Map.entry("syslog_inactivity_alert.tpl", vars("error_content", "Port 514: No data received since service start\n\n", "interface", "http://localhost:8080")),
			Map.entry("syslog_inactivity_alert_recovery.tpl", vars("interface", "http://localhost:8080")),
			Map.entry("syslog_inactivity_alert_port_content.tpl", vars("port", "514", "activity_timestamp", "No data received since service start")),
			Map.entry("syslog_inactivity_alert_handler_content.tpl", vars("name", "firewall", "activity_timestamp", "Dec 15, 2026 4:00:00 AM")),
			Map.entry("metric_data_integrity_alert.tpl", vars("error_content", "Metric server 127.0.0.1 not responding.\n\n", "company_name", "Example Inc.",
					"interface", "http://localhost:8080", "error_count", "1")),
			Map.entry("metric_data_integrity_alert_recovery.tpl", vars("company_name", "Example Inc.", "interface", "http://localhost:8080", "error_count", "0")),
			Map.entry("metric_data_delete_exception.tpl", vars("metric_logfile", "/var/log/proxy20261214.txt", "message", "java.io.IOException: refused",
					"stacktrace", "java.io.IOException: refused\n\tat unnamed.DeleteLogDataTask.call(DeleteLogDataTask.java:60)")));

	@Test
	void everyTemplateRendersWithTheVariablesOfItsEvent() throws Exception {
		for (Map.Entry<String, Map<String, String>> template : TEMPLATES.entrySet()) {
			EmailTemplateLoader.RenderedEmail mail = EmailTemplateLoader.render(template.getKey(), template.getValue());
			assertFalse(mail.subject.isBlank() || mail.body.isBlank(), template.getKey());
			assertFalse(UNFILLED.matcher(mail.subject + "\n" + mail.body).find(), template.getKey() + ": " + mail.subject + "\n" + mail.body);
		}
	}

	/** A name that one variable has already expanded is still expanded with the other names of the next. */
	@Test
	void aVariableIsFullyExpandedWhenAnotherReferencesTheSameName() throws Exception {
		EmailTemplateLoader.RenderedEmail mail = EmailTemplateLoader.render("forgot_password.tpl", account("tmp_password", "Xy7#pQ2w",
				"product_name", "{brand} {edition}", "brand", "Web", "edition", "Reporter", "signature", "The {brand} team"));
		assertEquals("Your Web Reporter password was reset", mail.subject);
	}
}
