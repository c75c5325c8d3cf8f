/*
 * Holds one browser user account: login name, authentication type, password bytes, contact
 * details, home directory, an integer account type, a two-factor setting, a temp flag and the
 * allowed groups. toXml writes the account as set elements with the password in hex, and the
 * string overloads of passwordSet, accountTypeSet and tempSet accept those same text forms. toJSON
 * builds a JSON record, while toString and toProfiler produce readable dumps. The admin and
 * operator labels are read once from the webServerBrowserScreens properties when the class loads.
 * JobQueueDataVisualizerLogonsJob.VisualizerUser reads the name, email, authentication type,
 * password, account type and groups from here.
 */
package wc.browser.accounts;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NtlmUtils;
import unnamed.CipherKey;
import unnamed.IntParser;
import unnamed.ChartDetails;
import unnamed.BrowserLoginLimits;
import unnamed.ReportDetails;

import wc.utils.logging.loggingRtmFilterData;
import wc.utils.logging.loggingRtmProtocolFilterData;
import wc.utils.utilProperties;
import unnamed.XmlScriptUtil;

/**
 * Use to store, retrieve, and check if entries are valid.
 */
public final  class browserUserAccountData {

    private static final String CURRENT_CLASS_NAME = "browserUserAccountData";


    public static final String REPORT_VIEWER_ACCOUNT = "report_viewer";

    public static final int    PRIV_ADMIN   = 0;

    public static final int    PRIV_OPERATOR   = 1;

    public static final int    PRIV_REPORT_VIEWER   = 2;

    private static String      AdminString       = null;

    private static String      OperatorString    = null;

    static {

        // Both labels are read before close, with "Administrator" and "Operator" passed as the
        // second argument to getString.
        utilProperties properties = new utilProperties ("webServerBrowserScreens");

        AdminString       = properties.getString("access.account.type.admin", "Administrator");
        OperatorString    = properties.getString("access.account.type.oper", "Operator");

        properties.close();

    }    // ***** end of static init *****


    /**
     * the user name used to access the system.
     */
    private String              username;

    /**
     * The type of authentication
     */
    private String              authenticationType;

    /**
     * the password associated with the user name.
     */
    private byte[]              password;

    /**
     * Written to XML as temp and restored by tempSet(String); false unless a constructor or setter
     * changes it.
     */
    private boolean temp = false;

    /**
     * the User's full name
     */
    private String              fullname;

    /**
     * the User's email address
     */
    private String              emailAddress;

    /**
     * Root of the user's home directory
     */
    private String              homeDir;

    /**
     * Contains the groups the user is allowed to access.
     */
    private browserAllowedGaiData allowedGai;

    /**
     * The type of the user account.
     */
    private int accountType;

    /**
     * 2 factor authentication method
     */
    private String twofactor = null;

    /**
     * Default Constuctor
     *
     */
    public browserUserAccountData () {
        // allowedGai stays null and accountType stays 0, which equals PRIV_ADMIN, so isAdmin is
        // true until accountTypeSet runs. toJSON needs allowedGai and username set before it is
        // called.
        authenticationType = "Create Password";
        password           = null;

    }    // ***** end of browserUserAccountData *****

    /**
     * Constuctor
     */
    public browserUserAccountData(int    access,
            String authType,
            String name,
            byte[] pass,
            String full,
            String email,
            String dir) {
        // Short form: temp is false and twofactor is null.
        this(access,authType,name,pass,full,email,dir,false, null);
    }
    public browserUserAccountData(int    access,
            String authType,
            String name,
            byte[] pass,
            String full,
            String email,
            String dir,
            boolean special,
            String twofactor) {
        final String CURRENT_METHOD_NAME = "browserUserAccountData";

        accountType = access;

        username           = name;

        authenticationType = authType;

        password           = pass;

        fullname           = full;

        emailAddress       = email;

        homeDir            = dir;

        // Each account starts with its own empty group set. The password array is stored as passed
        // in, and passwordGet returns that same array.
        allowedGai       = new browserAllowedGaiData();

        temp = special;
        this.twofactor = twofactor;

    }    // ***** end of browserUserAccountData *****


