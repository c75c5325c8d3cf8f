/*
 * Lists every kind of email the event classes can send, each with a lookup key and a template file
 * name fixed when the enum loads. Keys are not unique: two pairs of constants share a key and
 * differ only by template, so a key cannot be mapped back to a single constant. For most constants
 * the template file is the key plus ".tpl", but three constants break that pattern, so code must
 * read getTemplateFile rather than derive the file name from the key.
 */
package unnamed;

/**
 * This enum holds the various email types and their associated properties.
 *
 */
public enum EmailType
{
	/**
	 * The usual pattern is shown here: the key "new_registration" pairs with
	 * "new_registration.tpl".
	 */
	NEW_REGISTRATION("new_registration", "new_registration.tpl"),
	NEW_LOGON_ACCOUNT("new_logon_account", "new_logon_account.tpl"),
	NEW_NONCLOUD_LOGON_ACCOUNT("new_noncloud_logon_account", "new_noncloud_logon_account.tpl"),
	NEW_NONCLOUD_AD_LOGON_ACCOUNT("new_noncloud_ad_logon_account", "new_noncloud_ad_logon_account.tpl"),
	/**
	 * The key and template use "ad_account", not a form of the constant's name.
	 */
	AD_ACCOUNT_ERROR("ad_account", "ad_account.tpl"),
	NEW_MSP_REGISTRATION("new_msp_registration", "new_msp_registration.tpl"),
	NEW_HYBRID_REGISTRATION("new_hybrid_registration", "new_hybrid_registration.tpl"),
	NEW_ACTIVE_DIRECTORY_REGISTRATION("new_active_directory_registration", "new_active_directory_registration.tpl"),
	FORGOT_PASSWORD("forgot_password", "forgot_password.tpl"),
	/**
	 * This constant shares the key "forgot_password" with FORGOT_PASSWORD and differs only by
	 * template, so the key alone does not tell the two apart.
	 */
	FORGOT_PASSWORD_CUSTOMER_SUPPORTED("forgot_password", "forgot_password_customer_supported.tpl"),
	MSP_DAILY_STATUS("msp_daily_status", "msp_daily_status.tpl"),
	PASSWORD_CHANGED("change_password", "change_password.tpl"),
	/**
	 * This constant shares the key "change_password" with PASSWORD_CHANGED, and only the template
	 * differs.
	 */
	PASSWORD_CHANGED_CUSTOMER_SUPPORTED("change_password", "change_password_customer_supported.tpl"),
	TWO_FACTOR_AUTHENTICATION("two_factor_authentication", "two_factor_authentication.tpl"),
	MAINTENANCE("maintenance","maintenance.tpl"),
	INTERNAL_SITE("internal_site","internal_site.tpl"),
	LICENSE_EXCEEDED("license_exceeded", "license_exceeded.tpl"),
	LICENSE_EXPIRING("license_expiring", "license_expiring.tpl"),
	INTERFACE_ERROR("interface_error", "interface_error.tpl"),
	PROXY_PORT("proxy_port", "proxy_port.tpl"),
	REPORT_CUSTOMER_COMPLETED("report_customer_completed", "report_customer_completed.tpl"),
	REPORT_INTERACTIVE_CUSTOMER_COMPLETED("report_interactive_customer_completed", "report_interactive_customer_completed.tpl"),
	REPORT_CUSTOMER_FAILED("report_customer_failed", "report_customer_failed.tpl"),
	REPORT_CUSTOMER_NO_LOGS("report_customer_no_logs", "report_customer_no_logs.tpl"),
	REPORT_CUSTOMER_NO_DATA("report_customer_no_data", "report_customer_no_data.tpl"),
	REPORT_ADMIN_INVALID_KEY("report_admin_invalid_key", "report_admin_invalid_key.tpl"),
	REPORT_ADMIN_SERVER_ERROR("report_admin_server_error", "report_admin_server_error.tpl"),
	REPORT_ADMIN_EXCEPTION("report_admin_exception", "report_admin_exception.tpl"),
	STORAGE_USAGE("storage_usage", "storage_usage.tpl"),
	SYSLOG_INACTIVITY_ALERT("syslog_inactivity_alert", "syslog_inactivity_alert.tpl"),
	WEB_ACCESS_SETUP("web_access_setup", "web_access_setup.tpl"),
	NEW_ACCESS_KEY("new_access_key", "new_access_key.tpl"),
	IMPORT_SUCCESS("import_success", "import_success.tpl"),
	IMPORT_FAILURE("import_failure", "import_failure.tpl"),
	BANDWIDTH_THROTTLE_POLICY_ACTIVATED("bandwidth_throttle_policy_activated", "bandwidth_throttle_policy_activated.tpl"),
	METRIC_DATA_DELETE_EXCEPTION("metric_data_delete_exception", "metric_data_delete_exception.tpl"),
	DISK_USAGE_ALERT("disk_usage_alert", "disk_usage_alert.tpl"),
	/**
	 * The key "list_conversion_report" and the template "list_conversion.tpl" have different
	 * stems, so this template cannot be derived from the key.
	 */
	CONVERSION_REPORT("list_conversion_report", "list_conversion.tpl"),
	METRIC_DATA_INTEGRITY_ALERT("metric_data_integrity_alert", "metric_data_integrity_alert.tpl");
	
	/**
	 * Both fields are final, so a constant's key and template never change after the enum loads.
	 */
	private final String key;
	private final String templateFile;
	
	private EmailType(String key, String templateFile)
	{
		this.key = key;
		this.templateFile = templateFile;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public String getTemplateFile()
	{
		return templateFile;
	}
}
