/*
 * Serves the cloud administration backend: each public method takes string or primitive inputs,
 * reads or changes customer licenses, logins, subnets, proxies, feature flags or maintenance
 * notices through the ServiceLocator facades, and returns a JSON string. Most methods follow one
 * pattern: look up a LicenseInfo2 by customer id or serial, copy selected fields into a
 * JSONObject, and add "success" or collect {"msg": ...} objects under "error". Writes usually pair
 * a license save with a per-serial customer data value. Feature changes then call resetConfig
 * followed by notifyConfigured so the running customer picks up the change. The shared state is
 * the static config captured by the constructor, which startProfiling reads, and the static
 * serializer used by getProxyList.
 */
package wc.jetty.jal.cloud;

import unnamed.ProductConfigurationInterfaceFactory;
import com.google.common.net.InetAddresses;
import com.wc.reporter.metric.client.MetricClient;
import com.wc.reporter.metric.client.models.DailyCumulativeIndicesData;
import com.wc.reporter.metric.client.queries.SizeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.CfsData;
import unnamed.AppLogger;
import unnamed.ExpirationParser;
import unnamed.IntParser;
import unnamed.ServiceStatusEvent;
import unnamed.WavecrestCloudFacade;
import unnamed.EmailType;
import unnamed.ExtraDataEvent;
import unnamed.TaskPair;
import unnamed.StatsHolder;
import unnamed.LicenseInfo2;
import unnamed.DataRuntimeException;
import unnamed.DeviceAddress;
import unnamed.GroupAccessList;
import unnamed.LoginAuditLog;
import unnamed.LoginAccount;
import unnamed.CustomerAccount;
import unnamed.ZonedTimeSpan;
import unnamed.NamedCounter;
import unnamed.OriginationSubnet;
import unnamed.ValueCollection;
import unnamed.NamedValueList;
import unnamed.PairingCode;
import unnamed.ConfigBuilder;
import unnamed.AccountStore;
import unnamed.ReportRenderer;
import unnamed.ServerGroupConverter;
import unnamed.StorageUsageNotifyTask;
import unnamed.ConnectionInfo;
import unnamed.MetricServerConfiguration;

import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.jalHelp;
import wc.proxy.proxyThreads;
import wc.utils.logging.logging;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;

public class WavecrestAdministration {
    /**
     * Converts a proxy session-store entry (NamedValueList) into the JSON object that getProxyList
     * then extends with a customers array.
     */
    private static final ServerGroupConverter PAC_FILE_PROXY_DATA_SERIALIZER = new ServerGroupConverter();

    /**
     * Static, so every instance shares it; each construction overwrites it with CfsData.cfsConfig.
     * startProfiling reads the profile file path from it, so an instance must have been
     * constructed before profiling starts.
     */
    private static cfsCfgMaster config = null;
    
    public WavecrestAdministration() {
        config = CfsData.cfsConfig;
    }
    
    /**
     * Builds main, sub, vm, version and manualversion. "sub" is the first matching product flag in
     * the order cloud, appliance, proxy, reporter, directory agent, and falls back to "other" when
     * none match.
     */
    public String getProductType() throws JSONException {
    	JSONObject obj = new JSONObject();
    	obj.put("main", cfsCfgMaster.productInfo.isCyblock() ? "cyblock" : "cyfin");
    	String sub="other";
    	if (cfsCfgMaster.productInfo.isCloud())
    		sub = "cloud";
    	else if (cfsCfgMaster.productInfo.isAppliance())
    		sub = "appliance";
    	else if (cfsCfgMaster.productInfo.isProxy())
    		sub = "proxy";
    	else if (cfsCfgMaster.productInfo.isReporter())
    		sub = "reporter";
    	else if (cfsCfgMaster.productInfo.isDirectoryAgent())
    		sub = "directoryagent";
    	obj.put("vm", cfsCfgMaster.productInfo.getVmName());
    	obj.put("sub", sub);
    	obj.put("version", cfsCfgMaster.productInfo.getVersion());
    	// The manual version needs at least three dot-separated parts, and the first three are
    	// joined without separators: "9.2.1" gives "921" and a fourth part is dropped. Fewer than
    	// three parts throws ArrayIndexOutOfBoundsException.
    	String[] toks = cfsCfgMaster.productInfo.getManualVersion().split("\\.");
    	obj.put("manualversion", String.format("%s%s%s", toks[0], toks[1], toks[2]));
    	return obj.toString();
    	
    }
    
