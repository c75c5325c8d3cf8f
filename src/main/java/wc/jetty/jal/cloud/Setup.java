package wc.jetty.jal.cloud;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.CfsData;
import unnamed.CsrGenerator;
import unnamed.LicenseRequestResponse;
import unnamed.TraceFormatter;
import unnamed.ErrorReporter;
import unnamed.NetworkUtils;
import unnamed.ServiceRestartJob;
import unnamed.DeviceAddress;
import unnamed.RelayPortConfig;
import unnamed.LoginAccount;
import unnamed.SettingsImportTask;
import unnamed.HttpConfigSerializer;

import wc.browser.accounts.JobQueueDataVisualizerLogonsJob;
import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;

/**
 * Methods for the setup page
 */
public class Setup extends AbstractCloudBase {

    /**
     * Current class name
     */
    private static final String CURRENT_CLASS_NAME = Setup.class.getSimpleName();

    /**
     * The config to json helper
     */
    private final HttpConfigSerializer SERIALIZER = new HttpConfigSerializer();

    /**
     * Instance fields
     */
    private final String currentUser;

    /**
     * @param pIdent Identity of current actor
     */
    public Setup(String pIdent) {
        this(pIdent, null);
    }

    /**
     * @param pIdent       Identity of current actor
     * @param pCurrentUser Current user
     */
    public Setup(String pIdent, String pCurrentUser) {
        super(pIdent);
        this.currentUser = pCurrentUser;
    }

    /**
     * Returns the enabled state of the module stored under the given customer data key
     *
     * @return JSON object with success flag and state
     */
    private String isModuleEnabled(final String pModuleValueName) {
        final JSONObject output = new JSONObject();

        output.put("success", true);

        // A blocked identity always reports false, whatever is stored. success is true in both
        // cases.
        if (getIdent().isRestricted()) {
            output.put("state", false);
        } else {
            output.put("state", ServiceLocator.getDataBooleanOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                    pModuleValueName, false));
        }

