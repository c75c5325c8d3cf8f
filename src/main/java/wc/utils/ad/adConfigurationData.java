/*
 * Holds the settings for one Active Directory connection and the options for how its users are
 * imported, grouped and mapped. adManager keeps these keyed by alias, calls toXml to write each
 * one into its configuration file and toProfiler for log output, and authenticate copies the
 * connection fields into a temporary instance for each login test. The String-taking setter
 * overloads turn text into ints and booleans, while the int and boolean overloads store values
 * directly.
 */
package wc.utils.ad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.CipherKey;
import unnamed.IntParser;
import unnamed.NtlmUtils;
import unnamed.StringUtils;
import unnamed.XmlScriptUtil;

/************************************************************************
 * holds all of the configuration information needed for AD to perform
 * its actions.
 * 
 * member data
 * =================
 * serverName - Name or IP address of AD sever.
 * port - Connecting port AD server.
 * alias - Name of instance for selecting into the GUI
 * login - Login name of AD server
 * password - Password to AD server
 * namingContext - Department in AD server to pull users from.
 * grouping - Contains the value of one of the GROUPING_ constants as an int
 * useUngrouped - Bool to indicate whether ungrouped users should be imported.
 * useGroups - The list of groups (selected by user) to sync groups to.
 * authenticationMethod - Authentication method used to connect to the AD server.
 *
 *************************************************************************/
public final class adConfigurationData {
	//
	// Member Data
	//
	private static final String CURRENT_CLASS_NAME = adConfigurationData.class.getSimpleName();

	/**
	 * Grouping codes double as indexes into GROUPING_STRINGS, so their order must match that
	 * array; adManager's old cfg import maps a GROUP_BY name back to its code by that index.
	 */
	public static final int GROUPING_NONE = 0;
	public static final int GROUPING_OU = 1;
	public static final int GROUPING_DEPARTMENT = 2;
	public static final int GROUPING_PERM_GROUP = 3;
	public static final int GROUPING_COMPANY = 4;
	public static final int GROUPING_FIELDS = 5;
	public static final int GROUPING_MANAGER = 6;

	public static final int DEFAULT_SSL_LDAP_PORT = 636;  // LDAP spec specifies a security provider port
	public static final int DEFAULT_PORT = 389;
	/**
	 * groupingStringGet reads this array at the grouping value, e.g. GROUPING_PERM_GROUP 3 gives
	 * "Permission Group"; a grouping outside 0 to 6 throws ArrayIndexOutOfBoundsException there.
	 */
	public static final String[] GROUPING_STRINGS = {"None", "OU", "Department", "Permission Group", "Company", "Fields",
			"Manager"};

	private String serverName;
	private int port;
	/**
	 * Stays null until set; adManager.authenticate copies it into a test config and then stores
	 * back whatever the test connection left there.
	 */
	private String authenticationMethod = null;
	private String alias;
	private String login;
	private String password;
	private String namingContext;
	private String subgroupFilter;
	private int grouping;
	private final List<String> useGroups; // the group(s) that users will be added to
	private boolean useUngrouped;
	private boolean usePolicyNameResolution;
	private boolean usePagedResults;
	private boolean secureConnection;
	private boolean createLogons;
	/**
	 * Entries are only ever appended by groupMappingSet; no method here removes them, and
	 * getGroupMapping hands out a read-only view.
	 */
	private final List<GroupMappingConfig> groupMapping = new ArrayList<>();

	//
	// Constructors
	//
	public adConfigurationData() {
		final String methodName = "adConfigurationData";
		useGroups = new ArrayList<>();
		// Defaults: port 389, OU grouping, ungrouped users imported and paged results on; alias,
		// password, namingContext and authenticationMethod stay null, and secureConnection stays
		// false.
		this.serverName = "server.company.com";
		login = "DOMAIN\\Administrator";
		port = DEFAULT_PORT;
		grouping = GROUPING_OU;
		useUngrouped = true;
		usePolicyNameResolution = false;
		usePagedResults = true;
		createLogons = false;
		subgroupFilter = "";
	}

