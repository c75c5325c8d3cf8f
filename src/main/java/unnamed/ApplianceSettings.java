/*
 * Declares string-keyed appliance settings: setting-key constants, a few abstract accessors, and
 * default methods that route other names onto them. Reads and writes by key go through get and put
 * inherited from KeyValueStore, and reset comes from Resettable. An implementation must therefore
 * supply those along with getStringSetting, setStringSetting, isDefaultSet, setEnabled and
 * isRegistered. The default methods keep no state: each is one delegating call, except
 * describeSetting, which throws.
 */
package unnamed;

/**
 * Access to appliance settings that should be update-able
 * at some level - string based settings
 */
public interface ApplianceSettings extends KeyValueStore, Resettable
{

    /**
     * Fixed text that tells report readers what the custom header is and where to change it;
     * nothing in this interface reads it.
     */
    public static final String CUSTOM_HEADER_MESSAGE = "This message is your \"Custom Header\" and it will appear near the top of all reports. "
            + "The message can contain any information that might be helpful to the recipient of the report. Examples include suggestions on how to use "
            + "the report, phone numbers for advice or clarification, link to an FAQ on your Intranet, link to your usage policy, etc. To modify this "
            + "message, go to the \"Settings - Reports - Custom Header\" screen.";


    /**
     * Interface fields are implicitly public static final. The stored key strings do not always
     * follow the constant names: the first ones drop underscores, so COMPANY_NAME_SETTING is
     * "COMPANYNAME" and ACTIVE_DIRECTORY_SETTING is "ACTIVEDIRECTORY", while later ones such as
     * LICENSE_TYPE_SETTING keep them. Copy the string; don't derive it from the name.
     */
    String COMPANY_NAME_SETTING = "COMPANYNAME";
    String BLOCK_WEB_MESSAGE_SETTING = "BLOCKWEBMESSAGE";
    String REDIRECT_ON_BLOCK_SETTING = "REDIRECTONBLOCK";
    String REGISTRATION_KEY_SETTING = "REGISTRATIONKEY";
    String BLOCK_TERMS_ENABLED_SETTING = "BLOCKTERMSENABLED";
    String SAFE_SEARCH_ENABLED_SETTING = "SAFESEARCHENABLED";
    String SN_KEYWORD_SETTING = "SN_KEYWORD";
    String EXPIRATION_DATE_KEYWORD_SETTING = "EXPIRATION_DATE_KEYWORD";
    String PORT_KEYWORD_SETTING = "PORT_KEYWORD";
    String LICENSED_TO_KEYWORD_SETTING = "LICENSED_TO_KEYWORD";
    String LICENSE_TYPE_SETTING = "LICENSE_TYPE";
    String LICENSED_USERS_SETTING = "LICENSED_USERS";
    String FIREWALL_ENABLED_SETTING = "FIREWALL_ENABLED";
    String VPN_ENABLED_SETTING = "VPN_ENABLED";
    String MDEFENDER_ENABLED_SETTING = "MDEFENDER_ENABLED";
    String OFFICE365_ENABLED_SETTING = "OFFICE365_ENABLED";
    String PALOALTO_ENABLED_SETTING = "PALOALTO_ENABLED";
    String REPORTING_SETTING = "REPORTING";
    String REPORTING_SUMMARY_LIMIT_SETTING = "REPORTING_SUMMARY_LIMIT";
    String REPORTING_LOW_LIMIT_SETTING = "REPORTING_LOW_LIMIT";
    String LOGFILE_DOWNLOAD_SETTING = "LOGFILE_DOWNLOAD";
    String IMPORTING_DASHBOARD_SETTING = "IMPORTING_DASHBOARD";
    String ACTIVE_DIRECTORY_SETTING = "ACTIVEDIRECTORY";
    String MAXIMUM_IDS_SETTING = "MAXIMUM_IDS";

    String DISABLED_CATEGORIES_SETTING = "DISABLED_CATEGORIES";
    