        return output.toString();
    }

    public String isOffice365Enabled() {
        return isModuleEnabled("OFFICE365_ENABLED");
    }

    public String isMDefenderEnabled() {
        return isModuleEnabled("MDEFENDER_ENABLED");
    }

    public String isPaloaltoEnabled() {
        return isModuleEnabled("PALOALTO_ENABLED");
    }

    public String isFirewallEnabled() {
        return isModuleEnabled("FIREWALL_ENABLED");
    }

    public String isVpnEnabled() {
        return isModuleEnabled("VPN_ENABLED");
    }

    /**
     * Sends a request to the server requesting a module license for the given configuration key. On success,
     * returns a JSON object containing a success status, an array of data types and the ISO expiration date of
     * the license. On failure, returns the error message from the server.
     *
     * @param pModuleConfigurationKey Configuration keyword to request
     * @return JSON object with request status
     */
    public String requestModuleLicense(final String pModuleConfigurationKey) {
        final JSONObject output = new JSONObject();
        // currentUser is null when this object was built with the one-argument constructor.
        LicenseRequestResponse response = cfsCfgMaster.instance.requestLicense(currentUser,
                CfsData.cfsConfig.serialNumberGet(), CfsData.cfsConfig.currentKeyGet(), pModuleConfigurationKey);
        if (response.isSuccess()) {
            output.put("success", true);
            JSONArray dataTypes = new JSONArray();
            // On success, every data type is listed regardless of the requested key, each rendered
            // for the system default zone.
            Arrays.asList(LogfileConfiguration.DataTypes.values())
                    .stream()
                    .map(dt -> dt.toJSon(ZoneId.systemDefault()))
                    .forEach(dataTypes::put);
            // ISO_DATE gives the date only, plus the offset when the value carries one.
            output.put("expirationdate", response.getLicense().getExpirationDate()
                    .format(DateTimeFormatter.ISO_DATE));
            output.put("datatypes", dataTypes);
        } else {
            output.put("error", response.getMessage());
        }
        return output.toString();
    }

    /**
     * Provide a string representation of the license information of this instance
     *
     * @return JSONObject toString().
     */
    public String getLiscenceInformation() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("company_name", ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "COMPANYNAME"));
        jsonObject.put("sn", ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "SN_KEYWORD"));
        jsonObject.put("licensed_to", ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "LICENSED_TO_KEYWORD"));
        jsonObject.put("license_type", ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "LICENSE_TYPE"));
        jsonObject.put("licensed_users", ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "LICENSED_USERS"));
        // Module flags that are not stored are reported as false.
        jsonObject.put("office365_enabled", ServiceLocator.getDataBooleanOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "OFFICE365_ENABLED", false));
        jsonObject.put("paloalto_enabled", ServiceLocator.getDataBooleanOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "PALOALTO_ENABLED", false));
        // -1 marks an expiration that is not stored. Any other value is read as epoch
        // milliseconds.
        long ts = ServiceLocator.getDataLongOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "EXPIRATION_DATE_KEYWORD", -1L);
        jsonObject.put("exp_timestamp",ts);
        if (-1L == ts) {
            jsonObject.put("exp_date", "UNKNOWN");
        } else {
            // This is formatted in the JVM's default time zone, so near midnight the shown day can
            // differ from the UTC day.
            jsonObject.put("exp_date", new SimpleDateFormat("MM/dd/yyyy").format(new Date(ts)));
        }
        jsonObject.put("proxy_port", ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "PORT_KEYWORD"));

        return jsonObject.toString();
    }

    /**
     * Get the current license type
     *
     * @return The license type in lower case, or null if not set
     */
    public String getLicenseType() {
        String lt = ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "LICENSE_TYPE");

        // null is passed through unchanged so callers can tell an unset type apart.
        if (null != lt) {
            lt = lt.toLowerCase();
        }

        return lt;
    }

    /**
     * Returns the company name from the customer data
     *
     * @return Company name
     */
    public String getCompanyName() {
        return ServiceLocator.getDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME");
    }

    /**
     * Allows setting the company name in the customer data
     *
     * @param pCompanyName new company name
     */
    public void setCompanyName(final String pCompanyName) {
        ServiceLocator.setDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME", pCompanyName);
    }

    public String startSettingsImport(final String pFileName) throws JSONException {
        final JSONObject output = new JSONObject();

        if (!isWithinUploadDir(pFileName)) {
            output.put("error", "Invalid file name");
            return output.toString();
        }

        // The name has already been checked to stay below the upload directory before it is joined
        // to it.
        final String filename = FileUpload.getUploadDir(getIdent())
                + utilProductPaths.getFileSeparator()
                + pFileName;
        // The returned job id is the one getSettingsImportStatus expects.
        output.put("jobid", ServiceLocator.getNameResolver(getIdent()).resolveName(filename));
        // success is the string "true" here, not a boolean.
        output.put("success", "true");

        return output.toString();
    }

    /**
     * Checks that the given file name names a file below the upload directory
     *
     * @param pFileName file name relative to the upload directory
     * @return true if the name stays inside the upload directory
     */
    private static boolean isWithinUploadDir(final String pFileName) {
        if (pFileName == null || pFileName.isEmpty()) {
            return false;
        }
        try {
            // Normalizing first resolves "." and ".." segments, so "a/../../x" becomes "../x" and
            // is rejected below, while "a/../b" becomes "b" and passes.
            final Path relative = Paths.get(pFileName).normalize();
            // A root or absolute path would replace the upload directory when joined, and a name
            // that normalizes to nothing, such as "." or "a/..", names the directory itself.
            // Path.startsWith compares whole name elements, so "..x/y" is accepted and "../y" is
            // not.
            return relative.getRoot() == null
                    && !relative.isAbsolute()
                    && !relative.toString().isEmpty()
                    && !relative.startsWith("..");
        } catch (InvalidPathException e) {
            // A name the platform cannot parse as a path, for example one containing a NUL
            // character, counts as outside the directory.
            return false;
        }
    }

    public String getSettingsImportStatus(final String pJobId) throws JSONException {
        final JSONObject output = new JSONObject();

        SettingsImportTask task = ServiceLocator.getNameResolver(getIdent()).findGroup(pJobId);

        // The status is the task state's name in lower case.
        output.put("status", task.getStatus().toString().toLowerCase());
        output.put("message", task.getMessage());
        output.put("success", "true");

        return output.toString();
    }

    /**
     * Gets the stored interface configuration values for the HTTP and HTTPS ports, or the defaults if none are stored
     *
     * @return JSON string
     */
    public String getInterfaceConfigurationValues() throws JSONException {
        final String interfaces = ServiceLocator.getCustomerSettings(getIdent()).getValue("KV_INTERFACE_CONFIGURATION");

        if (interfaces == null) {
            return SERIALIZER.toJson(new RelayPortConfig()).toString();
        }

        return interfaces;
    }

    /**
     * Helper function which gets the port of the named entry if that entry is enabled
     *
     * @param pRootObject root object
     * @param pName       inner object name
     * @return current port value for the member with the given name under the root
     * @throws JSONException thrown if improper JSON string is provided
     */
    private int getCurrentPort(final JSONObject pRootObject, final String pName) throws JSONException {
        // An entry counts only when "enabled" is true. An enabled entry with no port, or with a
        // non-numeric one, still yields -1, the same as disabled.
        if (pRootObject.has(pName)
                && pRootObject.getJSONObject(pName).optBoolean("enabled", false)) {
            return pRootObject.getJSONObject(pName).optInt("port", -1);
        } else {
            return -1; //return unset port as -1
        }
    }

    /**
     * Save the set of interface configuration values from the setup page
     *
     * @param pData JSON object body. Should contain http and https config keys with corresponding
     *              http and https port values
     * @return JSON object result
     */
    public String setInterfaceConfigurationValues(final String pData) throws JSONException {
        //The return value is a flag indicating success or not. If a specific error exists, an error will be returned.
        final JSONArray errors = new JSONArray();
        final JSONObject jsonResponse = new JSONObject();

        JSONObject inArgs = new JSONObject(pData);

        // -1 stands for a protocol that is missing, disabled, or enabled without a numeric port.
        final int requestedHttpPort = getCurrentPort(inArgs, "http");
        final int requestedHttpsPort = getCurrentPort(inArgs, "https");

        //Ensure that at least one port is enabled
        if (requestedHttpPort == -1 && requestedHttpsPort == -1) {
            errors.put("At least 1 port enabled required");
            jsonResponse.put("error", errors);
            return jsonResponse.toString();
        }

        //Ensure that the HTTP and HTTPS ports are not the same
        if (requestedHttpPort == requestedHttpsPort) {
            // This is reached only when at least one port is set, so equal values mean both are
            // enabled on the same port. Two disabled ports (-1) never get here.
            errors.put("HTTP and HTTPS ports required to be unique");
            jsonResponse.put("error", errors);
            return jsonResponse.toString();
        }

        // New ports are compared with the stored configuration, or with the RelayPortConfig
        // defaults when none is stored, so a first save is checked against the defaults.
        final JSONObject jsonData = new JSONObject(getInterfaceConfigurationValues());

        //Get currently set ports, or -1 if not set
        final int currentHttpPort = getCurrentPort(jsonData, "http");
        final int currentHttpsPort = getCurrentPort(jsonData, "https");

        //If the HTTP port value is new, verify that it isn't actively bound to somewhere
        if (requestedHttpPort != -1
                && requestedHttpPort != currentHttpPort
                && requestedHttpPort != currentHttpsPort
                && NetworkUtils.isPortInUse(requestedHttpPort)) {
            // A requested port equal to either current port is not probed, because this service
            // still holds it and it would always look in use. This is what lets the HTTP and HTTPS
            // ports be swapped.
            errors.put("HTTP port is in Use");
        }

        //If the HTTPS port value is new, verify that it isn't actively bound to somewhere
        if (requestedHttpsPort != -1
                && requestedHttpsPort != currentHttpPort
                && requestedHttpsPort != currentHttpsPort
                && NetworkUtils.isPortInUse(requestedHttpsPort)) {
            // Both checks always run, so every conflict is reported in one response and nothing is
            // stored.
            errors.put("HTTP port is in Use");
        }

        //If there are no errors, store the requested interface values and queue a service restart
        if (errors.length() > 0) {
            jsonResponse.put("error", errors);
        } else {
            // The request body is stored verbatim, extra keys included, and
            // getInterfaceConfigurationValues later returns this exact string. The restart is
            // queued only after storing, so the service binds the new ports.
            ServiceLocator.getCustomerSettings(getIdent()).setValue("KV_INTERFACE_CONFIGURATION", pData);

            //Restart the service so the ports get bound
            jobQueue.getInstance().enqueue(new ServiceRestartJob(), true);
            jsonResponse.put("success", true);
        }

        return jsonResponse.toString();
    }

    /**
     * @param pParams Request arguments
     * @return JSON object response args in the form of:
     * {
     * "success": [true|false],
     * "error": [If success:false, this is the error message]
     * }
     */
    public String setEulaAgreement(final String pParams) throws JSONException {
        JSONObject reqObj = new JSONObject(pParams);
        JSONObject response = new JSONObject();
        // Each logged action carries the login from the request, or "anonymous" when it is absent.
        if (reqObj.has("agreed")) {

            // Log the action with the user that performed it
            ErrorReporter.getInstance().log(
                    reqObj.optString("login", "anonymous"),
                    ErrorReporter.LogLevel2.INFO,
                    "Accepted EULA."
            );

            // The opt-in below runs whether or not this update succeeds.
            if (ServiceLocator.getCustomerSettings(getIdent()).setEulaAccepted(true)) {
                response.put("success", true);
            } else {
                response.put("error", "Unable to update EULA acceptance");
            }

            //System opts in to Otherwise only if requested.
            if(reqObj.optBoolean("otherwise", false)) {
                ErrorReporter.getInstance().log(
                        reqObj.optString("login", "anonymous"),
                        ErrorReporter.LogLevel2.INFO,
                        "Opted into Otherwise."
                );
                optInOtherwise();
            }

        } else {
            response.put("error", "EULA not accepted");
        }

        return response.toString();
    }

    /**
     * Schedules an Otherwise report for the current day of the week at a random hour of the day
     */
    private void optInOtherwise() {
        // This is the full English day name, such as "Tuesday", whatever the default locale, taken
        // in the system default time zone.
        final String currentDay = LocalDateTime.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        // nextInt(24) already yields 0 to 23, so the hour is never negative.
        final int currentHour = Math.abs(new Random().nextInt(24));

        //Otherwise on, send today, at a random hour.
        CfsData.cfsConfig.otherwiseEnabledSet("true");
        CfsData.cfsConfig.otherwiseDaySet(currentDay);
        CfsData.cfsConfig.otherwiseHourSet(currentHour);

        ErrorReporter.getInstance().log(
                "system",
                ErrorReporter.LogLevel2.INFO, String.format("Scheduling Otherwise Report on %s at %d.",
                        currentDay,
                        currentHour
                )
        );

        // The store is written only after all three report fields are set.
        CfsData.cfsConfig.putConfiguration(3);

        CfsData.cfsConfig.save();
    }

    /**
     * Generate a new interface certificate, overwriting the old interface certificate
     *
     * @return JSON object with the following keys
     * success: If success status is true, error key should be ignored
     * error: If success is false, the error key must be used
     */
    public String createNewWavecrestSslInterfaceCertificate() {
        final JSONObject response = new JSONObject();

        try {
            ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial).getKeystoreManager().buildDefaultKeyStore();
            // certcheck changes only after the certificate was created. On failure it is left as
            // it was.
            cfs.updateDynamicProperties("wc.jetty.certcheck", "true");
            response.put("success", true);
        } catch (IOException | KeyStoreException e) {
            response.put("error", "Unable to create new SSL certificate keystore. " + e);
            response.put("trace", TraceFormatter.format(e));
        }

        return response.toString();
    }

    /**
     * Set the SSL certificate and key used by the interface KeyStore
     *
     * @param pArgs JSON object with the following keys:
     *              cert:  base64 encoded of the PEM encoded contents
     *              keypw: base64 encoded key password
     * @return upon success, a status JSON will be returned indicating the upload status. Upon error, the JSON
     * contains the error message and trace.
     */
    public String setSslInterfaceCertificate(final String pArgs) {
        final String methodName = "setSSLInterfaceCertificate";
        final JSONObject response = new JSONObject();

        //Parse JSON request
        final JSONObject input = new JSONObject(pArgs);

        // The body is parsed before this try, so malformed JSON throws out of the method instead
        // of producing an error response.
        try {
            if (!input.has("cert")) {
                response.put("error", "certificate missing");
                return response.toString();
            }

            final List<Certificate> certificates = new ArrayList<>();
            Optional<PrivateKey> key = Optional.empty();
            // Decode keypw and cert
            final String pw = utilBase64.base64DecodeUrl(input.optString("keypw", ""));
            final String b64 = utilBase64.base64DecodeUrl(input.getString("cert"));

            // Objects are read in file order. Certificates keep that order, and when several keys
            // appear the last one read wins.
            final PEMParser rdr = new PEMParser(new StringReader(b64));
            Object ao;
            while ((ao = rdr.readObject()) != null) {
                if (ao instanceof X509CertificateHolder) {
                    final X509CertificateHolder certHolder = (X509CertificateHolder) ao;
                    certificates.add(new JcaX509CertificateConverter().getCertificate(certHolder));
                } else if (ao instanceof PrivateKeyInfo) {
                    final PrivateKeyInfo keyHolder = (PrivateKeyInfo) ao;
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
                    key = Optional.of(converter.getPrivateKey(keyHolder));
                } else if (ao instanceof PEMKeyPair) {
                    //BEGIN RSA PRIVATE KEY - BEGIN EC PRIVATE KEY
                    final PEMKeyPair keyPair = (PEMKeyPair) ao;
                    final PrivateKeyInfo keyHolder = keyPair.getPrivateKeyInfo();
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
                    key = Optional.of(converter.getPrivateKey(keyHolder));
                } else if (ao instanceof PKCS8EncryptedPrivateKeyInfo) {
                    // An encrypted PKCS#8 key is decrypted with keypw. When keypw is absent, the
                    // empty password is used.
                    final PKCS8EncryptedPrivateKeyInfo ekp = (PKCS8EncryptedPrivateKeyInfo) ao;
                    InputDecryptorProvider decryptProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(
                            "BC").build(pw.toCharArray());
                    PrivateKeyInfo decryptedPrivateKeyInfo = ekp.decryptPrivateKeyInfo(decryptProvider);
                    key = Optional.of(BouncyCastleProvider.getPrivateKey(decryptedPrivateKeyInfo));
                } else {
                    // Any other PEM object aborts the whole upload, so nothing is installed.
                    throw new IllegalArgumentException("Cannot parse certificate object: " + ao.getClass().getName() + ". " + ao);
                }
            }

            // Both a certificate and a key are required before the keystore is touched.
            if (certificates.isEmpty()) {
                throw new IllegalArgumentException("No certificates found");
            } else if (!key.isPresent()) {
                throw new IllegalArgumentException("No keys found");
            }

            // Validate and install key
            ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial).getKeystoreManager().saveKeyEntry(certificates, key.get());
            // certcheck ends up false after an uploaded certificate and true after a generated
            // one.
            cfs.updateDynamicProperties("wc.jetty.certcheck", "false");
            response.put("success", true);

        } catch (PKCSException |
                OperatorCreationException |
                JSONException |
                IllegalArgumentException |
                KeyStoreException |
                IOException |
                CertificateException |
                NoSuchProviderException |
                NoSuchAlgorithmException e) {
            response.put("error", e.getMessage());
            response.put("trace", TraceFormatter.format(e));
        }

        return response.toString();
    }

    public String getInterfaceSslCertificates() {
        // Loads the certificate chain from the registry, then returns
        // a list of {"cert":"base64data", "header":"title of certificate"} objects.
        final JSONObject response = new JSONObject();
        final JSONArray certs = new JSONArray();

        final Optional<KeyStore> maybeKeystore = ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial).getKeystoreManager().loadInstanceKeyStore();
        if (!maybeKeystore.isPresent()) {
            response.put("error", "Unable to load instance keystore");
            return response.toString();
        }

        // KeyStore returns the chain leaf first. Arrays.asList wraps the array, and reversing in
        // place works because that list supports set. If the alias has no chain, the null array
        // throws here and ends in the catch below.
        try {
            // Load certificate chain from keystore
            List<Certificate> certChain = Arrays.asList(
                    maybeKeystore.get().getCertificateChain(ServiceLocator
                            .getCertificateProvider(DeviceAddress.fourSerial).getKeystoreManager().getSettings().getJettyCertKeyAlias()));

            // Reverse certificate order to be root -> leaf instead of leaf -> root.
            Collections.reverse(certChain);
            for (Certificate cert : certChain) {
                final JSONObject item = new JSONObject();
                if (cert instanceof X509Certificate) {
                    X509Certificate cRoot = (X509Certificate) cert;
                    X509CertificateHolder certRoot = new JcaX509CertificateHolder(cRoot);
                    // A CN is assumed. A certificate without one throws, and the whole response
                    // becomes an error rather than skipping that entry.
                    RDN cn = certRoot.getSubject().getRDNs(BCStyle.CN)[0];
                    item.put("header", String.format("%s, %s",
                            IETFUtils.valueToString(cn.getFirst().getValue()),
                            cRoot.getNotAfter()));
                } else {
                    item.put("header", String.format("%s", cert.getType()));
                }
                // This encodes the certificate's toString text, not its DER or PEM form.
                item.put("cert", utilBase64.base64EncodeUrl(cert.toString()));
                certs.put(item);
            }

            response.put("certs", certs);
            response.put("iswavecrest", ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial).getKeystoreManager().isInstanceCertificateVerified());
            response.put("success", true);
        } catch (Throwable t) {
            response.put("error", "Uncaught exception: " + t);
            response.put("trace", TraceFormatter.format(t));
        }

        return response.toString();
    }

    /**
     * Get a set of default certificate signing request values
     *
     * @param pAccountId - account id to use for default certificate request value information
     * @return JSONObject following the following structure:
     * {
     * "domainname": "[machine name].[domain name]",
     * "orgname": "Default org name",
     * "orgunit": [],
     * "country": "US",
     * "state": "",
     * "city": "",
     * "email": "Account email"
     * }
     */
    public String getCertificateSigningRequestDefaults(final int pAccountId) {
        final JSONObject result = new JSONObject();

        // The wc.proxy.external.hostname system property, when set, overrides the local host name.
        result.put("domainname", System.getProperty("wc.proxy.external.hostname", NetworkUtils.getHostName()));
        result.put("orgunit", new JSONArray());
        result.put("orgname", ServiceLocator.getDefaultAccess()
                .getCustomer(getIdent().getSerialNumber())
                .getName());
        result.put("country", "US");
        result.put("state", "");
        result.put("city", "");

        LoginAccount record = ServiceLocator.getAccountStore().getById(pAccountId);

        // An unknown account yields an empty email rather than an error.
        if (record != null) {
            result.put("email", record.getEmail());
        } else {
            result.put("email", "");
        }

        result.put("success", true);

        return result.toString();
    }

    public String generateCertificateSigningRequest(final String pJsonArgs) {
        final JSONObject result = new JSONObject();

        final JSONObject args = new JSONObject(pJsonArgs);

        // Only domainname is mandatory, and only its presence is tested.
        if (!args.has("domainname")) {
            result.put("error", "Domain name is required");
            return result.toString();
        }

        //Forward mapping of field names to ASN.1Object identifiers
        final Map<String, ASN1ObjectIdentifier> keywords = new HashMap<>();

        //Note that every field within a name is not required - only domain name should be present.
        keywords.put("domainname", BCStyle.CN); //CN
        keywords.put("orgname", BCStyle.O); //O
        keywords.put("country", BCStyle.C); //C
        keywords.put("city", BCStyle.L); //Locality name
        keywords.put("state", BCStyle.ST); //State
        keywords.put("email", BCStyle.E); // email address

        //Building the subject object
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        // HashMap iteration decides the order of these RDNs, so it is not tied to the order of the
        // request fields, and OU entries always follow them. A present key adds an RDN even when
        // its value is empty. A non-string value throws JSONException, which this method does not
        // catch.
        keywords.entrySet().stream()
                .filter(e -> args.has(e.getKey()))
                .forEach(e -> nameBuilder.addRDN(e.getValue(), args.getString(e.getKey())));

        //Org unit as an array
        if (args.has("orgunit")) {
            final JSONArray orgunits = args.getJSONArray("orgunit");
            for (int i = 0; i < orgunits.length(); i++) {
                nameBuilder.addRDN(BCStyle.OU, orgunits.getString(i));
            }
        }

        final List<String> subjectAlternativeNames = new ArrayList<>();

        final JSONArray san = args.optJSONArray("san");
        if (null != san) {
            for (int i = 0; i < san.length(); i++) {
                subjectAlternativeNames.add(san.getString(i));
            }
        }

        // Generate and return CSR
        try {
            // The generated private key is returned to the caller together with the CSR, both as
            // base64url-encoded PEM.
            final CsrGenerator.CertificateRequestResult resultCertificate = CsrGenerator
                    .getInstance()
                    .createCertificateRequest(
                            nameBuilder.build(),
                            subjectAlternativeNames
                    );
            result.put("success", true);
            result.put("csr", utilBase64.base64EncodeUrl(resultCertificate.getCsrPem()));
            result.put("key", utilBase64.base64EncodeUrl(resultCertificate.getKeyPem()));
        } catch (NoSuchAlgorithmException |
                OperatorCreationException |
                NoSuchProviderException |
                IOException e) {
            result.put("error", e.getMessage());
            result.put("trace", TraceFormatter.format(e));
        }

        return result.toString();
    }

    public String isLiveChatEnabled() {
        final JSONObject output = new JSONObject();

        output.put("success", true);

        // Same rule as isModuleEnabled: a blocked identity always reports false.
        if (getIdent().isRestricted()) {
            output.put("state", false);
        } else {
            output.put("state", cfsCfgMaster.instance.getCurrentLicenseInfo().isLiveChat());
        }

        return output.toString();
    }

    public static String getVisualizerUrl() {
        // null tells the caller the visualizer is disabled.
        if (!JobQueueDataVisualizerLogonsJob.isVisualizerEnabled()) {
            return null;
        }

        return JobQueueDataVisualizerLogonsJob.getUri();
    }
}