	//
	// Converter Methods
	//
	public String toXml() {
		final String methodName = "toXml";
		// Builds one <new> element whose <set> children name a field each, with an <add> per
		// useGroups entry and a nested <class> block per mapping; adManager.putConfiguration
		// places this inside the <TOP> file after its own element.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<new class=\"" + this.getClass().getName() + "\">\n");
		buffer.append("\t<set serverName=\"" + XmlScriptUtil.escape(serverName) + "\"/>\n");
		// Numbers and booleans are written without escaping, as their text holds no XML special
		// characters.
		buffer.append("\t<set port=\"" + port + "\"/>\n");
		buffer.append("\t<set authenticationMethod=\"" + XmlScriptUtil.escape(authenticationMethod) + "\"/>\n");
		buffer.append("\t<set alias=\"" + XmlScriptUtil.escape(alias) + "\"/>\n");
		buffer.append("\t<set login=\"" + XmlScriptUtil.escape(login) + "\"/>\n");
		// password must be non-null here, because getBytes is called on it. It is stored encrypted
		// with CipherKey.instance() and hex-encoded after "0x", and adManager hands the same CipherKey to
		// AdReader when loading.
		buffer.append("\t<set password=\"0x" + NtlmUtils.toHexString(CipherKey.instance().encrypt(password.getBytes()))
				+ "\"/>\n");
		buffer.append("\t<set namingContext=\"" + XmlScriptUtil.escape(namingContext) + "\"/>\n");
		// A null filter is left out rather than written; the constructor starts it as an empty
		// string, so it is written by default.
		if (subgroupFilter != null) {
			buffer.append("\t<set subgroupFilter=\"" + XmlScriptUtil.escape(subgroupFilter) + "\"/>\n");
		}
		buffer.append("\t<set grouping=\"" + grouping + "\"/>\n");
		buffer.append("\t<set useUngrouped=\"" + useUngrouped + "\"/>\n");
		buffer.append("\t<set usePolicyNameResolution=\"" + usePolicyNameResolution + "\"/>\n");
		buffer.append("\t<set usePagedResults=\"" + usePagedResults + "\"/>\n");
		buffer.append("\t<set secureConnection=\"" + secureConnection + "\"/>\n");
		useGroups.stream().forEach(group -> {
			buffer.append("\t<add useGroups=\"" + XmlScriptUtil.escape(group) + "\"/>\n");
		});
		buffer.append("\t<set createLogons=\"" + createLogons + "\"/>\n");
		// Values are escaped here; adManager.putConfiguration writes this output as it is.
		groupMapping.stream().forEach(mapping -> {
			buffer.append("\t<class groupMapping=\"" + mapping.getClass().getCanonicalName() + "\" >\n");
			buffer.append("\t\t<set fieldName=\"" + XmlScriptUtil.escape(mapping.getFieldName()) + "\" />\n");
			buffer.append("\t\t<set keyField=\"" + XmlScriptUtil.escape(mapping.getKeyField()) + "\" />\n");
			buffer.append("\t\t<set valueField=\"" + XmlScriptUtil.escape(mapping.getValueField()) + "\" />\n");
			buffer.append("\t</class>\n");
		});
		buffer.append("</new>\n");
		return buffer.toString();
	}

	public StringBuffer toProfiler() {
		final String methodName = "toProfiler";
		// Returns an indented begin/end block for logging; unlike toXml it leaves values unescaped
		// and leaves out the password. adManager.toProfiler appends one such block per config.
		StringBuffer buffer = new StringBuffer();
		buffer.append("\t").append("begin..alias(").append(alias).append(")\n");
		buffer.append("\t\t").append("serverName(").append(serverName).append(")\n");
		buffer.append("\t\t").append("login(").append(login).append(")\n");
		buffer.append("\t\t").append("port(").append(port).append(")\n");
		buffer.append("\t\t").append("authenticationMethod(").append(authenticationMethod).append(")\n");
		buffer.append("\t\t").append("namingContext(").append(namingContext).append(")\n");
		buffer.append("\t\t").append("subgroupFilter(").append(subgroupFilter).append(")\n");
		buffer.append("\t\t").append("grouping(").append(grouping).append(")\n");
		buffer.append("\t\t").append("useUngrouped(").append(useUngrouped).append(")\n");
		buffer.append("\t\t").append("usePolicyNameResolution(").append(usePolicyNameResolution).append(")\n");
		buffer.append("\t\t").append("usePagedResults(").append(usePagedResults).append(")\n");
		buffer.append("\t\t").append("secureConnection(").append(secureConnection).append(")\n");
		for (String useGroup : useGroups) {
			buffer.append("\t\t").append("userGroup(").append(useGroup).append(")\n");
		}
		buffer.append("\t\t").append("createLogons(").append(createLogons).append(")\n");
		this.groupMapping.forEach(mapping -> buffer.append("\t\t").append(mapping));
		buffer.append("\t").append("end..alias(").append(alias).append(")\n");
		return buffer;
	}

	//
	// Accessors
	//
	public void passwordSet(String pass) {
		password = pass;
	}

	public void serverNameSet(String v) {
		serverName = v;
	}

	public void portSet(int v) {
		port = v;
	}

	public void authenticationMethodSet(String method) {
		this.authenticationMethod = method;
	}