    @Override
    public String toString () {
        final String CURRENT_METHOD_NAME = "toString";

        StringBuffer buffer = new StringBuffer();

        buffer.append("\n");
        buffer.append(" User Account Start ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");

        buffer.append("username: ").append(username).append("\n");

        buffer.append("authenticationType: ").append(authenticationType).append("\n");

        String passwordValue;

        // Printed as hex through NtlmUtils, or as the word null when unset.
        if ( password == null) {
            passwordValue = null;
        } else {
            passwordValue = NtlmUtils.toHexString(password);
        }

        buffer.append("password: ").append(passwordValue).append("\n");
        // A null and an empty value both print as disabled.
        buffer.append("2-factor: ").append((twofactor == null || twofactor.isEmpty()) ? "disabled" : twofactor ).append("\n");

        buffer.append("fullname: ").append(fullname).append("\n");

        buffer.append("emailAddress: ").append(emailAddress).append("\n");

        buffer.append("homeDir: ").append(homeDir).append("\n");

        buffer.append("allowedGai: ").append(allowedGai).append("\n");

        buffer.append("accountType: ").append(accountType).append("\n");


        buffer.append(" User Account End   ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

        return buffer.toString();

    }    // ***** end of toString *****


    public String toXml () {
        final String CURRENT_METHOD_NAME = "toXml";

        StringBuffer buffer = new StringBuffer ();

        buffer.append("\t<new class=\"").append(this.getClass().getName()).append("\">\n");

        buffer.append("\t\t<set username=\"").append(XmlScriptUtil.escape(username)).append("\" />\n");

        buffer.append("\t\t<set authenticationType=\"").append(authenticationType).append("\" />\n");

        String passwordValue;

        // An unset password is written as an empty attribute, which passwordSet(String) turns back
        // into null. Otherwise the hex text converts back to bytes through
        // NtlmUtils.hexStringToBytes.
        if ( password == null) {
            passwordValue = "";
        } else {
            passwordValue = NtlmUtils.toHexString(password);
        }
        buffer.append("\t\t<set password=\"").append(passwordValue).append("\" />\n");

        // The twofactor line is left out when the value is null or empty.
        if (twofactor != null && !twofactor.isEmpty()) {
            buffer.append("\t\t<set twofactor=\"").append(twofactor).append("\" />\n");
        }

        buffer.append("\t\t<set temp=\"").append(temp).append("\" />\n");

        buffer.append("\t\t<set fullname=\"").append(XmlScriptUtil.escape(fullname)).append("\" />\n");

        buffer.append("\t\t<set emailAddress=\"").append(XmlScriptUtil.escape(emailAddress)).append("\" />\n");

        buffer.append("\t\t<set homeDir=\"").append(homeDir).append("\" />\n");

        buffer.append("\t\t<set accountType=\"").append(accountType).append("\" />\n");

        // The groups nest as a class element named allowedGai and are skipped when the field is
        // null, as after the default constructor.
        if (allowedGai != null) {
            buffer.append(allowedGai.toXml("allowedGai"));
        }

        buffer.append("\t</new>\n");

        return buffer.toString();

    }    // ***** end of toXml *****

    public JSONObject toJSON() throws JSONException {
        JSONObject returnedVal = new JSONObject();

        returnedVal.put("accountname", this.username);
        returnedVal.put("fullname", this.fullname);
        returnedVal.put("emailaddress", this.emailAddress);
        returnedVal.put("accounttype", this.accountType); // 0, 1 or 2
        returnedVal.put("homedirectory", this.homeDir);
        returnedVal.put("passwordtype", this.authenticationType);
        // Throws NullPointerException when allowedGai is null. The uids appear as decimal strings
        // from groupsGet.
        returnedVal.put("allowedGroups", this.allowedGai.groupsGet());
        returnedVal.put("twofactor", this.twofactor);
        // Only the account named admin, in any letter case, is marked non-deletable. A null
        // username throws here.
        returnedVal.put("isDeletable", (!this.username.equalsIgnoreCase("admin")));
        return returnedVal;
    }


    /**
     * The same buffer is returned. allowedGai's toString has no trailing newline, so for example "
     * Allowed Groups:[5]" runs straight into the tab before end.. on the same line.
     */
    public StringBuffer toProfiler () {
        final String CURRENT_METHOD_NAME = "toProfiler";

        StringBuffer buffer = new StringBuffer();

        buffer.append("\t")
        .append("begin..")
        .append("username(")
        .append(username)
        .append(")")
        .append("\n");


        buffer.append("\t\t")
        .append("authenticationType(")
        .append(authenticationType)
        .append(")")
        .append("\n");

        buffer.append("\t\t")
        .append("fullname(")
        .append(fullname)
        .append(")")
        .append("\n");

        buffer.append("\t\t")
        .append("emailAddress(")
        .append(emailAddress)
        .append(")")
        .append("\n");

        buffer.append("\t\t")
        .append("homeDir(")
        .append(homeDir)
        .append(")")
        .append("\n");

        buffer.append("\t\t")
        .append("accountType(")
        .append(accountType)
        .append(")")
        .append("\n");

        buffer.append("\t\t")
        .append("2-factor(")
        .append(twofactor)
        .append(")")
        .append("\n");

        if (allowedGai != null) {
            buffer.append(allowedGai);
        }

        buffer.append("\t")
        .append("end..")
        .append("username(")
        .append(username)
        .append(")")
        .append("\n");

        return buffer;

    }    // ***** end of toProfiler *****


    public String              usernameGet              () {
        return username;
    }

    public String              authenticationTypeGet    () {
        return authenticationType;
    }

    public byte []             passwordGet              () {
        return password;
    }

    public String              passwordStringGet        () {
        return NtlmUtils.toHexString(password);
    }

    public String              twofactorGet              () {
        return twofactor;
    }

    public String              fullnameGet              () {
        return fullname;
    }

    public String              emailAddressGet          () {
        return emailAddress;
    }

    public String              homeDirGet               () {
        return homeDir;
    }

    public browserAllowedGaiData     allowedGaiGet         () {
        return allowedGai;
    }

    public int                 accountTypeGet           () {
        return accountType;
    }
    /**
     * True only for the value email, ignoring case. Any other non-empty value still prints in
     * toString and toXml but does not make this return true.
     */
    public boolean             is2Factor           () {
        return (this.twofactor != null && "email".equalsIgnoreCase(this.twofactor));
    }
    public boolean             isAdmin           () {
        return accountType == PRIV_ADMIN;
    }
    public boolean             isOperator           () {
        return accountType == PRIV_OPERATOR;
    }

    public static String AdminTypeStringGet() {
        return AdminString;
    }
    public static String OperatorTypeStringGet() {
        return OperatorString;
    }

    /**
     * Every non-admin type, PRIV_REPORT_VIEWER included, gets the Operator label.
     */
    public String              accountTypeStringGet           () {
        return isAdmin() ? AdminString : OperatorString;
    }

    public boolean isTemp() {
        return temp;
    }

    // Setters
    public void usernameSet(String in_username) {
        username = in_username;
    }

    public void authenticationTypeSet(String in_authenticationType) {
        authenticationType = in_authenticationType;
    }

    public void passwordSet(byte[] in_password) {
        password = in_password;
    }

    public void fullnameSet(String in_fullname) {
        fullname = in_fullname;
    }

    public void emailAddressSet(String in_emailAddress) {
        emailAddress = in_emailAddress;
    }

    public void homeDirSet(String in_homeDir) {
        homeDir = in_homeDir;
    }

    public void allowedGaiSet(browserAllowedGaiData in_allowedGai) {
        allowedGai = in_allowedGai;
    }

    public void accountTypeSet (int in_accountType) {
        accountType = in_accountType;
    }

    public void tempSet (boolean special) {
        temp = special;
    }

    // Accepts the hex string form written by toXml
    public void passwordSet(String in_password) {
        // The empty string clears the password to null. A null argument throws, because equals is
        // called on it.
        if ( in_password.equals("") ) {
            passwordSet ((byte[]) null);
        } else {
            passwordSet(NtlmUtils.hexStringToBytes(in_password));
        }
    }

    public void twofactorSet(String in_twofactor) {
        twofactor = in_twofactor;
    }

    public void accountTypeSet (String in_accountType) {
        // The text goes through IntParser.parseInt with 1 as its first argument. The result is
        // stored unchecked, so codes outside 0 to 2 are kept as given.
        accountTypeSet(IntParser.parseInt(1, in_accountType));
    }

    public void tempSet (String isTemp) {
        // Only "true", in any letter case, sets the flag; every other value clears it, and null
        // throws.
        temp = isTemp.equalsIgnoreCase("true");
    }

    public static byte[] encryptPassword(String cleartext) {

        // The text is encoded with the platform default charset before encryption. VisualizerUser
        // decodes decrypted bytes as ISO-8859-1, so the text comes back unchanged only for
        // characters both charsets encode alike.
        return CipherKey.getInstance().encrypt( cleartext.getBytes() );

    }

    public void reportDetailsSet(ReportDetails reports) {
    }

    public void reportDetailsCopy(ReportDetails reports) {
    }

    public void chartDetailsSet(ChartDetails charts) {
    }

    public void chartDetailsCopy(ChartDetails charts) {
    }

    public void loginLimitsSet(BrowserLoginLimits limits) {
    }

    public void rtmFilterDataSet(loggingRtmFilterData data) {

    }    // ***** end of rtmFilterDataSet *****

    public void rtmProtocolFilterDataSet(loggingRtmProtocolFilterData data) {

    }    // ***** end of rtmProtocolFilterDataSet *****
}    // ***** end of class browserUserAccountData *****