    //GAI categorization use_case_sensitivity flag
    String GAI_USE_CASE_SENSITIVITY_SETTING = "GAI_USE_CASE_SENSITIVITY";
    
    //GAI categorization use_domain_names flag
    String GAI_USE_DOMAIN_NAMES_SETTING = "GAI_USE_DOMAIN_NAMES";
    
    String CLIENT_ACTIVATION_KEY_SETTING = "CLIENT_ACTIVATION_KEY";
    
    String INSIDE_OUTSIDE_GAI_MANAGE_SETTING = "INSIDE_OUTSIDE_GAI_MANAGE";
    String SYNC_METRIC_SERVER_GAI_MANAGE_SETTING = "SYNC_METRIC_SERVER_GAI_MANAGE";

    //cookie auth settings
    String COOKIE_AUTH_AUP_TEXT_SETTING = "COOKIE_AUTH_AUP_TEXT";
    String COOKIE_AUTH_LINK_COLOR_SETTING = "COOKIE_AUTH_LINK_COLOR";
    String COOKIE_AUTH_AUP_LINK_TEXT_SETTING = "COOKIE_AUTH_AUP_LINK_TEXT";
    String COOKIE_AUTH_AUP_LINK_SETTING = "COOKIE_AUTH_AUP_LINK";
    String COOKIE_AUTH_LOGO_PATH_SETTING = "COOKIE_AUTH_LOGO_PATH";
    String COOKIE_AUTH_REQ_AUP_SETTING = "COOKIE_AUTH_REQ_AUP";
    String COOKIE_AUTH_EXP_TIME_SETTING = "COOKIE_AUTH_EXP_TIME";

    // Pairing config data
    String MERCURY_PORT_KEY_SETTING = "MERCURY_PORT_KEY";
    String PAIRING_PHRASE_SETTING = "PAIRING_PHRASE";
    String CERTIFICATE_DATA_SETTING = "CERTIFICATE_DATA";
    String PAIRING_STATUS_SETTING= "PAIRING_STATUS";
    
    //anonymous id settings
    String KV_ANONYMOUS_IDS_ENABLED_SETTING = "KV_ANONYMOUS_IDS_ENABLED";
    
    //setting to track the acceptance status of the EULA
    String EULA_ACCEPTANCE_SETTING = "EULA_ACCEPTANCE";
    
    
    String KVCONVERSION_REPORT_SETTING = "KVCONVERSION_REPORT";
    
    //Log file delete
    String KV_LOG_FILE_DELETE_ENABLED_SETTING = "KV_LOG_FILE_DELETE_ENABLED";
    String KV_LOG_FILE_DELETE_LIMIT_SETTING = "KV_LOG_FILE_DELETE_LIMIT";
    
    //ConnectWise integration
    String KV_CONNECTWISE_INTEGRATION_ENABLED_SETTING = "KV_CONNECTWISE_INTEGRATION_ENABLED";
    String KV_CONNECTWISE_COMPANY_ID_SETTING = "KV_CONNECTWISE_COMPANY_ID";
    
    //Reporting Dashboard Time Limit
    String KV_REPORTING_DASHBOARD_TIME_LIMIT_SETTING = "KV_REPORTING_DASHBOARD_TIME_LIMIT";  
    
    //Authentication Upgrade
    String KV_AUTHENTICATION_UPGRADE_ENABLED_SETTING = "KV_AUTHENTICATION_UPGRADE_ENABLED";
    String KV_AUTHENTICATION_UPGRADE_MINIMUM_TIME_SETTING = "KV_AUTHENTICATION_UPGRADE_MINIMUM_TIME";
    String KV_AUTHENTICATION_UPGRADE_MATCH_COUNT_SETTING = "KV_AUTHENTICATION_UPGRADE_MATCH_COUNT";  
    
    //Company Time Zone
    String KV_COMPANY_TIME_ZONE_ID_SETTING = "KV_COMPANY_TIME_ZONE_ID";
    