	public void aliasSet(String v) {
		alias = v;
	}

	public void loginSet(String v) {
		login = v;
	}

	public void namingContextSet(String v) {
		namingContext = v;
	}

	public void subgroupFilterSet(String v) {
		subgroupFilter = v;
	}

	public void groupingSet(int v) {
		grouping = v;
	}

	public void useUngroupedSet(boolean v) {
		useUngrouped = v;
	}

	public void usePolicyNameResolutionSet(boolean v) {
		usePolicyNameResolution = v;
	}

	public void usePagedResultsSet(boolean v) {
		usePagedResults = v;
	}

	public void portSet(String val) {
		// Passes DEFAULT_PORT 389 as the fallback, so unparsable text does not become 636 even
		// when secureConnection is true.
		this.port = IntParser.parseOrDefault(DEFAULT_PORT, val);
	}

	public void groupingSet(String val) {
		// The fallback here is GROUPING_NONE, not the GROUPING_OU that the constructor starts
		// with.
		this.grouping = IntParser.parseOrDefault(GROUPING_NONE, val);
	}

	public void useUngroupedSet(String v) {
		// Only a case-insensitive "true" gives true; any other text gives false, and null throws
		// NullPointerException. The other String boolean setters below follow the same rule.
		useUngrouped = v.equalsIgnoreCase("true");
	}

	public void usePolicyNameResolutionSet(String v) {
		usePolicyNameResolution = v.equalsIgnoreCase("true");
	}

	public void usePagedResultsSet(String v) {
		usePagedResults = v.equalsIgnoreCase("true");
	}

	public void secureConnectionSet(boolean v) {
		secureConnection = v;
	}

	public void secureConnectionSet(String v) {
		secureConnection = v.equalsIgnoreCase("true");
	}

	public void createLogonsSet(boolean v) {
		createLogons = v;
	}

	public void createLogonsSet(String v) {
		createLogons = v.equalsIgnoreCase("true");
	}

	public void setDefaultSSLPort() {
		// Changes only the port; secureConnection has to be set separately.
		portSet(DEFAULT_SSL_LDAP_PORT);
	}

	public void setDefaultPort() {
		portSet(DEFAULT_PORT);
	}

	public String serverNameGet() {
		return serverName;
	}

	public int portGet() {
		return port;
	}

	public String authenticationMethodGet() {
		return this.authenticationMethod;
	}

	public String aliasGet() {
		return alias;
	}

	public String loginGet() {
		return login;
	}

	public String passwordGet() {
		return password;
	}

	public String namingContextGet() {
		return namingContext;
	}

	public String subgroupFilterGet() {
		return subgroupFilter;
	}

	public int groupingGet() {
		return grouping;
	}

	public boolean useUngroupedGet() {
		return useUngrouped;
	}

	public boolean usePolicyNameResolutionGet() {
		return usePolicyNameResolution;
	}

	public boolean usePagedResultsGet() {
		return usePagedResults;
	}

	public String groupingStringGet() {
		return GROUPING_STRINGS[grouping];
	}

	public List<String> useGroupsGet() {
		// Returns the live list, so changes made through it show up in toXml and toProfiler.
		return useGroups;
	}

	public boolean secureConnectionGet() {
		return secureConnection;
	}

	public boolean createLogonsGet() {
		return createLogons;
	}

	public Collection<GroupMappingConfig> getGroupMapping() {
		// Read-only view over the live list: later groupMappingSet calls show through it, but
		// adding through the view throws UnsupportedOperationException.
		return Collections.unmodifiableCollection(groupMapping);
	}

	//
	// Utility Methods
	//
	public String retrieveDomain() {
		// adManager.authenticate puts this token plus a backslash before usernames typed without a
		// domain, so it relies on login having the backslash-separated form of the constructor
		// default DOMAIN\Administrator.
		return StringUtils.getTokenAt(this.loginGet(), "\\", 1);
	}

	public void groupMappingSet(GroupMappingConfig config) {
		// Appends rather than replaces, so two calls with the same fieldName keep both entries.
		this.groupMapping.add(config);
	}

	public void useGroupsAdd(String name) {
		// Duplicates are kept; toXml writes one <add> per entry.
		useGroups.add(name);
	}

	public void useGroupsClear() {
		useGroups.clear();
	}

	public Iterator<String> useGroupsIterator() {
		return useGroups.iterator();
	}

	// A valid group mapping is required when:
	// 1 - Grouping by permission group (GROUPING_PERM_GROUP)
	// 2 - Using policy name resolution
	public boolean needGroupMapping() {
		return usePolicyNameResolution || (grouping == GROUPING_PERM_GROUP);
	}
}
