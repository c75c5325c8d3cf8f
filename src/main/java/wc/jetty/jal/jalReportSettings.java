/*
 * Reads and writes report settings for the web UI, mostly as JSON strings. The values come from
 * two static stores: the shared cfsCfgMaster held in cfg and the CfsData.reportStore key/value
 * store. Instance methods read cfg, which is set only by the constructor, so an instance must be
 * built before they run. Static methods go straight to CfsData.reportStore and need no instance.
 * The setters take string maps from the request, check or normalize the values, push them into cfg
 * and then call cfg.applyChanges once. Failures are logged rather than thrown, except in
 * setAdvancedOptions. The class also lists report style names from props.jar and renders a style
 * preview.
 */
package wc.jetty.jal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CfsData;
import unnamed.BrowserUserAccountManager;
import unnamed.ClassificationIoManager;
import unnamed.CipherKey;
import unnamed.IntParser;
import unnamed.JarResourceLoader;
import unnamed.NetworkInterfaces;
import unnamed.PathValidator;
import unnamed.ReportConstants;
import unnamed.ReportType;
import unnamed.SettingsRequest;

import wc.browser.accounts.browserUserAccountData;
import wc.cf.server.cfsCfgMaster;
import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;
import wc.utils.array.array;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;

/**
 * JSON getters and setters for report settings, backed by the static cfg and CfsData stores.
 */
public class jalReportSettings
{
    private static final String CURRENT_CLASS_NAME = "jalReportSettings";

    /**
     * Static field shared by all instances; every construction reassigns it from
     * CfsData.cfsConfig.
     */
    private static cfsCfgMaster cfg = null;
    private static CfsData data = null;

    public jalReportSettings()
    {
        cfg = CfsData.cfsConfig;
        data = array.getInstance().dataGet();
    }

    public final Object cfgGet(String key)
    {
        return cfgGet(key, null);
    }

    /**
     * Resolves only two keys. "language" is matched case-sensitively and read from reportStore
     * with the report default. "interactive_password_required" is matched ignoring case. Any other
     * key, or a null lookup result, returns retval.
     */
    public final Object cfgGet(String key, Object retval)
    {
        Object ret = null;

        if (key.equals("language"))
        {
            ret = CfsData.reportStore.getValueOrDefault("language", ReportConstants.getDefaultLanguage());
        }
        else if (key.equalsIgnoreCase("interactive_password_required"))
        {
            ret = cfg.isEncryptionRequired();
        }
        if(ret==null) ret = retval;

        return ret;
    }