    public String getSystemInformation() throws JSONException{
        JSONObject obj = new JSONObject();
        obj.put("product", cfsCfgMaster.productInfo.getProductName());
        obj.put("version", cfsCfgMaster.productInfo.getVersion() + " b" + cfsCfgMaster.productInfo.getBuildNumber());
        // Uses the formatted release time when one is set, otherwise the stored release date
        // string as it is.
        obj.put("releaseDate", null != cfsCfgMaster.productInfo.releaseTime ? Configs.formatDateTime(cfsCfgMaster.productInfo.releaseTime) : cfsCfgMaster.productInfo.releaseDate);
           
        // getSystemStatus returns a JSON string; its status keys are checked below in severity
        // order.
        String result = new jalHelp().getSystemStatus(null,null);
               
        JSONObject json = new JSONObject(result);
        
        // The first key found wins: cfg_error gives severity 2, cfg_warning 1, cfg_ok 0. With none
        // present the status stays "UNKNOWN" with severity -1, and an error message hides any
        // warning present at the same time.
        String results="UNKNOWN";
        int severity = -1;
        if (json.has("cfg_error")) {
            results = json.getString("cfg_error");
            severity = 2;
        } else if (json.has("cfg_warning")) {
            results = json.getString("cfg_warning");
            severity = 1;
        } else if (json.has("cfg_ok")) {
            results = json.getString("cfg_ok");
            severity = 0;
        }
        obj.put("overall_status", results);
        obj.put("overall_status_severity", severity);
        
        obj.put("system_time", Configs.formateDateTime(System.currentTimeMillis()));
        
        obj.put("success", "1");
        return obj.toString();           
    }
    
    
    
    
    public int addNewTestCustomer(String serial, int port, String organization) throws WavecrestCloudFacade.CustomerException {
        List<OriginationSubnet> subs = new ArrayList<OriginationSubnet>();
        
        OriginationSubnet osub = new OriginationSubnet();
        osub.setNetworkAddress("127.0.0.1");
        osub.setSubnetMask("255.255.255.255");
        osub.setSerialNumber(serial);
        subs.add(osub);

        LoginAccount logon = new LoginAccount();
        logon.setAccountType("cloudadmin");
        logon.setSerialNumber(serial);
        logon.setFirstName(organization);
        logon.setRoot(true);

        LicenseInfo2 info = new LicenseInfo2();
        info.setCompanyName("Test Company");
        info.setNumUsers(100);
        info.setSerial(serial);
        info.setStatus(0); // enabled
        info.setPort(port);
        info.setNotes("Full");
        info.setExpirationPeriod("2yr");
        
        return ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).addCustomer(logon, subs, info, 0, false, false);
    }
    
    /**
     * Validates every field first, collecting each problem as a {"msg": ...} object under "error",
     * and only creates the customer when no error was found. On success the response holds the new
     * company's JSON and "success" instead of "error".
     */
    public String addNewCustomer(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONObject obj = new JSONObject();
        JSONArray errors = new JSONArray();
        
        obj.put("error", errors);
        
        // JSONArray.put with a Map wraps it in a JSONObject, so each error ends up as {"msg":
        // "..."}; the double-brace HashMap is an anonymous subclass filled in its initializer.
        // isNumeric accepts digits only, so "-5" or "5.0" fails here.
        if (!StringUtils.isNumeric(json.getString("numusers")))
            errors.put(new HashMap<String, String>(){{put("msg", "Number of users must be a valid number.");}});
        
        if (!StringUtils.isNumeric(json.getString("port")))
            errors.put(new HashMap<String, String>(){{put("msg", "Port must be a valid number.");}});
        
        if (!StringUtils.isNumeric(json.getString("allowedlogons")))
            errors.put(new HashMap<String, String>(){{put("msg", "Allowed Logons must be a valid number.");}});
        
        // The range and in-use checks only run on numeric ports and are independent, so one bad
        // port can add several messages. "0" gets "greater than 0". "70000" gets both "less than
        // 65536" and "currently in use", because binding a ServerSocket to 70000 throws and
        // isPortInUse treats any exception as in use.
        if (StringUtils.isNumeric(json.getString("port")) && json.getInt("port")<1)
            errors.put(new HashMap<String, String>(){{put("msg", "Port must be greater than 0.");}});
        
        if (StringUtils.isNumeric(json.getString("port")) && json.getInt("port")>65535)
            errors.put(new HashMap<String, String>(){{put("msg", "Port must be less than 65536.");}});
        // isPortInUse probes by binding on this host, so it only detects ports that a local
        // process holds at this moment, not ports already assigned to another customer's license.
        if(StringUtils.isNumeric(json.getString("port")) && isPortInUse(json.getInt("port"))){
        	errors.put(new HashMap<String, String>(){{put("msg", "Port is currently in use");}});
        }
        if (!StringUtils.isNumeric(json.getString("serialnumber")))
            errors.put(new HashMap<String, String>(){{put("msg", "Serial number must be a valid number.");}});
            
        // A non-numeric serial becomes 0 here and has already been reported above, so the range
        // check only adds messages for numeric values: "70000" fails with the range message.
        int serial = StringUtils.isNumeric(json.getString("serialnumber")) ? Integer.parseInt(json.getString("serialnumber")) : 0;
        if (serial<0 || serial > 65535)
            errors.put(new HashMap<String, String>(){{put("msg", "Serial number must be > 0 and <= 65535");}});
        
        // -1 means no custom date was given; the license then takes its expiration from
        // "expirationperiod" further down.
        long expTime=-1;
        if (json.opt("expirationdate") != null && !json.get("expirationdate").equals("") && json.get("expirationdate") instanceof String) {
            // The pattern accepts MM/dd/yyyy with month 01-12 and day 01-31; ExpirationParser does
            // the actual conversion to a time value.
            if (((String) json.get("expirationdate")).matches("^(1[0-2]|0[1-9])/(0[1-9]|[1-2][0-9]|3[0-1])/[0-9]{4}$"))
                expTime = ExpirationParser.parseExpiration(json.getString("expirationdate"));
            else {
                errors.put(new HashMap<String, String>(){{put("msg", "Invalid custom expiration date.");}});
            }
        }
        
        List<OriginationSubnet> subs = new ArrayList<OriginationSubnet>();

        // Each entry must be "address/mask" with both parts accepted by
        // InetAddresses.isInetAddress. Entries without a slash are skipped with no error and no
        // subnet. Each invalid part adds its own message, and that entry is left out.
        JSONArray ips = json.getJSONArray("ips");
        for(int i=0;i<ips.length();i++){
            String strIP = ips.getString(i);
            
            int slashPos = strIP.indexOf("/");
            if (slashPos > -1) {
            	String ip = strIP.substring(0,slashPos);
                String mask = strIP.substring(slashPos+1);
                boolean isValid = true;
                if (!InetAddresses.isInetAddress(ip)) {
                    errors.put(new HashMap<String, String>(){{put("msg", "Invalid ip address.");}});
                    isValid = false;
                }
                if (!InetAddresses.isInetAddress(mask)) {
                    errors.put(new HashMap<String, String>(){{put("msg", "Invalid subnnet address.");}});
                    isValid = false;
                }
                
                if (isValid) {
	                OriginationSubnet osub = new OriginationSubnet();
	            	osub.setNetworkAddress(ip);
	            	osub.setSubnetMask(mask);
	            	osub.setSerialNumber(json.getString("serialnumber"));
	            	subs.add(osub);
                }
            }
		}

        // Returning here means nothing has been written yet, because every check above runs before
        // any store call.
        if(errors.length() > 0 ){
            return obj.toString();
        }
    
        LoginAccount logon = new LoginAccount();
        logon.setAccountType("cloudadmin");
        logon.setSerialNumber(json.getString("serialnumber"));
        logon.setFirstName(json.getString("username"));
        logon.setRoot(true);
        
        LicenseInfo2 info = new LicenseInfo2();
        info.setCompanyName(json.getString("company"));
        info.setNumUsers(Integer.parseInt(json.getString("numusers")));
        info.setSerial(json.getString("serialnumber"));
        info.setStatus(0); // enabled
        info.setPort(Integer.parseInt(json.getString("port")));
        // Only a lictype of exactly "demo" marks the license as an evaluation; any other value, or
        // no lictype, is stored as "Full".
        if(json.has("lictype") && json.getString("lictype").equals("demo"))
            info.setNotes("Evaluation");
        else
            info.setNotes("Full");
        info.setReportingEnabled(json.getBoolean("reporting"));
        // logfiledownload and time_zone are optional and default to false and the JVM's default
        // zone id. reporting, activedirectory and allowedlogons are read with throwing getters, so
        // they are required.
        info.setLogfileDownloadEnabled(json.optBoolean("logfiledownload", false));
        info.setActiveDirectoryEnabled(json.getBoolean("activedirectory"));
        info.setAllowedLogons(json.getInt("allowedlogons"));
        info.setTimeZone(json.optString("time_zone", ZoneId.systemDefault().getId()));
        
        // "msp" maps to account type 2 and "hybrid" to 4, both compared ignoring case. Any other
        // value leaves the account type as LicenseInfo2 sets it, and getAccountType labels every
        // value other than 2, 3 and 4 as "individual".
        String actType = json.optString("accounttype", "individual");
        if(actType.equalsIgnoreCase("msp"))
            info.setAccountType(2);
        else if( actType.equalsIgnoreCase("hybrid"))
            info.setAccountType(4);
        
        // A valid custom date overrides the expiration period. "expirationperiod" is only read,
        // and is then required, when no custom date was given.
        if (expTime != -1) {
            info.setExpiration(expTime);
        } else {
            info.setExpirationPeriod(json.getString("expirationperiod"));
        }
        
        try {
            // An mspid of -1 is passed when the request names none. The returned id is used to
            // reload the license, so the response shows what was stored.
            int custId = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).addCustomer(
                logon,
                subs,
                info,
                json.optInt("mspid", -1),
                true,
                true
            );
            obj.put("newcompany", companyInfoToJson(ServiceLocator.getDefaultAccess().findLicense(String.valueOf(custId))));
        }
        catch(WavecrestCloudFacade.CustomerException ex) {
            // Carries the facade's numeric error code along with its message, so addCustomer
            // failures can be told apart from the validation messages, which have no code.
            errors.put(new HashMap<String, String>(){{put("code", String.valueOf(ex.getErrorCode().getCode())); put("msg", ex.getErrorCode().getMessage());}});
            ex.printStackTrace(System.out);
        }
        catch (DataRuntimeException ex) {
            ex.printStackTrace(System.out);
            errors.put(new HashMap<String, String>(){{put("msg", "Unexpected exception occured adding a new customer");}});    
        }

        // Success removes the "error" key entirely rather than leaving an empty array.
        if(errors.length()==0){
            obj.remove("error");
            obj.put("success", "Customer added");
        }
        
        return obj.toString();
    }
    
    /**
     * Lists every license through companyInfoToJson. Customers whose lookups throw
     * DataRuntimeException are left out, and a JSONException leaves the response without a
     * "customers" key.
     */
    public String getCustomerInfos() {
        JSONObject obj = new JSONObject();
        List<LicenseInfo2> infos = ServiceLocator.getDefaultAccess().listLicenses();
        try {
            JSONArray arr = new JSONArray();
            for ( LicenseInfo2 info : infos ) {
                try {
                    arr.put(companyInfoToJson(info));
                } catch (DataRuntimeException ex) {
                    // Skip customers that cannot be looked up
                }
            }
            obj.put("customers", arr);
        } catch (JSONException ex) {

        }
        
        return obj.toString();
    }
        
    /**
     * Maps the stored account type number to its label: 2 "msp", 3 "msp_root", 4 "hybrid", and
     * every other value, including 1, "individual".
     */
    public static String getAccountType(int accountType) {
        switch(accountType) {
            case 2:
                return "msp";
            case 3:
                return "msp_root";
            case 4:
                return "hybrid";
        }
        
        return "individual";
    }
    
    /**
     * Builds the full detail object for one customer from the license plus the account store, ID
     * registry, audit log, policy index and monitored ids. Any DataRuntimeException from those
     * lookups propagates, which lets list callers skip that customer.
     */
    private JSONObject companyInfoToJson(LicenseInfo2 info) throws JSONException, DataRuntimeException {
        JSONObject obj = new JSONObject();
        obj.put("name", info.getCompanyName());
        obj.put("org", ServiceLocator.getDataValue(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME"));
        obj.put("key", info.getCustomerId());
        obj.put("port", info.getPort());
        obj.put("username", ServiceLocator.getAccountStore().findRootLogin(info.getSerialNumber()).getFirstName());
        // Formats the expiration with a new SimpleDateFormat on each call, using the JVM's default
        // time zone.
        obj.put("exp", new SimpleDateFormat("MM/dd/yyyy").format(new Date(info.getExpiration())));
        obj.put("numusers", info.getNumUsers());
        obj.put("serial", info.getSerial());
        if (info.getExpiration() < System.currentTimeMillis()) {
            obj.put("aging", "expired");
        } else {
            // Counts whole days left, truncated: 36 hours remaining gives 1 and 23 hours gives 0.
            // 1000*60*60*24 is 86,400,000, which fits in an int, and dividing the long difference
            // keeps the result long.
            long inDays = (info.getExpiration() - System.currentTimeMillis())/(1000*60*60*24);
            obj.put("aging", inDays);
        }
        
        // The owning MSP's status takes precedence: a status of 2 on the MSP record reports
        // "mspdisabled" whatever the customer's own status is. Otherwise 0 means "active" and any
        // other value "disabled".
        int mspid = ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId());
        if (ServiceLocator.getIdRegistry().getById(mspid).getStatus() == 2) {
            obj.put("status", "mspdisabled");
        } else if ( info.getStatus() == 0 ) {
            obj.put("status", "active");
        } else {
            obj.put("status", "disabled");
        }

        obj.put("profiling", logging.getInstance().pproxyReady(info.getPort()) ? "active" : "disabled");
        // Empty notes are filled from the customer's COMPANYNAME data value, defaulting to "Full".
        // This only changes the in-memory license, since nothing here saves it. Only a value equal
        // to "evaluation" ignoring case yields "demo".
        if ( info.getNotes() == null || info.getNotes().isEmpty() ) {
            info.setNotes(ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()),  ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME", "Full"));
        }
        
        if ( info.getNotes().equalsIgnoreCase("evaluation" ) ) {
            obj.put("lictype", "demo");
        } else {
            obj.put("lictype", "full");
        }

        obj.put("allowedlogons", info.getAllowedLogons());
        obj.put("time_zone", info.getTimeZone() );
        obj.put("usedlogons", ServiceLocator.getAccountStore().countByKey(info.getSerial()));
        obj.put("accounttype", getAccountType(info.getAccountType()));
        // For type-two licenses this is the owning MSP id; otherwise it is the JSON boolean false,
        // so clients must handle either a number or false.
        obj.put("mspid", info.isTypeTwo() ? ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId()) : false );
        // A last-check time of 0 is read as never seen and reported as false instead of a
        // formatted date.
        obj.put("lastproxyactivity", 
            info.getLastCheck() == 0  ? 
                (Object) false 
            : (Object) Configs.formateDateTime(info.getLastCheck())
        );
        
        LoginAuditLog auditLog = ServiceLocator.getLoginAuditStore().findEntry(info.getSerial());
        obj.put("lastinterfacelogon", null == auditLog ? (Object) false: (Object) Configs.formateDateTime(auditLog.getAccessDate().getTime()));

        Integer[] monitored = ServiceLocator.getDefaultAccess().getMonitoredIds(info.getSerial(), 1);
        // Takes the first element of the monitored id array fetched with argument 1, or 0 when the
        // array is null or empty.
        obj.put("currentmonitoredids", null != monitored && monitored.length > 0 ? monitored[0] : 0);
        // Origination subnets
        
        List<OriginationSubnet> subnets = ServiceLocator.getPolicyIndex().listBySerial(info.getSerial());
        JSONArray subArr = new JSONArray();
        for (OriginationSubnet subnet : subnets) {
            JSONObject subObj = new JSONObject();
            subObj.put("key", subnet.getOriginationSubnetId());
            subObj.put("address", subnet.getNetworkAddress());
            subObj.put("mask", subnet.getSubnetMask());
            subArr.put(subObj);
        }
        obj.put("subnets", subArr);
        
        obj.put("modules", getModuleArray(info));
        return obj;
    }
    
    /**
     * Lists enabled modules in a fixed order; "proxy" appears whenever the license has a port
     * above 0, not because of a flag.
     */
    private static JSONArray getModuleArray(LicenseInfo2 info) {
        JSONArray modArr = new JSONArray();
        if (info.isReportingEnabled())
            modArr.put("reporting");
        if (info.isLogfileDownloadEnabled())
            modArr.put("logfiledownload");
        if (info.getPort() > 0)
            modArr.put("proxy");
        if (info.isActiveDirectoryEnabled())
            modArr.put("activedirectory");
        
        return modArr;        
    }

    /**
     * Returns the subnets and login first names of every customer except the one whose license
     * matches serial, so the given customer's own entries do not appear in the lists.
     */
    public String getValidationData(String serial) throws JSONException {
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(serial);
        
        String hideSerial = info == null ? "" : info.getSerial();
                
        JSONObject obj = new JSONObject();
        
        // Loads all subnets and all logins across all customers, so the response grows with the
        // total count.
        List<OriginationSubnet> subnets = ServiceLocator.getPolicyIndex().listAll();
        List<LoginAccount> logons = ServiceLocator.getAccountStore().listAll();
        
        JSONArray subArr = new JSONArray();
        for (OriginationSubnet subnet : subnets) {
            if (subnet.getSerialNumber().equals(hideSerial))
                continue;
            
            JSONObject subObj = new JSONObject();
            subObj.put("address", subnet.getNetworkAddress());
            subObj.put("mask", subnet.getSubnetMask());
            subArr.put(subObj);
        }
        obj.put("subnets", subArr);
        
        JSONArray arrLogons = new JSONArray();
        for (LoginAccount logon : logons) {
            if (logon.getSerialNumber().equals(hideSerial))
                continue;
        
            arrLogons.put(logon.getFirstName());
        }
        obj.put("usernames", arrLogons);
        obj.put("success", "1");
        return obj.toString();
    }
    
    /**
     * Reloads one customer's configuration. When the directory service is on and the status is not
     * 1, the pairing service is shut down before the reset and started again after it, so it
     * restarts under the new configuration.
     */
    public String reloadCustomerConfiguration(String customerId) throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        if (null == info) {
            obj.put("Error", "Invalid Customer Id");
            return obj.toString();
        }

        if ( info.isDirectoryServiceEnabled() && info.getStatus() != 1  ) {
            ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).shutdown();
        }
        
        // resetConfig and notifyConfigured run in this order for the serial, and the monitored ids
        // are cleared afterwards.
        ServiceLocator.resetConfig(DeviceAddress.ofSerial(info.getSerial()));
        ServiceLocator.notifyConfigured(DeviceAddress.ofSerial(info.getSerial()));
        ConnectionInfo.resetMonitoredIds(DeviceAddress.ofSerial(info.getSerial()));
        
        if ( info.isDirectoryServiceEnabled() && info.getStatus() != 1  ) {
            ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).start();
        }
        
        obj.put("success", "1");
        return obj.toString();
    }
    
    /**
     * Compact listing object for one customer, adding storage use as a percentage. Unlike
     * companyInfoToJson it catches DataRuntimeException itself and puts an "error" string into the
     * object. A failing customer therefore still appears in the list, with the fields added before
     * the failure.
     */
    private static JSONObject convertCompanyInfoDataToJSon(LicenseInfo2 info) {
        JSONObject obj = new JSONObject();   
        try {
            obj.put("name", info.getCompanyName());
            if (info.getExpiration() < System.currentTimeMillis()) {
                obj.put("aging", "expired");
            } else {
                long inDays = (info.getExpiration() - System.currentTimeMillis())/(1000*60*60*24);
                obj.put("aging", inDays);
            }
    
            int mspid = ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId());
            if (ServiceLocator.getIdRegistry().getById(mspid).getStatus() == 2) {
                obj.put("status", "mspdisabled");
            } else if ( info.getStatus() == 0 ) {
                obj.put("status", "active");
            } else {
                obj.put("status", "disabled");
            }
            obj.put("serial", info.getSerial());
            obj.put("port", info.getPort());
            obj.put("exp", new SimpleDateFormat("MM/dd/yyyy").format(new Date(info.getExpiration())));

            if ( info.getNotes() == null || info.getNotes().isEmpty() ) {
                info.setNotes(ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME", "Full"));
            }

            if ( info.getNotes().equalsIgnoreCase("evaluation" ) ) {
                obj.put("lictype", "demo");
            } else {
                obj.put("lictype", "full");
            }
            
            obj.put("key", info.getCustomerId());
            obj.put("accounttype", getAccountType(info.getAccountType()));
            obj.put("mspid", info.isTypeTwo() ? mspid : false );
            obj.put("modules", getModuleArray(info));
            
            // Used bytes are converted to GiB by dividing by 1024^3 and compared with the size
            // looked up for the license's low limit: 5 GiB used against a looked-up size of 50
            // gives 10. The DecimalFormat prints at most two decimals and drops trailing zeros, so
            // 10.0 prints "10".
            double gigs = ServiceLocator.getStorage(DeviceAddress.ofSerial(info.getSerial())).getUsedBytes() / (1024.0*1024.0*1024.0);
            double usedpercent = 100 * ( gigs / ReportRenderer.sizeTable.lookupSize(info.getLowLimit()));
            
            DecimalFormat df = new DecimalFormat("##0.##");
            obj.put("storageusage", df.format(usedpercent));
    
        } catch ( DataRuntimeException ex ) {
            obj.put("error", String.format("ERROR: Looking up company info. %s", ex));
        }
        
        return obj;
    }
    
    /**
     * Produces the same objects as getCustomerListing, but only for licenses with reporting
     * enabled, selected through listMatching.
     */
    public String getCustomerListingWithReporting() throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        
        ServiceLocator.getDefaultAccess().listMatching(LicenseInfo2::isReportingEnabled).stream()
                .map(WavecrestAdministration::convertCompanyInfoDataToJSon)
                .forEach(arr::put);
        
        obj.put("customers", arr);
        obj.put("success", "1");
        return obj.toString();
        
    }

    /**
     * Converts every license with convertCompanyInfoDataToJSon; a lookup failure shows up as an
     * "error" field in that entry rather than as a missing entry.
     */
    public String getCustomerListing() throws JSONException {
        JSONObject obj = new JSONObject();
        List<LicenseInfo2> infos = ServiceLocator.getDefaultAccess().listLicenses();

        JSONArray arr = new JSONArray();
        
        infos.stream()
                .forEach((info) -> {
                    arr.put(convertCompanyInfoDataToJSon(info));
                });
            
        obj.put("customers", arr);
        obj.put("success", "1");
        return obj.toString();
    }

    /**
     * Returns only name, status, serial, port and key per customer, without the storage and other
     * lookups of the fuller listings. Customers whose registry lookups throw DataRuntimeException
     * are dropped.
     */
    public String getBasicCustomerListing() throws JSONException {
        JSONObject obj = new JSONObject();
        List<LicenseInfo2> infos = ServiceLocator.getDefaultAccess().listLicenses();
        JSONArray arr = new JSONArray();
        
        for (LicenseInfo2 info : infos) {
            try {
                JSONObject json = new JSONObject();
                json.put("name", info.getCompanyName());

                int mspid = ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId());
                if (ServiceLocator.getIdRegistry().getById(mspid).getStatus() == 2) {
                    json.put("status", "mspdisabled");
                } else if ( info.getStatus() == 0 ) {
                    json.put("status", "active");
                } else {
                    json.put("status", "disabled");
                }

                json.put("serial", info.getSerial());
                json.put("port", info.getPort());
                json.put("key", info.getCustomerId());
                
                arr.put(json);
            }
            catch (DataRuntimeException ex){
                //Ignore here
            }
        }
    
        obj.put("customers", arr);
        obj.put("success", "1");
        return obj.toString();
    }
    
       /**
        * Asks the metric server configured for this serial for one month of daily cumulative index
        * statistics matching the customer's index pattern. Returns empty when there is no
        * configuration, when the query throws anything, or when the client returns null. Failures
        * are logged, not thrown.
        */
       private Optional<DailyCumulativeIndicesData> getMetricIndexUsage(String companyName, String serialNumber) {
        final String METHOD = "getMetricIndexUsage";
        
        Optional<MetricServerConfiguration> metricConfiguration = ServiceLocator.createMetricReporter(serialNumber);
        if( metricConfiguration.isPresent()) {
            // Slashes are stripped from the configured index before it is used as the match
            // pattern.
            String metricPattern = metricConfiguration.get().getIndex().replaceAll("/", "");
            
            if(AppLogger.getLogger().isDebugEnabled()) {
                AppLogger.getLogger().debug("jobQueue", METHOD, String.format("Checking indices for matching pattern %s for customer %s", metricPattern, companyName));
            }
                
            // try-with-resources closes the client after the single query. The timeout is
            // 60*10*1000 = 600,000 ms, which is ten minutes.
            try(MetricClient metricClient = MetricClient.newBuilder()
               .addMasterMetric(metricConfiguration.get().getServer(), metricConfiguration.get().getPort(), "http")
               .setTimeout(60*10*1000).build()) {

                // The window is the month up to now in local time; a call at noon covers from noon
                // on the same day of the previous month.
                LocalDateTime end = LocalDateTime.now();
                LocalDateTime start = end.minusMonths(1);

                DailyCumulativeIndicesData dailyIndexStats = metricClient.getDailyCummulativeIndicesStats(".wc_metricusage", start, end, new String[]{metricPattern});
                return Optional.ofNullable(dailyIndexStats);
            }
            catch (Throwable ex) {
                // The catch takes any Throwable, so errors as well as exceptions from the metric
                // client are logged here, and the caller still gets an empty result.
                if(AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error("jobQueue", METHOD, String.format("ERROR: While looking up daily cummulative indices for %s with serial number %s. %s", companyName,serialNumber, ex));
                }
            }
        }
        else {
            if(AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error("jobQueue", METHOD, String.format("No metric server configuration to check cummulative metric usage for %s with serial number %s.", companyName, serialNumber));
            }
        }
        
        return Optional.empty();
    }
        
    /**
     * Builds one usage row per license: expiry, type, metric index usage, storage, bandwidth and
     * peak users. Each customer costs a metric server query with a ten-minute timeout, so a slow
     * server makes this call slow in proportion to the number of customers.
     */
    public String getUsageListing() throws JSONException {
        final String METHOD = "getUsageListing";
        
        JSONObject obj = new JSONObject();
        List<LicenseInfo2> infos = ServiceLocator.getDefaultAccess().listLicenses();
        JSONArray arr = new JSONArray();
        
        for (LicenseInfo2 info : infos) {
            JSONObject json = new JSONObject();
            json.put("exp", new SimpleDateFormat("MM/dd/yyyy").format(new Date(info.getExpiration())));
            
            json.put("name", info.getCompanyName());
            // The null-safe comparison reports a license without notes as "full", without the
            // COMPANYNAME fallback used by the other listings.
            if ( "evaluation".equalsIgnoreCase(info.getNotes()) ) {
                json.put("lictype", "demo");
            } else {
                json.put("lictype", "full");
            }
            
            int mspid = ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId());
            json.put("mspid", info.isTypeTwo() ? mspid : false );
            json.put("accounttype", getAccountType(info.getAccountType()));
           
            json.put("key", info.getCustomerId());
            
            Optional<DailyCumulativeIndicesData> summary = getMetricIndexUsage(info.getCompanyName(), info.getSerial());
            if ( summary.isPresent() ) {
                // Sorting by date descending and taking the first entry gives the most recent day;
                // "musage" is that day's size followed by its date in parentheses.
                Optional<DailyCumulativeIndicesData.DailyMetricIndicesData> sorted = summary.get().getIndices().stream().sorted((a,b) -> b.getDate().compareTo(a.getDate())).findFirst();
                if (sorted.isPresent() ) {
                    if(AppLogger.getLogger().isDebugEnabled()) {
                        AppLogger.getLogger().debug("jobQueue", METHOD, String.format("Using metric stats: %s", sorted.get()));
                    }

                    json.put("musage", String.format("%s (%s)", SizeUtils.toString(sorted.get().getSize()), sorted.get().getDate()));
                }
                
                json.put("avgdailyingest", SizeUtils.toString(summary.get().getAverageDailyGrowth()));
                json.put("avgdailysize", SizeUtils.toString(summary.get().getAverageDailySize()));
                // Counts distinct index names across all days, so an index that appears on every
                // day of the month counts once.
                json.put("indicescount", summary.get().getIndices().stream().flatMap(v -> v.getIndices().stream()).map(v -> v.getIndex()).distinct().count());
            }
            
            double gigs = ServiceLocator.getStorage(DeviceAddress.ofSerial(info.getSerial())).getUsedBytes() / (1024.0*1024.0*1024.0);
            DecimalFormat df = new DecimalFormat("##0.##");
            json.put("storage", df.format(gigs));
            
            double usedpercent = 100 * ( gigs / ReportRenderer.sizeTable.lookupSize(info.getLowLimit()));
            json.put("usage", df.format(usedpercent));
            

            StatsHolder stats = ServiceLocator.getProxyTargetHolder(DeviceAddress.ofSerial(info.getSerial())).getBandwidthUsage();
            // Adds the secondary and quaternary values of the bandwidth stats and converts bytes
            // to GiB: 1,073,741,824 plus 536,870,912 bytes prints "1.5".
            double bandwidth = (stats.getSecondaryValue() + stats.getQuaternaryValue()) / (1024.0*1024.0*1024.0);
            json.put("bandwidth", df.format(bandwidth));
            
            NamedCounter counter = ServiceLocator.getDefaultAccess().getPeakUsage(info.getSerial());
            json.put("peakusers", counter.getCount());
            // peakusers and peakdate come from the same counter, so the count belongs to that
            // date.
            json.put("peakdate", Configs.formateDate(counter.getTimestamp()));

            arr.put(json);
        }
        
        obj.put("customers", arr);
        obj.put("success", "1");
        
        // The email history JSON is built here and discarded; the response does not include it.
        getRecentEmailHistory();

        return obj.toString();
    }
    
    /**
     * A customer id of -1 on the looked-up license returns the fixed "Unavailble" text instead of
     * the company name.
     */
    public static String getActualCompanyName(String serial) {
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().getLicense(serial);
        
        return info.getCustomerId() == -1 ? "Unavailble" : info.getCompanyName();
    }
    
    /**
     * Returns true when the license has already expired or fewer than 30 whole days remain. 29
     * days and 23 hours truncate to 29 and return true; exactly 30 days returns false.
     */
    public static boolean isLicenseExpiringInThirtyDays(String serial) {
        
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().getLicense(serial);
        
        if ( info.getExpiration() < System.currentTimeMillis()) {
            return true;
        } else {
            long inDays = (info.getExpiration() - System.currentTimeMillis())/(1000*60*60*24);
            return ( inDays < 30L );    
        }
    }

    /**
     * Lists the customers of the MSP with the given name, found through the ID registry. Status
     * here comes only from the customer record, without the MSP-disabled check. lictype is the
     * notes text in lower case, such as "evaluation" or "full", rather than "demo".
     */
    public String getCustomerListingForMsp(String mspname) throws JSONException {
        CustomerAccount msp = ServiceLocator.getIdRegistry().getByName(mspname);
        
        List<Integer> custids = ServiceLocator.getIdRegistry().getCompanyIdsOfMsp(msp.getIdentifier());
        
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        
        for ( int customerId : custids ) {
            // Each id is turned into a string for findLicense. The catch below only covers
            // DataRuntimeException thrown inside the try.
            LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(Integer.toString(customerId));
            try {
                JSONObject json = new JSONObject();
                json.put("name", info.getCompanyName());

                if ( info.getStatus()==0 ) {
                    json.put("status", "active");
                } else {
                    json.put("status", "disabled");
                }

                json.put("serial", info.getSerial());
                json.put("port", info.getPort());

                // Aging
                json.put("exp", new SimpleDateFormat("MM/dd/yyyy").format(new Date(info.getExpiration())));
                if (info.getExpiration() < System.currentTimeMillis()) {
                    json.put("aging", "expired");
                } else {
                    // 1000ms * 60sec * 60min * 24hrs
                    long inDays = (info.getExpiration() - System.currentTimeMillis())/(1000*60*60*24);
                    json.put("aging", inDays);
                }
                if ( info.getNotes() == null || info.getNotes().isEmpty() ) {
                    info.setNotes(ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME", "Full"));
                }
                
                json.put("lictype", info.getNotes().toLowerCase());

                json.put("key", info.getCustomerId());
                json.put("accounttype", getAccountType(info.getAccountType()));
                json.put("mspid", info.isTypeTwo() ? ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId()) : false );
                json.put("modules", getModuleArray(info));
                
                arr.put(json);
            }
            catch (DataRuntimeException ex){
                // Skip customers that cannot be looked up
            }
        }
    
        obj.put("customers", arr);
        obj.put("success", "1");
        return obj.toString();
    }

    /**
     * Returns the general tab data for one customer. The license from findLicense is used
     * directly, so customerId must name an existing license.
     */
    public String getCustomerDataGeneral(String customerId) throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        JSONObject json = new JSONObject();        
        
        json.put("name", info.getCompanyName());
        json.put("org", ServiceLocator.getDataValue(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME"));
        json.put("username", ServiceLocator.getAccountStore().findRootLogin(info.getSerialNumber()).getFirstName());
        json.put("serial", info.getSerial());
        json.put("numusers", info.getNumUsers());
        json.put("exp", new SimpleDateFormat("MM/dd/yyyy").format(new Date(info.getExpiration())));
        if ( info.getNotes() == null || info.getNotes().isEmpty() ) {
            info.setNotes(ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME", "Full"));
        }

        if ( info.getNotes().equalsIgnoreCase("evaluation" ) ) {
            json.put("lictype", "demo");
        } else {
            json.put("lictype", "full");
        }

        if (info.getExpiration() < System.currentTimeMillis()) {
            json.put("aging", "expired");
        } else {
            // 1000ms * 60sec * 60min * 24hrs
            long inDays = (info.getExpiration() - System.currentTimeMillis())/(1000*60*60*24);
            json.put("aging", inDays);
        }

        int mspid = ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId());
        if (ServiceLocator.getIdRegistry().getById(mspid).getStatus() == 2) {
            json.put("status", "mspdisabled");
        } else if ( info.getStatus() == 0 ) {
            json.put("status", "active");
        } else {
            json.put("status", "disabled");
        }
        // Profiling is reported active when the proxy profiler is ready for this customer's port.
        json.put("profiling", logging.getInstance().pproxyReady(info.getPort()) ? "active" : "disabled");
        LoginAuditLog auditLog = ServiceLocator.getLoginAuditStore().findEntry(info.getSerial());
        json.put("lastinterfacelogon", null == auditLog ? (Object) false: (Object) Configs.formateDateTime(auditLog.getAccessDate().getTime()));
        json.put("key", info.getCustomerId());
        json.put("accounttype", getAccountType(info.getAccountType()));
        json.put("mspid", info.isTypeTwo() ? ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId()) : false );
        json.put("allowedlogons", info.getAllowedLogons());
        json.put("time_zone", info.getTimeZone() );
        json.put("usedlogons", ServiceLocator.getAccountStore().countByKey(info.getSerial()));
        
        obj.put("customer", json);
        obj.put("success", "1");
        return obj.toString();
    }
    
    /**
     * Returns the proxy tab data. The monitored id count here comes from ConnectionInfo, while
     * companyInfoToJson reports the first monitored id value from the default access store.
     */
    public String getCustomerDataProxy (String customerId) throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        JSONObject json = new JSONObject();        
        json.put("name", info.getCompanyName());
        json.put("port", info.getPort());
        json.put("lastproxyactivity",
            info.getLastCheck() == 0  ? 
                (Object) false 
            : (Object) Configs.formateDateTime(info.getLastCheck())
        );
        json.put("currentmonitoredids", ConnectionInfo.getMonitoredIdCount(DeviceAddress.ofSerial(info.getSerial())));
        json.put("numusers", info.getNumUsers());
        
        List<OriginationSubnet> subnets = ServiceLocator.getPolicyIndex().listBySerial(info.getSerial());
        JSONArray subArr = new JSONArray();
        for (OriginationSubnet subnet : subnets) {
            JSONObject subObj = new JSONObject();
            subObj.put("key", subnet.getOriginationSubnetId());
            subObj.put("address", subnet.getNetworkAddress());
            subObj.put("mask", subnet.getSubnetMask());
            subArr.put(subObj);
        }
        json.put("subnets", subArr);

        StatsHolder stats = ServiceLocator.getProxyTargetHolder(DeviceAddress.ofSerial(info.getSerial())).getBandwidthUsage();
        double bandwidth = (stats.getSecondaryValue() + stats.getQuaternaryValue()) / (1024.0*1024.0*1024.0);
        DecimalFormat df = new DecimalFormat("##0.##");
        json.put("bandwidth", df.format(bandwidth));

        NamedCounter counter = ServiceLocator.getDefaultAccess().getPeakUsage(info.getSerial());
        json.put("peakusers", counter.getCount());
        json.put("peakdate", Configs.formateDate(counter.getTimestamp()));
        json.put("key", info.getCustomerId());
        
        obj.put("customer", json);
        obj.put("success", "1");
        return obj.toString();
    }
    
    /**
     * Returns the reporting tab data. Reporting and logfile download come from the license,
     * dashboard import from the per-serial IMPORTING_DASHBOARD data value, and storage is given
     * both in GiB and as a percentage of the size for the low limit.
     */
    public String getCustomerDataReporting(String customerId) throws JSONException{
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        JSONObject json = new JSONObject();
        json.put("name", info.getCompanyName());

        // JAL Indicator: Reporting State        
        json.put("reporting", info.isReportingEnabled() ? "active" : "disabled");
        json.put("logfiledownload", info.isLogfileDownloadEnabled() ? "active" : "disabled");
        
        // JAL Indicator: Dashboard Import State
        json.put("dashboardimport",
            ServiceLocator.getDataBoolean(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "IMPORTING_DASHBOARD") ? "active" : "disabled"
        );
        
        // Reporting Limits
        json.put("summarylimit", info.getSummaryLimit());
        json.put("lowlimit", info.getLowLimit());
        
        // Used Storage
        double gigs = ServiceLocator.getStorage(DeviceAddress.ofSerial(info.getSerial())).getUsedBytes() / (1024.0*1024.0*1024.0);
        DecimalFormat df = new DecimalFormat("##0.##");
        json.put("storage", df.format(gigs));
        double usedpercent = 100 * ( gigs / ReportRenderer.sizeTable.lookupSize(info.getLowLimit()));
        json.put("usage", df.format(usedpercent));
        
        json.put("key", info.getCustomerId());
        
        obj.put("customer", json);
        obj.put("success", "1");
        return obj.toString();      
    }
    
    /**
     * Returns the active directory tab data. Pairing code, port and status are fetched only when
     * the module is enabled; otherwise fixed placeholder texts fill the same keys, so the client
     * always gets all three.
     */
    public String getCustomerDataActiveDirectory(String customerId) throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        JSONObject json = new JSONObject();
        
        json.put("name", info.getCompanyName());
        json.put("modulestatus", info.isActiveDirectoryEnabled() ? "active" : "disabled");
        if ( info.isActiveDirectoryEnabled() ) {
            // Both arguments are false; the code and port are read from the PairingCode the
            // service returns.
            PairingCode code = ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).getPairingCode(false, false);
            json.put("pairingstatus", ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "PAIRING_STATUS", "notactivated"));
            json.put("accesskey", code.getCode());
            json.put("port", code.getPort());
        } else {
            json.put("pairingstatus", "Not Activated");
            json.put("accesskey", "Feature is disabled");
            json.put("port", "Feature is disabled");
        }
        
        obj.put("customer", json);
        obj.put("success", "1");
        return obj.toString();
    }
    
    /**
     * Same shape as the active directory data, but gated on the license being type four (hybrid),
     * with the pairing status under "status".
     */
    public String getCustomerDataHybrid(String customerId) throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        JSONObject json = new JSONObject();
        
        json.put("name", info.getCompanyName());
        if ( info.isTypeFour() ) {
            PairingCode code = ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).getPairingCode(false, false);
            json.put("status", ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "PAIRING_STATUS", "notactivated"));
            json.put("accesskey", code.getCode());
            json.put("port", code.getPort());
        } else {
            json.put("status", "Not Activated");
            json.put("accesskey", "Feature is disabled");
            json.put("port", "Feature is disabled");
        }
        
        obj.put("customer", json);
        obj.put("success", "1");
        return obj.toString();
    }

    public String getCustomerDataClient(String customerId) throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        JSONObject json = new JSONObject();
        
        // Falls back to a fixed default key string when the customer has no CLIENT_ACTIVATION_KEY
        // value.
        json.put("activationkey", ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "CLIENT_ACTIVATION_KEY", "0123-4567-89AB-CDEF-GHIJ"));
        json.put("name", info.getCompanyName());
        json.put("key", info.getCustomerId());
        
        obj.put("customer", json);
        obj.put("success", "1");
        return obj.toString();
    }
    
    /**
     * Starts the proxy profiler on this customer's proxy port, writing to the profile file taken
     * from the static config, with an empty list as its second argument.
     */
    public String startProfiling(String customerId) {
        try {
            LicenseInfo2 license = ServiceLocator.getDefaultAccess().findLicense(customerId);
            logging.getInstance().startProxyProfiler(config.getProfileFile(), new ArrayList<>(), license.getPort());
            JSONObject json = new JSONObject();
            json.put("success", "1");
            return json.toString();
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" }";
        }
    }
    
    /**
     * stopProxyProfiler takes no port, so it stops the profiler whichever customer started it.
     */
    public String stopProfiling(String customerId) {
        try {
            ServiceLocator.getDefaultAccess().findLicense(customerId);
            logging.getInstance().stopProxyProfiler();
            JSONObject json = new JSONObject();
            json.put("success", "1");
            return json.toString();
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" }";
        }
    }
    
    /**
     * Deletes every non-root login of a customer. For each group access entry in the customer's
     * category store, the linked login is loaded; unless it is the root, both the entry and the
     * login are removed. Root logins and their entries stay.
     */
    private void removeAllAdditionalLogonAccountsForSerial(final String customerSerial) {
        DeviceAddress device = DeviceAddress.ofSerial(customerSerial);
        for (GroupAccessList group : ServiceLocator.getCategoryStore(device).getAll()) {
            LoginAccount customerLogon = ServiceLocator.getAccountStore().getById(group.getLoginId());
            if ( !customerLogon.isRoot() ) {
                ServiceLocator.getCategoryStore(device).remove(group);
                ServiceLocator.getAccountStore().remove(customerLogon);
            }
        }
    }
    
    /**
     * MSP variant: removes every non-root account with a matching serial number, without touching
     * category stores.
     */
    private void removeAllAdditionalLogonAccountsForMsp(final String mspSerial) {
        ServiceLocator.getAccountStore().listBySerialNumber(mspSerial).stream().filter((acct) -> !(acct.isRoot())).forEach((acct) -> {
            ServiceLocator.getAccountStore().remove(acct);
        });
    }
    
        
    /**
     * Updates a customer's allowed logon count. When the new limit is below the number of logins
     * in use, all non-root logins are removed, not only the excess, and type-three licenses use
     * the MSP variant. The response reports the limit and the count after any removal.
     */
    public String updateInterfaceDetails(final String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONObject obj = new JSONObject();
        JSONArray errors = new JSONArray();
        
        obj.put("error", errors);                
        // get existing license
        LicenseInfo2 l = ServiceLocator.getDefaultAccess().findLicense(json.getString("cust"));
                
        l.setAllowedLogons(json.getInt("allowedlogons"));
        
        try {
            ServiceLocator.getDefaultAccess().saveLicense(l);
            // Re-reads the saved license so the serial and limit used below come from stored data.
            LicenseInfo2 nl = ServiceLocator.getDefaultAccess().findLicense(String.valueOf(l.getCustomerId()));
           
            // Allowed logons lowered below the used count
            if ( json.getInt("allowedlogons") < ServiceLocator.getAccountStore().countByKey(nl.getSerial()) ) {
                if ( l.isTypeThree() ) {
                    removeAllAdditionalLogonAccountsForMsp(nl.getSerial());
                } else {
                    removeAllAdditionalLogonAccountsForSerial(nl.getSerial());
                }
            }
         
            obj.put("allowedlogons", nl.getAllowedLogons());
            obj.put("usedlogons", ServiceLocator.getAccountStore().countByKey(nl.getSerial()));
        }
        catch (DataRuntimeException ex){
            errors.put(new HashMap<String, String>(){{put("msg", "Unexpected exception occured editing a customer");}});
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error("jobQueue", "updateCustomer", "Unexpected exception occurred. " + ex);
                AppLogger.getLogger().logException("jobQueue", "updateCustomer", ex);
            }
        }    
        if(errors.length()==0){
            obj.remove("error");
            obj.put("success", "Customer updated");
        }
            
        return obj.toString();
    }

    /**
     * Edits a customer's account type, user count, expiration, license kind and time zone in one
     * request. The TaskPair builder gets the customer's current accounts through the withExecute
     * calls and the target accounts through the withRollback calls. The built task then goes to
     * updateCustomer together with the modified license.
     */
    public String updateCustomer(final String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONObject obj = new JSONObject();
        JSONArray errors = new JSONArray();
        
        obj.put("error", errors);
        
        if ( errors.length() > 0 ) {
            return obj.toString();
        }                
        
        // numusers must be digits only; on failure the method returns at once with this single
        // message.
        if (!StringUtils.isNumeric(json.getString("numusers")))
            errors.put(new HashMap<String, String>(){{put("msg", "Number of users must be a valid number.");}});
    
        if ( errors.length() > 0 ) {
            return obj.toString();
        }                
        
        LoginAccount logon = null;
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(json.getString("cust"));
        String actType = json.optString("accounttype", "individual");
        
        // Two conversions are refused before anything changes: hybrid to MSP-linked, and
        // MSP-linked to hybrid.
        if ( info.isTypeFour() && actType.equalsIgnoreCase("msp") && json.has("mspid")) {
            errors.put(new HashMap<String, String>(){{put("msg", "Unsupported conversion from hybrid to msp linked.");}});
        }
        
        if ( info.isTypeTwo() && actType.equalsIgnoreCase("hybrid")) {
            errors.put(new HashMap<String, String>(){{put("msg", "Unsupported conversion from msp linked to hybrid.");}});
        }
        
        if ( errors.length() > 0 ) {
            return obj.toString();
        }

        TaskPair.Builder builder = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).startTask(ServiceLocator.getCategoryStore(DeviceAddress.ofSerial(info.getSerial())));

        // For an MSP-linked customer the current side is the list of all accounts of its MSP,
        // taken with a filter that accepts every account; for any other customer it is the root
        // login.
        if ( info.isTypeTwo() ) {
            int accountMsp = ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId());
            builder.withExecuteBatch(
                accountMsp,
                info.getCustomerId(),
                ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).listAccountsForMsp(accountMsp, account -> true)
            );
            
        } else {
            logon = ServiceLocator.getAccountStore().findRootLogin(info.getSerial());
            builder.withExecute(logon);
        }
        
        // changedFromHybrid is passed to updateCustomer and also decides the allowed-logon reset
        // and the login cleanup further down.
        boolean changedFromHybrid = false;
        // Sets the target side. An "msp" request with an mspid links the customer to that MSP's
        // accounts and sets type 2. "hybrid" needs the root login found above and sets type 4 with
        // reporting forced on. Anything else becomes type 1, creating a new root cloudadmin login
        // from "username" when none was found.
        if ( actType.equalsIgnoreCase("msp") && json.has("mspid") ) {
            builder.withRollbackBatch(
                json.getInt("mspid"),
                info.getCustomerId(),
                ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).listAccountsForMsp(json.getInt("mspid"), account -> true)
            );
            info.setAccountType(2);
        } else {
            if ( actType.equalsIgnoreCase("hybrid") ) {
                // The flag is true when a non-hybrid customer is being made hybrid, and false when
                // it already was hybrid.
                if ( info.isTypeFour() ) {
                    changedFromHybrid = false;
                } else {
                    changedFromHybrid = true;
                }
                // logon is null when no root login was found above; the request then returns with
                // this error before anything is saved.
                if ( logon == null ) {
                    errors.put(new HashMap<String, String>(){{put("msg", "No existing login information to change to Hybrid");}});
                    return obj.toString();
                } else {
                    builder.withRollback(logon);
                    info.setAccountType(4);
                    info.setReportingEnabled(true);
                }
            } else {
                if ( logon == null ) {
                    logon = new LoginAccount();
                    logon.setAccountType("cloudadmin");
                    logon.setSerialNumber(info.getSerialNumber());
                    logon.setFirstName(json.getString("username"));
                    logon.setRoot(true);
                    builder.withRollback(logon);
                } else {
                    // Here the flag is true when a hybrid customer is being converted to
                    // individual; it is read before the type is set to 1 below.
                    changedFromHybrid = info.isTypeFour();
                    builder.withRollback(logon);
                }
                info.setAccountType(1);
            }
        }
        
        
       // Allowed logons go back to 5 when a customer has just become hybrid, or when the built
       // task reports changes and the target is not an MSP link. build() is called here and called
       // again for updateCustomer.
       if ( ( changedFromHybrid && info.isTypeFour() ) || ( builder.build().hasChanges() && !actType.equalsIgnoreCase("msp") ) ) {
            // Reset the allowed logons to the default of 5
           info.setAllowedLogons(5);
       }
        
        // A changed user count clears the monitored ids; the comparison runs before the new count
        // is stored.
        if ( info.getNumUsers() != json.getInt("numusers") ) {
            ConnectionInfo.resetMonitoredIds(DeviceAddress.ofSerial(info.getSerial()));
        }
        
        info.setNumUsers(json.getInt("numusers"));

        // Expiration is only touched when "extend" is true. A valid MM/dd/yyyy date then wins over
        // "expirationperiod", and an invalid date returns with an error before anything is saved.
        if ( json.getBoolean("extend") ){
            //get expiration date
            long expTime=-1;
            if (json.get("expirationdate") != null && !json.get("expirationdate").equals("") && json.get("expirationdate") instanceof String) {
                if (((String) json.get("expirationdate")).matches("^(1[0-2]|0[1-9])/(0[1-9]|[1-2][0-9]|3[0-1])/[0-9]{4}$")) {
                    expTime = ExpirationParser.parseExpiration(json.getString("expirationdate"));
                } else {
                    errors.put(new HashMap<String, String>(){{put("msg", "Invalid custom expiration date.");}});
                }
            }
            if(errors.length() > 0 ) {
                return obj.toString();
            }
            
            if (expTime != -1) {
                info.setExpiration(expTime);
            } else {
                info.setExpirationPeriod(json.getString("expirationperiod"));
            }
        }
        
        // Matches addNewCustomer, except that "demo" is compared ignoring case; every update
        // rewrites the notes.
        if (json.has("lictype") && json.getString("lictype").equalsIgnoreCase("demo")) {
            info.setNotes("Evaluation");
        } else {
            info.setNotes("Full");
        }

        if (json.has("time_zone")) {
            info.setTimeZone(json.getString("time_zone"));
        }
        
        // username is required even when no new login is created, because getString throws when it
        // is absent.
        String usernameString = json.getString("username");

        try {
            ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).updateCustomer(
                usernameString,
                logon,
                null,
                info,
                builder.build(),
                changedFromHybrid
            );
            
            LicenseInfo2 ninfo = ServiceLocator.getDefaultAccess().findLicense(String.valueOf(info.getCustomerId()));

            // After a conversion into hybrid, the customer's non-root logins are removed; this is
            // checked against the reloaded license.
            if ( changedFromHybrid && ninfo.isTypeFour() ) {
                removeAllAdditionalLogonAccountsForSerial(ninfo.getSerial());
            }
            
            // companyInfoToJson uses the reloaded license, so the response shows stored values. A
            // DataRuntimeException from it lands in the catch below, just like a failed update.
            obj.put("company", companyInfoToJson(ninfo));
            
            // Storage usage notification clear state
            StorageUsageNotifyTask.clearState(ninfo.getSerial());
        }
        catch (DataRuntimeException ex){
            errors.put(new HashMap<String, String>(){{put("msg", "Unexpected exception occured editing a customer");}});
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error("jobQueue", "updateCustomer", "Unexpected exception occurred. " + ex);
                AppLogger.getLogger().logException("jobQueue", "updateCustomer", ex);
            }
        } 
        if(errors.length()==0){
            obj.remove("error");
            obj.put("success", "Customer updated");
        }        
        return obj.toString();
    }
    
    /**
     * Looks up the subnet by its key and returns removeSubnet's result as "success".
     */
    public String removeOriginationSubnet(String subnetKey) {
        try {
            JSONObject json = new JSONObject();
            OriginationSubnet subnet = ServiceLocator.getPolicyIndex().findSubnet(subnetKey);
            json.put("success", ServiceLocator.getPolicyIndex().removeSubnet(subnet));
            return json.toString();
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" }";
        }
    }
    
    /**
     * Adds the given address and mask under the customer's serial with no validation here;
     * "success" carries addSubnet's result.
     */
    public String addOriginationSubnet(String customerId,String ip, String hostmask) {
        try {
            JSONObject json = new JSONObject();
            LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
            OriginationSubnet subnet = new OriginationSubnet();
            subnet.setNetworkAddress(ip);
            subnet.setSubnetMask(hostmask);
            subnet.setSerialNumber(info.getSerial());
            json.put("success", ServiceLocator.getPolicyIndex().addSubnet(subnet));
            return json.toString();
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" }";
        }
    }
    
    /**
     * A customer id of -1 on the found license is treated as no match: nothing changes, but
     * "success" is still returned. Otherwise status 0 is saved, the proxy port is added again with
     * a customer-enabled event, and the pairing service is started when the directory service is
     * on. An IOException from adding the port is ignored and success is still reported.
     */
    public String setCompanyActive(String customerId) throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        if (info.getCustomerId() != -1) {
            info.setStatus(0); // active
            ServiceLocator.getDefaultAccess().saveLicense(info);

            try {
                proxyThreads.getInstance().addProxyPort(DeviceAddress.ofSerial(info.getSerial()), info.getPort(), ServiceLocator.getReporterOverride(), ServiceStatusEvent.EventKind.CUSTOMER_ENABLED);
                if ( info.isDirectoryServiceEnabled() ) {
                    ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).start();
                }
            } catch (IOException ex ) {

            }
        }

        obj.put("success", "1");
        return obj.toString();        
    }
    
    /**
     * Disabling reporting also disables logfile download and dashboard import. Enabling reporting
     * enables dashboard import but leaves logfile download as it was. The configuration reset and
     * notify come last, so they apply once all flags are stored.
     */
    private String setReportingFlag(String customerId, boolean reportingState) throws JSONException {
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        info.setReportingEnabled(reportingState);

        // Disables download of logfiles when reporting is disabled
        if (!reportingState) {
            setLogfileDownloadFlag(customerId, reportingState);
            // Sets the flag on this method's own license object as well, so the updateLicense
            // below stores it as off too.
            info.setLogfileDownloadEnabled(reportingState);
        }

        ServiceLocator.getDefaultAccess().updateLicense(info);
        ServiceLocator.setDataBoolean(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "REPORTING", reportingState);
        setDashboardImportFlag(customerId, reportingState);
        
        // Reload the customer configuration
        ServiceLocator.resetConfig(DeviceAddress.ofSerial(info.getSerial()));
        ServiceLocator.notifyConfigured(DeviceAddress.ofSerial(info.getSerial()));

        JSONObject json = new JSONObject();
        json.put("success", "1");
        return json.toString();
    }
    
    /**
     * Only the per-serial IMPORTING_DASHBOARD data value changes; the license itself is not
     * updated.
     */
    private String setDashboardImportFlag(String customerId, boolean enabledState) throws JSONException {
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        ServiceLocator.setDataBoolean(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "IMPORTING_DASHBOARD", enabledState);
        JSONObject json = new JSONObject();
        json.put("success", "1");
        return json.toString();
    }
    
    /**
     * Stores the flag both on the license and as the LOGFILE_DOWNLOAD data value for the serial.
     */
    private String setLogfileDownloadFlag(String customerId, boolean enabledState) throws JSONException {
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        info.setLogfileDownloadEnabled(enabledState);
        ServiceLocator.getDefaultAccess().updateLicense(info);
        ServiceLocator.setDataBoolean(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "LOGFILE_DOWNLOAD", enabledState);
        JSONObject json = new JSONObject();
        json.put("success", "1");
        return json.toString();
    }
    
    private String setActiveDirectoryFlag(String customerId, boolean enabledState) throws JSONException {
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        // Holds the previous value, not a change flag; it is compared with the new state below.
        boolean changed = info.isActiveDirectoryEnabled();
        info.setActiveDirectoryEnabled(enabledState);
        ServiceLocator.getDefaultAccess().saveLicenseDetails(info);

        ServiceLocator.setDataBoolean(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "ACTIVEDIRECTORY", enabledState);
        
        // The pairing service is started or stopped only when the value actually changes and the
        // status is not 1, so repeating the same request leaves the service alone.
        if ( changed != enabledState && info.getStatus() != 1 ) {
            if ( enabledState ) {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).start();
            } else {
                ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).shutdown();
            }
        }

        JSONObject json = new JSONObject();
        // When enabling, the response includes the current pairing status, code and port so the
        // client can show them at once.
        if ( enabledState ) {
            PairingCode code = ServiceLocator.getPairingService(DeviceAddress.ofSerial(info.getSerial())).getPairingCode(false, false);
            json.put("status", ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "PAIRING_STATUS", "notactivated"));
            json.put("key", code.getCode());
            json.put("port", code.getPort());
        }
        json.put("success", "1");
        return json.toString();
    }
    
    /**
     * Stores the limits on the license and mirrors them as integer data values for the serial.
     * summarylimit, lowlimit and companyid are all required.
     */
    public String setReportingOptions(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        int summaryLimit = json.getInt("summarylimit");
        int lowLimit = json.getInt("lowlimit");
        
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(json.getString("companyid"));
        info.setSummaryLimit(summaryLimit);
        info.setLowLimit(lowLimit);
        ServiceLocator.getDefaultAccess().updateLicense(info);
        ServiceLocator.setDataInteger(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "REPORTING_SUMMARY_LIMIT", Integer.valueOf(summaryLimit));
        ServiceLocator.setDataInteger(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "REPORTING_LOW_LIMIT", Integer.valueOf(lowLimit));

        JSONObject obj = new JSONObject();
        obj.put("success", "1");
        return obj.toString();
    }
    
    /**
     * This and the following public setters are thin wrappers that fix the flag value for the
     * private setters above.
     */
    public String setReportingEnabled(String customerId) throws JSONException {
        return setReportingFlag(customerId, true);
    }
    
    public String setReportingDisabled(String customerId) throws JSONException {
        return setReportingFlag(customerId, false);
    }
    
    public String setLogfileDownloadEnabled(String customerId) throws JSONException {
        return setLogfileDownloadFlag(customerId, true);
    }
  
    public String setLogfileDownloadDisabled(String customerId) throws JSONException {
        return setLogfileDownloadFlag(customerId, false);
    }
    
    public String setDashboardImportEnabled(String customerId) throws JSONException {
        return setDashboardImportFlag(customerId, true);
    }
    
    public String setDashboardImportDisabled(String customerId) throws JSONException {
        return setDashboardImportFlag(customerId, false);
    }
    
    public String setActiveDirectoryEnabled(String customerId) throws JSONException {
        return setActiveDirectoryFlag(customerId, true);
    }
    
    public String setActiveDirectoryDisabled(String customerId) throws JSONException {
        return setActiveDirectoryFlag(customerId, false);
    }
    
    /**
     * Passes the id to the config accessor's deleteCustomer and reports success whenever no
     * exception is thrown.
     */
    public String setCompanyDisable(String customerId) throws JSONException {
        ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).deleteCustomer(customerId);
        JSONObject json = new JSONObject();
        json.put("success", "1");
        ServiceLocator.getDefaultAccess().findLicense(customerId);
        return json.toString();
    }
    
    public String getIPTablesDump() {
        return ServiceLocator.getDefaultStore().getPassword();
    }
    
    /**
     * Resets a password by login name. The zero-serial "admin" login is never reset; super users
     * may only reset "admin" or "operator" types, and other callers only "cloudadmin" or
     * "cloudoperator" types. Unknown or ineligible logins get the same success body as a real
     * reset, so the response does not show whether the account exists.
     */
    public String resetUserPasswordByEmail(String email, boolean isSuperUser) {
        LoginAccount account = ServiceLocator.getAccountStore().findByUsername(email);
        if ( 
                null == account 
            || ( account.getSerialNumber().equals(DeviceAddress.zeroSerial.getSerialNumber()) && account.getFirstName().equalsIgnoreCase("admin") ) 
            || (isSuperUser && !account.getAccountType().equals("admin") && !account.getAccountType().equals("operator") )
            || (!isSuperUser && !( account.getAccountType().equals("cloudadmin") || account.getAccountType().equals("cloudoperator") ))
         ) {
            return "{ \"success\" : \"1\" } ";
        }

        // report_viewer is refused with an explicit error, but only after a login with that name
        // was found and passed the type checks above.
        if ( "report_viewer".equalsIgnoreCase(email) ) {
            return "{ \"error\" : \"Unable to reset password for report viewer account " + email + "\" } ";
        }
        
        LicenseInfo2 info =  ServiceLocator.getDefaultAccess().getLicense(account.getSerialNumber());

        // Logins of hybrid customers are refused.
        if ( info.isTypeFour() ) {
            return "{ \"error\" : \"Unable to reset password for hybrid account " + info.getCompanyName() + "\" } ";
        }

        return resetUserPassword(account);     
    }

    /**
     * Resets the root login of the given customer, again refusing hybrid customers.
     */
    public String resetUserPasswordByCompany(String customerId) {
        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(customerId);
        if ( info.isTypeFour() ) {
            return "{ \"error\" : \"Unable to reset password for hybrid account " + info.getCompanyName() + "\" } ";
        }
        return resetUserPassword(ServiceLocator.getAccountStore().findRootLogin(info.getSerial()));
    }
    
    /**
     * Replaces the password through the store's generator, then queues the forgot-password email
     * to the account's email address. A failed queue is reported as an error even though the
     * password has already been replaced. A null account reports success without doing anything.
     */
    private String resetUserPassword(LoginAccount account) {
        JSONObject json = new JSONObject();
        try {
            if(account != null) {
                ServiceLocator.getAccountStore().applyPasswordGenerator(account, AccountStore.PASSWORD_GENERATOR);
                if ( !ServiceLocator.getAccessPolicy().queueForgotPasswordEmail(account.getEmail()) ) {
                    json.put("error", "Unble to queue email");
                }
                else {
                    json.put("success", "1");
                }
            } else {
                json.put("success", "1");
            }
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" } ";
        }
        return json.toString();
    }
    
    /**
     * customerId must be a decimal integer: Integer.valueOf throws NumberFormatException
     * otherwise, and that exception is not caught here. The boolean from deleteCustomerById
     * becomes "success":"1" or "error":"0".
     */
    public String removeCustomer(String customerId) {
        JSONObject json = new JSONObject();
        try {
            ServiceLocator.getDefaultAccess().findLicense(customerId);
            boolean success = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).deleteCustomerById(Integer.valueOf(customerId));
            if ( success ) {
                json.put("success", "1");
            } else {
                json.put("error", "0");
            }

        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" } ";
        }
        return json.toString();
    }
    
    /**
     * Proposes values for a new customer form: a free port, a free serial and the default of 5
     * allowed logons. Nothing is reserved, so two calls can propose the same values until one of
     * them is saved.
     */
    public String getNewPortAndSerialNumber() {
        try {
            JSONObject json = new JSONObject();
            json.put("newport", getNextAvailablePort());
            json.put("newserial", getNextAvailableSerialNumber());
            json.put("allowedlogons", 5);
            json.put("success", "1");
            return json.toString();
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" } ";
        }
    }

    public String getNewPort() {
        try {
            JSONObject json = new JSONObject();
            json.put("newport", getNextAvailablePort());
            return json.toString();
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" } ";
        }
    }    
    
    // Allowed port range: [1025, 8024]
    private int getNextAvailablePort() {
        // nextInt(7000) gives 0 to 6999, so ports fall in 1025 to 8024. A port is drawn again
        // while any license holds it or it cannot be bound locally. The loop has no limit and
        // keeps drawing for as long as every candidate is taken.
        Random rand = new Random();
        int port;
        
        do {
            port = rand.nextInt(7000) + 1025;
        } while( ServiceLocator.getDefaultAccess().hasPort(port) || isPortInUse(port));
        
        return port;
    }
    
    /**
     * Binds a ServerSocket on all local addresses and closes it at once. Any exception counts as
     * in use, including an out-of-range port or a missing permission.
     */
    private static boolean isPortInUse(int port) {
    	try {   		 
    		ServerSocket sock = new ServerSocket(port);
    		sock.close();
    		return false;
    	}
    	catch (Exception ex) {
    		return true;
    	}
    }
    
    public String getNewSerialNumber() {
        try {
            JSONObject json = new JSONObject();
            json.put("newserial", getNextAvailableSerialNumber());
            return json.toString();
        } catch (JSONException ex) {
            return "{ \"error\" : \"Exception: " + ex + "\" } ";
        }
    }  
    
    // Allowed serial range: [40000, 59999]
    public static int getNextAvailableSerialNumber() {
        // nextInt(20000) gives 0 to 19999, so serials fall in 40000 to 59999, drawn until no
        // license has one. The result is not reserved.
        Random rand = new Random();
        int serial; 
        do {
            serial = rand.nextInt(20000) + 40000;
        } while( ServiceLocator.getDefaultAccess().hasSerial(serial));
        
        return serial;
    }
    
    /**
     * Reads the maintenance window from the cloud configuration data store. A time of "-1", or a
     * missing time or duration, means none is scheduled. A window whose end has passed is cleared
     * from the store during this read, so a get can write.
     */
    public static String getMaintenanceDates() throws JSONException {
        JSONObject result = new JSONObject();

        try {
            String maintenanceTime = ProductConfigurationInterfaceFactory.getInstance().getInterface(DeviceAddress.zeroSerial, ServiceLocator.ConfigMode.CLOUD_CONFIG).getWavecrestDataStore().get("maintenance_time");
            String maintenanceDuration = ProductConfigurationInterfaceFactory.getInstance().getInterface(DeviceAddress.zeroSerial, ServiceLocator.ConfigMode.CLOUD_CONFIG).getWavecrestDataStore().get("maintenance_duration");
            String maintenanceNote = ProductConfigurationInterfaceFactory.getInstance().getInterface(DeviceAddress.zeroSerial, ServiceLocator.ConfigMode.CLOUD_CONFIG).getWavecrestDataStore().get("maintenance_note");

            if (null != maintenanceTime && null != maintenanceDuration && !"-1".equals(maintenanceTime)) {
                // The duration must be an integer; a NumberFormatException is not caught here.
                int allowMinutes = Integer.parseInt(maintenanceDuration);

                ZonedDateTime maintenance;
                try {
                    // The time is first read as "yyyy-MM-dd HH:mm" in EDT and converted to the
                    // server's zone. Values that do not parse are taken as epoch milliseconds, and
                    // then the stored duration is multiplied by 60, so a stored 2 becomes 120
                    // minutes.
                    maintenance  = convertMaintenanceDateInput(maintenanceTime).withZoneSameInstant(ZoneId.systemDefault());
                }
                catch(DateTimeParseException pe) {
                    // Fall back to an epoch millisecond value
                    maintenance  = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(maintenanceTime)), ZoneId.systemDefault());
                    allowMinutes *= 60;
                }

                // The stored note is URL-safe Base64; it is decoded for the span, while the
                // still-encoded value is returned under "note".
                ZonedTimeSpan span = new ZonedTimeSpan(maintenance, allowMinutes, utilBase64.base64DecodeUrl(maintenanceNote));

                // If the time + duration for maintenance has passed we have an expired maintenance.
                if (ZonedDateTime.now().isAfter(span.getEndTime())) {
                    result.put("active", false);
                    clearMaintenaceDates();
                }
                else {
                    // "inprogress" becomes true once the start has passed and stays so until the
                    // end is reached; before the start, the window is reported as active but not
                    // in progress.
                    result.put("time", maintenanceTime);
                    result.put("duration", span.getDuration().toMinutes());
                    result.put("note", maintenanceNote);
                    result.put("localtime", span.formatTimeWithZone());
                    result.put("localdate", span.formatDate());
                    result.put("active", true);
                    result.put("inprogress", maintenance.isBefore(ZonedDateTime.now()));
                }
            }
            else {
                result.put("active", false);
            }
        }
        catch (DataRuntimeException ex) {
            result.put("error", "Exception getting maintenance dates: " + ex);
        }

        return result.toString();
    }

    /**
     * Writes the "-1" marker with duration -1 and an empty note; the "-1" time also skips the
     * notification emails.
     */
    public static String clearMaintenaceDates() throws JSONException {
        return setMaintenanceDatesImpl("-1", -1, "");

    }
    
    public static String setMaintenanceDates(String maintenanceTime, int maintenanceDuration, String maintenanceNote) throws JSONException {
        return setMaintenanceDatesImpl(maintenanceTime, maintenanceDuration, maintenanceNote);
    }

    /**
     * Appends " EDT" and parses with the zone-name pattern, so the input must be exactly
     * "yyyy-MM-dd HH:mm" and is always read in that zone; anything else throws
     * DateTimeParseException.
     */
    private static ZonedDateTime convertMaintenanceDateInput(String value) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z");
        String strDate = value + " EDT";
        return ZonedDateTime.parse(strDate, formatter);
    }

    /**
     * Stores time, duration and note, then emails every enabled account about the window in its
     * customer's own time zone. Returns success unless parsing or a store call fails, and includes
     * the counts of queued and failed emails either way.
     */
    public static String setMaintenanceDatesImpl(final String time, final int duration, final String note) throws JSONException {
        JSONObject obj = new JSONObject();

        HashMap<String, String> values = new HashMap<String, String>(){
            {
                put("maintenance_time", time);
                put("maintenance_duration", String.valueOf(duration));
                put("maintenance_note", note);
            }
        };
        
        int[] success = {0, 0};
        try {
            // The store is written before the time is parsed, so a time that fails to parse is
            // still saved while the response carries the error.
            ProductConfigurationInterfaceFactory.getInstance().getInterface(DeviceAddress.zeroSerial, ServiceLocator.ConfigMode.CLOUD_CONFIG).getWavecrestDataStore().putAll(values);
            if(!time.equals("-1")){
                ZonedDateTime maintenance = convertMaintenanceDateInput(time);

                AccountStore.Filter2 accountFilter = new AccountStore.Filter2();
                accountFilter.enabled = true;
                
                // Notify each account in its own time zone
                for (LoginAccount account : ServiceLocator.getAccountStore().listFiltered(accountFilter)) {
                    final ZoneId zone = ServiceLocator.getZoneSettings(DeviceAddress.ofSerial(account.getSerialNumber())).getZoneId();
                    
                    ExtraDataEvent evt = new ExtraDataEvent(EmailType.MAINTENANCE);
                    evt.setRecipient(account.getFirstName());
                    evt.setExtraData(new ZonedTimeSpan(maintenance.withZoneSameInstant(zone), duration, utilBase64.base64DecodeUrl(note)));
                    
                    // Index 0 counts queued emails and index 1 refused ones; both counts are
                    // reported even when an exception stops the loop.
                    success[ServiceLocator.getAccessPolicy().queueEmailEvent(evt) ? 0 : 1]++;
                    try {
                        // Waits half a second between accounts, so notifying 100 accounts takes at
                        // least 50 seconds. An interrupt ends the loop early, and the counts so
                        // far are returned.
                        Thread.sleep(500);
                    }
                    catch(InterruptedException ex) {
                        break;
                    }
                }
            }
        }
        catch(DateTimeParseException | DataRuntimeException ex) {
            obj.put("error",  "Unable to set maintenance dates");
            obj.put("error_msg", ex.toString());
        }

        if (!obj.has("error")) {
            obj.put("success", "1");
        }

        obj.put("emails_success", success[0]);
        obj.put("emails_fail", success[1]);
        return obj.toString();
    }
    
    /**
     * Lists each record from the proxy registry with datetime, type, recipient and subject.
     * "success" is a JSON boolean here, unlike the "1" string most methods return.
     */
    public static String getRecentEmailHistory() throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        
        for ( ConfigBuilder rec : ServiceLocator.getProxyRegistry().listRecords() ) {
            JSONObject msg = new JSONObject();
            msg.put("datetime", Configs.formateDateTime(rec.getTimestamp()));
            msg.put("type", rec.getType());
            msg.put("recipient", rec.getRecipient());
            msg.put("subject", rec.getSubject());
            arr.put(msg);
        }
        
        obj.put("records", arr);
        obj.put("success", true);
        
        return obj.toString();
    }

    /**
     * Serializes each proxy entry of the zero-serial session store, replacing its "serials" field
     * with a "customers" array built from the entry's serial values. Serials without a license are
     * skipped. Status and lictype follow the same rules as companyInfoToJson.
     */
    public static String getProxyList() throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        
        for ( NamedValueList list : ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().getEntries() ) {
            JSONObject json = PAC_FILE_PROXY_DATA_SERIALIZER.toJson(list);
            JSONArray custArr = new JSONArray();
            json.remove("serials");
            for ( String serial : list.getValues() ) {
                LicenseInfo2 info = ServiceLocator.getDefaultAccess().getLicense(serial);
                if ( null != info ) {
                    JSONObject cust = new JSONObject();
                    cust.put("name", info.getCompanyName());
                    cust.put("customerid", info.getCustomerId());
                    cust.put("port", info.getPort());
                    cust.put("numusers", info.getNumUsers());
                    
                    int mspid = ServiceLocator.getIdRegistry().getMspIdOfCompany(info.getCustomerId());
                    if (ServiceLocator.getIdRegistry().getById(mspid).getStatus() == 2) {
                        cust.put("status", "mspdisabled");
                    } else if ( info.getStatus() == 0 ) {
                        cust.put("status", "active");
                    } else {
                        cust.put("status", "disabled");
                    }

                    if ( info.getNotes() == null || info.getNotes().isEmpty() ) {
                        info.setNotes(ServiceLocator.getDataValueOr(DeviceAddress.ofSerial(info.getSerial()), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME", "Full"));
                    }

                    if ( info.getNotes().equalsIgnoreCase("evaluation" ) ) {
                        cust.put("lictype", "demo");
                    } else {
                        cust.put("lictype", "full");
                    }
                    cust.put("accounttype", getAccountType(info.getAccountType()));
                    custArr.put(cust);
                }
            }
            json.put("customers", custArr);
            
            arr.put(json);
        }
        obj.put("proxies", arr);
        
        obj.put("success", true);
        return obj.toString();
    }

    /**
     * Adds a proxy entry whose name is "name" and whose owner is the ip or hostname. A random UUID
     * stored in the comment field serves as the proxy id that the other proxy methods look up.
     */
    public static String addProxy(String input) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject json = new JSONObject(input);        
        
        if ( !json.has("name") ) {
            obj.put("error", "Missing proxy's name");
            return obj.toString();
        }

        if ( !json.has("iphostname") ) {
            obj.put("error", "Missing proxy's ip or hostname");
            return obj.toString();
        }

        NamedValueList list = new NamedValueList();
        list.setName(json.getString("name"));
        list.setOwner(json.getString("iphostname"));
        list.setComment(UUID.randomUUID().toString());
                
        ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().add(list);

        obj.put("proxyid", list.getComment());
        obj.put("success", true);
        
        return obj.toString();
    }

    /**
     * Moves a customer to the proxy with the given id: removeRule first detaches the serial from
     * any proxy, then updateEntry attaches it to the target. When the target exists, the
     * customer's proxy configuration is replaced by one "owner:port" value; owner proxyhost and
     * port 3128 give "proxyhost:3128".
     */
    public static String moveCustomerToProxy(String input) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject json = new JSONObject(input);
        
        if ( !json.has("proxyid") ) {
            obj.put("error", "Missing which proxy");
            return obj.toString();
        }
        
        if ( !json.has("customerid") ) {
            obj.put("error", "Missing which customer");
            return obj.toString();
        }

        LicenseInfo2 info = ServiceLocator.getDefaultAccess().findLicense(json.getString("customerid"));        
        ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().removeRule(info.getSerial());
        
        NamedValueList proxy = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().updateEntry(json.getString("proxyid"), info.getSerial());
        
        // An unknown proxy id leaves the customer detached from all proxies and still returns
        // success.
        if ( null != proxy ) {
            ValueCollection vals = ServiceLocator.getProxyConfigStore(DeviceAddress.ofSerial(info.getSerial())).getProxyConfig();
            vals.clearOrderedValues();
            vals.addValue(String.format("%s:%d", proxy.getOwner(), info.getPort()));
            ServiceLocator.getProxyConfigStore(DeviceAddress.ofSerial(info.getSerial())).setProxyConfig(vals);
        }
        
        obj.put("success", true);
        
        return obj.toString();
    }
    

    /**
     * Removes the entry with that id; this code reports success without checking whether an entry
     * existed.
     */
    public static String deleteProxy(String input) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject json = new JSONObject(input);
        
        if ( !json.has("proxyid") ) {
            obj.put("error", "Missing which proxy");
            return obj.toString();
        }

        ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().removeById(json.getString("proxyid"));
        
        obj.put("success", true);
        
        return obj.toString();
    }

    /**
     * All three fields are required. The found entry is changed in memory and then written back
     * with replace.
     */
    public static String editProxy(String input) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject json = new JSONObject(input);
        
        if ( !json.has("proxyid") ) {
            obj.put("error", "Missing which proxy");
            return obj.toString();
        }

        if ( !json.has("name") ) {
            obj.put("error", "Missing proxy's name");
            return obj.toString();
        }

        if ( !json.has("iphostname") ) {
            obj.put("error", "Missing proxy's ip or hostname");
            return obj.toString();
        }
        
        NamedValueList proxy = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().findById(json.getString("proxyid"));
        
        if ( null == proxy ) {
            obj.put("error", "Proxyid not found");
            return obj.toString();
        }
        
        proxy.setName(json.getString("name"));
        proxy.setOwner(json.getString("iphostname"));
        
        ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getSessionStore().replace(proxy);
        
        obj.put("success", true);
        
        return obj.toString();
    }
    
    /*For testing*/
	public static int getListDownloadOffset() {
        // Reads list.download.currentday.offset from the TESTING properties; -2 is given both as
        // the property default and as the first argument of IntParser.parseOrDefault.
        return IntParser.parseOrDefault(
            -2,
            utilProperties.getPropValue(
                "TESTING",
                "list.download.currentday.offset",
                "-2"
            )
        );
    }
	
	/*For testing*/
    public static void editListDownloadOffset(int offset) {
        // Overwrites TESTING.properties with a single line holding the offset, so any other keys
        // in that file are lost, and mkdir creates only the last directory level. A missing file
        // is logged through AppLogger and other failures through logging.perr; the writer is
        // closed in finally.
        PrintWriter pw = null;
        try {
            File directory = new File(utilProductPaths.getUtilsDirectory() + "/props/");
            if(!directory.exists()) {
                directory.mkdir();
            }
            File file = new File(utilProductPaths.getUtilsDirectory() + "/props/TESTING.properties");
            pw = new PrintWriter(file);
            pw.println("list.download.currentday.offset = " + offset);
        } 
        catch (FileNotFoundException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error("jobQueue", "editListDownloadOffset", "FileNotFoundException: " + e.getMessage());
            }
        } 
        catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr("jobQueue", "editListDownloadOffset", "Exception: " + e.getMessage());
            }
        } 
        finally {
            if(null != pw) {
                pw.close();
            }
        }

    }
}