    //Outbound Proxy
    String KV_OUTBOUND_PROXY_ADDRESS_SETTING = "KV_OUTBOUND_PROXY_ADDRESS";
    String KV_OUTBOUND_PROXY_ADDRESS_IP_QUALIFIER_SETTING = "KV_OUTBOUND_PROXY_ADDRESS_IP_QUALIFIER";
    
    //Report Custom Header
    String KV_REPORT_CUSTOM_HEADER_ENABLED_SETTING = "KV_REPORT_CUSTOM_HEADER_ENABLED";
    /**
     * This key has no KV_ prefix, while the enabled flag just above it does, so the two keys
     * cannot be built from one stem.
     */
    String REPORT_CUSTOM_HEADER_SETTING = "REPORT_CUSTOM_HEADER";
    
    //Third Party Category Synchronization
    String KV_THIRDPARTY_CATEGORY_SYNC_ENABLED_SETTING = "KV_THIRDPARTY_CATEGORY_SYNC_ENABLED";

    // Logger syslog address
    String KV_CYBLOCK_LOGGER_SYSLOG_ADDRESS_SETTING = "KV_CYBLOCK_LOGGER_SYSLOG_ADDRESS";

    // Health Notifications
    String KV_HEALTH_NOTIFICATION_CONFIGS_SETTING = "KV_HEALTH_NOTIFICATION_CONFIGS";
    String KV_HEALTH_NOTIFICATION_CONTACTLIST_SETTING = "KV_HEALTH_NOTIFICATION_CONTACTLIST";
    String KV_HEALTH_SYSLOG_INACTIVITY_DURATION_ALERT_SETTING = "KV_HEALTH_SYSLOG_INACTIVITY_DURATION_ALERT";
    String KV_HEALTH_METRIC_INACTIVITY_DURATION_ALERT_SETTING = "KV_HEALTH_METRIC_INACTIVITY_DURATION_ALERT";
    String KV_HEALTH_METRIC_RETENTION_PERIOD_ALERT_SETTING = "KV_HEALTH_METRIC_RETENTION_PERIOD_ALERT";

    // Sessions Configuration
    String KV_SESSIONS_CONFIG_SETTING = "KV_SESSIONS_CONFIG";

    /**
     * Backs getDefaultMessage, which returns exactly this value.
     */
    public String getStringSetting();

    public void setStringSetting(String value);

    /**
     * Backs restoreDefaults, which returns this result unchanged.
     */
    public boolean isDefaultSet();

    /**
     * Implementations that do not override this throw on every call.
     */
    public default String describeSetting()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Backs setEulaAccepted, whose result is this method's result.
     */
    public boolean setEnabled(boolean enable);

    /**
     * Backs isEulaAccepted.
     */
    public boolean isRegistered();

    /**
     * getValue, getSetting and getStringValue all reduce to get(key), so they return the same
     * value for any key; setValue likewise reduces to put(key, value).
     */
    public default String getValue(String key)
    {
        return get(key);
    }

    public default void setValue(String key, String value)
    {
        put(key, value);
    }

    // The callers name the same settings in other forms.
    public default String getSetting(String key)
    {
        return get(key);
    }

    public default String getStringValue(String key)
    {
        return get(key);
    }

    /** The block message. */
    public default String getDefaultMessage()
    {
        return getStringSetting();
    }

    /** Puts the standard block message back. */
    public default boolean restoreDefaults()
    {
        // Nothing is written here; the call only returns isDefaultSet(), so any restoring has to
        // happen inside that implementation.
        return isDefaultSet();
    }

    public default boolean setEulaAccepted(boolean accepted)
    {
        // The accepted flag goes to setEnabled; it is not stored under EULA_ACCEPTANCE_SETTING.
        return setEnabled(accepted);
    }

    public default boolean isEulaAccepted()
    {
        // Reads the registration state as the EULA flag; the EULA_ACCEPTANCE key is not consulted
        // here.
        return isRegistered();
    }

}