    /**
     * Updates the report language setting.
     *
     * @param settings
     * @return true if the setting was set.
     */
    public boolean cfgSet(Map<String,String> settings)
    {
        // Returns true only when setLanguage succeeded. It returns false when the requested
        // language equals the current one or when a throwable occurs before setLanguage.
        String FUNC = "cfgSet";
        final String currentLanguage = CfsData.cfsConfig.getLanguage();
        final String requestedLanguage = settings.get("language");
        boolean set = false;

        try {
            /**
             * Apply the language only if it differs from what the
             * system is set to.
             */
            if ( !currentLanguage.equals(requestedLanguage) )
            {
                // reset the localized class names so they get retranslated.
                classificationManager categories = classificationManager.getInstance();

                for(classification cls : categories.getClassificationSet())
                {
                    cls.localizedNameSet("");
                }

                new ClassificationIoManager().writeOut(categories);

                set = CfsData.cfsConfig.setLanguage(requestedLanguage);

                if ( set )
                {
                    if(logging.getInstance().pminReady())
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, FUNC, ReportType.describeAll());

                    // The list is refreshed only after a successful setLanguage, so it is rebuilt
                    // under the new language.
                    listhackInterface.getInstance().refresh();

                    if(logging.getInstance().pminReady())
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, FUNC, listhackInterface.getInstance().toString());

                    if(logging.getInstance().pminReady())
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, FUNC, "Report Language changed to \"" + CfsData.cfsConfig.getLanguage() + "\"");

                    CfsData.cfsConfig.isAvailable();

                    // Sets the blocked-message file to its own current value after the language
                    // change.
                    CfsData.cfsConfig.setBlockedMessageFile(CfsData.cfsConfig.getBlockedMessageFile());
                }
            }
            else
            {
                if(logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, FUNC, "Report Language not changed.");
            }

        }
        catch(Throwable t)
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "setSecureBrowser", "ERROR: submitting report. " + settings);
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "setSecureBrowser", t);

            // Stores the throwable's class name as the error code for the request's session
            // instead of rethrowing.
            jalCommon.setErrorCode(settings.get("session"), t.getClass().getName());
        }
        return set;
    }

    /**
     * Each flag is parsed with Boolean.valueOf, so any stored text other than "true" in any case
     * reads as false. The defaults are true for check_logfiles and false for the other three
     * flags.
     */
    public static final String getAdvancedOptions()
    {
        JSONObject advancedSettings = new JSONObject();
        try {
            advancedSettings.put("check_logfiles", Boolean.valueOf(CfsData.reportStore.getValueOrDefault("check.logfiles.reports", "true")).booleanValue());
            advancedSettings.put("compress_reports", Boolean.valueOf(CfsData.reportStore.getValueOrDefault("compress.reports", "false")).booleanValue());
            advancedSettings.put("add_id", Boolean.valueOf(CfsData.reportStore.getValueOrDefault("addExtraIdToAuditDetails", "false")).booleanValue());
            advancedSettings.put("force_no_data", Boolean.valueOf(CfsData.reportStore.getValueOrDefault("forceNoDataAuditReports", "false")).booleanValue());
            // The stored maxUrlsWithHyperlinks text is kept as-is by setAdvancedOptions, so it is
            // parsed here, with 40000 given as both the store default and the parser's first
            // argument.
            advancedSettings.put("maxUrlsWithHyperlinks", IntParser.parseInt(40000, CfsData.reportStore.getValueOrDefault("maxUrlsWithHyperlinks", "40000")));
        }
        catch(JSONException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "getAdvancedOptions", "ERROR: Could not get advanced options for report settings.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getAdvancedOptions", e);
        }
        return advancedSettings.toString();
    }

    public final String getInteractiveReportOptions()
    {
        List<String> list;

        list = NetworkInterfaces.getLocalAddresses();
        JSONObject interactiveSettings = new JSONObject();
        try {
            // A single local address is sent as a plain string. Zero or several addresses are sent
            // as an array with "default_internal" and the configured "selected_internal" choice,
            // so the client must handle both shapes.
            if (list.size() == 1)
            {
                interactiveSettings.put("internalserver", list.get(0));
            }
            else
            {
                interactiveSettings.put("default_internal", true);
                interactiveSettings.put("internalserver", list);
                interactiveSettings.put("selected_internal", cfg.getInternalServer());
            }

            // A non-empty getLastWarning value takes priority over the detected external address.
            if (cfg.getLastWarning() == null || cfg.getLastWarning().equals(""))
            {
                interactiveSettings.put("externalserver", NetworkInterfaces.getExternalAddress());
            }
            else
            {
                interactiveSettings.put("externalserver", cfg.getLastWarning());
            }

            // A LinkedHashMap keeps the insertion order, so the choices reach the client in order
            // from 1 day to 3 years. Each key is a number of days, for example "1095" for 3 years.
            LinkedHashMap<String, String> expiration = new LinkedHashMap<>();
                expiration.put("1", "1 day");
                expiration.put("7", "7 days");
                expiration.put("30", "30 days");
                expiration.put("90", "90 days");
                expiration.put("365", "1 year");
                expiration.put("1095", "3 years");
            interactiveSettings.put("expiration_values", expiration);
            // The current cache days are sent as a string so they match the string keys of
            // expiration_values.
            interactiveSettings.put("selected_expiration", ""+cfg.getCacheDays());

            String path = "";
            // An empty cache directory falls back to the product's created interactive reports
            // path.
            if ( cfg.getCacheDirectory().equals("") )
            {
                path = utilProductPaths.createInteractiveReportsPath();
            }
            else
            {
                path = cfg.getCacheDirectory();
            }
            interactiveSettings.put("storage_dir", path);

            interactiveSettings.put("passwordrequired", cfg.isEncryptionRequired());
        }
        catch (JSONException e)
        {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "getAdvancedOptions", "ERROR: Could not get interactive report options for report settings.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getAdvancedOptions", e);
        }
        return interactiveSettings.toString();
    }


    /**
     * Collects style names from props.jar entries under include<sep>report<sep>styles<sep>. For
     * example, with "/" the prefix is 22 characters long. The search for the separator starts at
     * index 21 and finds the trailing separator, so "include/report/styles/blue/report.css" gives
     * n = "blue/report.css" and adds "blue". Files sitting directly in styles have no further
     * separator and are skipped. Each file under a style folder adds that folder's name, so the
     * same name can appear more than once.
     */
    private static ArrayList<String> getReportIncludeList()
    {
        StringBuffer path = new StringBuffer();
        ArrayList<String> list = new ArrayList<>();

        path.append("include");
        path.append(utilProductPaths.getJarFileSeparator());
        path.append("report");
        path.append(utilProductPaths.getJarFileSeparator());
        path.append("styles");
        path.append(utilProductPaths.getJarFileSeparator());

        ArrayList<String> m = JarResourceLoader.listEntries(utilProductPaths.createRootPath("props.jar"));

        for(String mem : m)
        {
            if (mem.startsWith(path.toString()))
            {
                // Directory entries are recognised by a literal "/", whatever getJarFileSeparator
                // returns.
                if (!mem.endsWith("/"))  // not directories
                {
                    String n = mem.substring(mem.indexOf(utilProductPaths.getJarFileSeparator(), path.length()-1)+1, mem.length());

                    int e = n.indexOf(utilProductPaths.getJarFileSeparator());
                    if (e >= 0)
                    {
                        list.add(n.substring(0,e));
                    }
                }
            }
        }
        return list;
    }

    public static final ArrayList<String> getReportStyles()
    {
        return getReportIncludeList();
    }

    /**
     * Formats the shared styletemplate.html with two arguments: the style's report.css text, or ""
     * when missing, first and the style name second. If the template entry can't be read, the
     * template is empty and the result is the format of "".
     */
    public final String previewReportTemplate(String item)
    {
        Object [] objCss = {"",item};
        byte[] data;
        StringBuffer template = new StringBuffer();

        String fs = utilProductPaths.getJarFileSeparator();

        String tpl = "include" + fs + "report" + fs + "styles" + fs + "styletemplate.html";
        String css = utilProductPaths.createRootPath("props.jar");

        data = JarResourceLoader.readEntry( css,  tpl);
        if ( data != null)
        {
            template.append(new String(data));
        }

        data = JarResourceLoader.readEntry( css,  "include" + fs + "report" + fs + "styles" + fs + item + fs + "report.css");
        if (data != null) objCss[0] = new String(data);

        return utilProperties.format(template.toString(), objCss);
    }

    public static final String getCurrentReportStyle()
    {
        return CfsData.reportStore.getValueOrDefault("style", "default");
    }

    public static final void setReportStyle(String style)
    {
        CfsData.reportStore.setValue("style", style);

        if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME,"setReportStyle", "set style to("+style+")");

        // Forwards the new style to secondaries only when some exist, after it has been stored
        // locally.
        if ( array.getInstance().hasSecondaries() )
        {
            new SettingsRequest().setReportStyle(array.getInstance().arraysCommGet());
        }
    }

    /**
     * Enables and sets the Visit Filter to the provided value from the settings
     * object if enabled; otherwise disables the Visit Filter
     *
     * @param settings
     */
    public final void setVisitFilterSettings(HashMap<String, String> settings)
    {   /** 
         * settings:
         *  enable
         *  visit_filter_value
         */
        String FUNC = "setVisitFilterSettings";

        try
        {
            String enableFilter = settings.get("enable");
            // 3L is given to parseLong along with the raw visit_filter_value text.
            long threshold = IntParser.parseLong(3L, settings.get("visit_filter_value"));
            //Alter the visit filter if it has changed
            if (((enableFilter.equals(ReportConstants.enabledValue()) && cfg.hasLastSeenTime() && threshold == cfg.getLastSeenTime()) || (enableFilter.equals(ReportConstants.disabledValue()) && !cfg.hasLastSeenTime())))
            {
                if(logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, FUNC, "nothing has changed. nothing to apply.");
            }
            else
            {
                // Any case of "true" enables the filter with the threshold. Any other value
                // disables it by storing -1 and the "off" state.
                if (enableFilter.equalsIgnoreCase("true"))
                {
                    cfg.setLastSeenTime(threshold);
                    cfg.setVisitFilterState("on");
                }
                else
                {
                    cfg.setLastSeenTime(-1L);
                    cfg.setVisitFilterState("off");
                }
                // A false result from applyChanges is only logged; the method returns normally
                // either way.
                if(cfg.applyChanges()==false && logging.getInstance().perrReady())
                {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, FUNC, "ERROR:Visit Filter was not applied properly.");
                }
            }

        }catch(Exception e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, FUNC, "ERROR:Visit Filter settings not applied properly.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, FUNC, e);
        }
    }

    /**
     * Enables and disables the dashboard settings as specified in the provided
     * settings object.
     *
     * @param settings
     */
    public final void setDashboardSettings(HashMap<String,String> settings)
    {   /**
         * settings:
         *  importing_dashboard
         *  use_bulk
         *  use_linking
         */
        try
        {
            String importingDashboard = settings.get("importing_dashboard");
            String bulk = settings.get("use_bulk");
            String linking = settings.get("use_linking");

            //Enable or disable dashboard importing
            cfg.setImportingDashboard(importingDashboard);
            cfg.setUseBulk(bulk);
            cfg.setUseLinking(linking);

            if (cfg.applyChanges()==false && logging.getInstance().perrReady())
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "setDashboardSettings", "ERROR:Importing Data for Dashboard Database settings not applied properly.");
            }
        }
        catch(Exception e)
        {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "setDashboardSettings", "ERROR:Importing Data for Dashboard Database settings not applied properly.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "setDashboardSettings", e);
        }
    }

    /**
     * Maps request keys to store keys. Only keys present in the request are put into props, and
     * each boolean is rewritten as "true" or "false" by Boolean.valueOf, so "yes" is stored as
     * "false". Unlike the other setters, the method declares Exception and doesn't catch anything.
     */
    public static final void setAdvancedOptions(HashMap<String,String> advancedSettings) throws Exception
    {   // inputs:
        //      check_logfiles (boolean)
        //      compress_reports (boolean)
        //      add_id (boolean)
        //      force_no_data (boolean)
        //      maxUrlsWithHyperlinks (integer)
        HashMap<String, String> keys = new HashMap<>();
        keys.put("check_logfiles", "check.logfiles.reports");
        keys.put("compress_reports", "compress.reports");
        keys.put("add_id", "addExtraIdToAuditDetails");
        keys.put("force_no_data", "forceNoDataAuditReports");

        HashMap<String, String> props = new HashMap<>();

        for(Map.Entry<String,String> k : keys.entrySet())
        {
            if ( advancedSettings.containsKey( k.getKey() ) )
                props.put(k.getValue(), (Boolean.valueOf( advancedSettings.get( k.getKey() ))).toString());
        }

        if ( advancedSettings.containsKey( "maxUrlsWithHyperlinks" ))
        {
            // Stored unparsed; getAdvancedOptions does the parsing when it reads the value back.
            props.put( "maxUrlsWithHyperlinks", advancedSettings.get("maxUrlsWithHyperlinks") );
        }

        CfsData.reportStore.setAll( props );
    }

    public final String getDashboardSettings()
    {
        JSONObject settings = new JSONObject();
        try {
            // Each value is sent as a string by concatenation with "".
            settings.put("importing_dashboard", ""+cfg.importingDashboardGet());
            settings.put("use_bulk", ""+cfg.isAutoStopEnabled());
            settings.put("use_linking", ""+cfg.isRestartOnFailure());
        }
        catch(JSONException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "getDashboardSettings", "ERROR: Could not get dashboard setings for report settings.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getDashboardSettings", e);
        }
        return settings.toString();
    }

    /**
     * Retrieves a JSON String representing the Visit Filter settings for
     * display in the report settings menu
     * 
     * @return
     */
    public final String getVisitFilterSettings()
    {   /** 
         * settings:
         *  visit_filter_enabled
         *  visit_filter_value
         */
        JSONObject settings = new JSONObject();
        try {
            settings.put("visit_filter_enabled", ""+ cfg.hasLastSeenTime());
            // "3" is given to IntParser.format along with the stored last-seen time.
            settings.put("visit_filter_value", IntParser.format("3", cfg.getLastSeenTime()));
        }
        catch(JSONException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "getVisitFilterSettings", "ERROR: Could not get visit filter setings for report settings.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getVisitFilterSettings", e);
        }
        return settings.toString();
    }

    public static final String getFilenameFormat()
    {
        String i[] = ReportConstants.getFilenameFormats();
        // "0" is the store default for the index, and 0 is also passed to parseInt along with the
        // stored text. The chosen format name is sent as "default" next to the full list in
        // "pulldown".
        String d = ReportConstants.getFilenameFormat(IntParser.parseInt(0, CfsData.reportStore.getValueOrDefault("filenameFormatIndex", IntParser.format("0", 0))));
        JSONObject settings = new JSONObject();

        try {
            settings.put("pulldown", i);
            settings.put("default", d);
        } catch(JSONException e) {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "getFilenameFormat", "ERROR: Could not get filename format for report settings.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "getFilenameFormat", e);
        }
        return settings.toString();
    }

    public static final void setFilenameFormat(String filenameFormat)
    {
        // Stores the client's text unchanged as the index; getFilenameFormat parses it later.
        CfsData.reportStore.setValue("filenameFormatIndex", filenameFormat);
    }

    /**
     * Each setting is applied only when its key is present, except externalserver, which is reset
     * to "" when missing or empty. A thrown exception skips the remaining setters and
     * applyChanges, and earlier setter calls stay made.
     */
    public final void setInteractiveReportOptions(HashMap<String,String> settings)
    {
        String FUNC = "setInteractiveReportOptions";
        try {
            String value;
            if (settings.containsKey("internalserver")) // isInternal
            {
                value = settings.get("internalserver");

                // An internal server is accepted only if it is one of this host's local addresses;
                // other values are ignored silently.
                if (value != null && !value.equals("") && (NetworkInterfaces.getLocalAddresses().contains(value)))
                {
                    if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, FUNC, "Setting internal server to(" +value+")");
                    cfg.setInternalServer(value);
                }
            }

            // if external is empty, reset it.
            value = settings.get("externalserver"); // externalIp
            if (value != null && !value.equals(""))
            {
                if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, FUNC, "Setting external server to(" +value+")");
                cfg.setExternalServer(value);
            }
            else
            {
                if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, FUNC, "Resetting external server to empty");
                cfg.setExternalServer("");
            }

            // expires
            value = settings.get("expiration");
            if (value != null)
            {
                if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, FUNC, "Setting expiration to(" +value+")");
                cfg.setExpiration(value);
            }

            // storage_dir
            value = settings.get("storage_dir");
            if( value != null )
            {
                PathValidator validator = new PathValidator();
                // A valid but non-normalized path is normalized and then checked again; the path
                // is stored only if that second check passes.
                if (PathValidator.isValid(value) && !validator.isNormalized(value)) value = PathValidator.normalize(value);
                if (PathValidator.isValid(value))
                {
                    if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, FUNC, "Setting report storage location to(" +value+")");
                    cfg.setStorageDirectory(value);
                }
            }

            value = settings.get("passwordrequired");
            if ( value != null )
            {
                cfg.setPasswordRequired(value);
                if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, FUNC, "Interactive Report Password Required ("+value+"): " + cfg.isEncryptionRequired());
            }

            value = settings.get("password");
            // The literal "EMPTY" leaves the stored password unchanged.
            if(value != null && !value.equals("EMPTY"))
            {
                Optional<browserUserAccountData> opt = BrowserUserAccountManager.getInstance().findAccount("report_viewer");

                if(opt.isPresent())
                {
                    // Clears the temporary flag and stores the CipherKey-encoded password bytes on
                    // the report_viewer account. Nothing happens if that account doesn't exist.
                    opt.get().tempSet(false);
                    opt.get().passwordSet( CipherKey.getInstance().encode(value.getBytes()) );

                    //Save the updated value:
                    BrowserUserAccountManager.getInstance().scheduleSave();
                }
            }

            // A single applyChanges call follows all the cfg setters above; a false result is only
            // logged.
            if (cfg.applyChanges() == false && logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, FUNC, "ERROR:Interactive reports was not applied properly.");
        }
        catch(Exception e)
        {
            if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, FUNC, "ERROR:Interactive reports settings was not applied properly.");
            if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, FUNC, e);
        }
    }
}
