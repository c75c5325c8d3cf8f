package wc.utils.ad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AdDirectoryLookup;
import unnamed.AdReader;
import unnamed.CipherKey;
import unnamed.FileHelper;
import unnamed.IntPair;
import unnamed.IntParser;
import unnamed.RotCipher;
import unnamed.XmlScriptUtil;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**************************************************************************
 * Represents the entirety of the Active Directory Module configuration.
 * A simple container object
 *
 *
 * member data
 * =================
 * configs - The adConfigurationData objects the user has set up, keyed by alias.
 * importSettings - Scheduled import time and email confirmation mode
 *   (0 = never, 1 = on errors, 2 = always).
 * timeout - Timeout value written to the configuration file.
 * filter - Filter on search of AD server i.e. objectCategory=person
 * account - What LDAP field contains the AD account
 * domainName - What LDAP field contains user's domain name
 * email - What LDAP field contains user's email
 * fullname - What LDAP field contains user's full name
 * ignoredSubgroup - Collection of subgroups that will not be parsed during import.
 *************************************************************************/

public final class adManager {
	//
	// Member Data
	//
	private static final String CURRENT_CLASS_NAME = adManager.class.getSimpleName();
	private static final String XML_FILE = "ldap.xml";
	private static final String OLD_CFG_FILE = "ldap.cfg";
	private String timeout = "5000";
	private String filter;
	private String account;
	private String domainName;
	private String email;
	private String fullname;
	private boolean overrideCount;
	private boolean onlyAddNew;
	private boolean metricServerSync;
	private IntPair importSettings = new IntPair();
	private Map<String, adConfigurationData> configs;
	private Set<String> ignoredSubgroup;
	private final Lock lock = new ReentrantLock();

	public final static String NULL_DATA = "EMPTY";

	/**
	 * Created when the class loads, and the private constructor keeps this the only instance.
	 */
	private static adManager instance = new adManager();

	public static adManager getInstance() {
		return instance;
	}

	//
	// Constructors
	//
	private adManager() {
		final String methodName = "adManager";
		// TreeMap keeps configs in alias order, which fixes the order in which authenticate and
		// getAccountInfo try them and in which list and putConfiguration emit them. A null alias
		// throws NullPointerException on put or get.
		configs = Collections.synchronizedMap(new TreeMap<>());
		filter = "(| (objectClass=inetorgperson) (& (objectClass=user) (!(objectClass=computer))))";
		account = "sAMAccountName";
		domainName = "domainName";
		fullname = "displayName";
		email = "mail";
		overrideCount = false;
		// schedTime starts at -1, while schedTimeSet(String) passes 0 as its parse fallback.
		importSettings.setFirst(-1);
		ignoredSubgroup = new HashSet<>();
		metricServerSync = true;
		onlyAddNew = true;
	}

	//
	// Utility Methods
	//
	/*******************************************************************************
	 *  description: check a LDAP defined username and password to provide single sign-on
	 * validation.  Each tried adConfigurationData is updated with the authentication
	 * method used by the test connection.
	 *
	 * @param aUser String containing the login entered by the user.
	 * @param aPass String containing the password entered by the user.
	 * @return boolean
	 ******************************************************************************/
	public boolean authenticate(String aUser, String aPass) {
		final String methodName = "authenticate";
		if (logging.getInstance().pdebugReady()) {
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName,
					"passed in username(" + aUser + "),password(NOT VISIBLE)");
		}

		boolean result = false;

		// A null user or password returns false without contacting any server.
		if (aUser != null && aPass != null) {
			int rc = -1;
			for (Map.Entry<String, adConfigurationData> me : this.configs.entrySet()) {
				adConfigurationData config = me.getValue();
				// check for domain specification
				String fullUser = aUser;
				// A name without a backslash gets the domain of each config in turn, so the same
				// name may be tried under a different domain per config.
				if (!fullUser.contains("\\")) {
					StringBuffer domain = new StringBuffer();
					domain.append(config.retrieveDomain());
					domain.append("\\");
					domain.append(fullUser);
					fullUser = domain.toString();
				}

				if (logging.getInstance().pdebugReady()) {
					logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName,
							"Checking username (" + fullUser + ")");
				}
				// now create new temporary adConfigurationData with settings
				adConfigurationData adcd = new adConfigurationData();
				adcd.serverNameSet(config.serverNameGet());
				adcd.portSet(config.portGet());
				adcd.authenticationMethodSet(config.authenticationMethodGet());
				adcd.loginSet(fullUser);
				adcd.passwordSet(aPass);
				adcd.secureConnectionSet(config.secureConnectionGet());

				rc = AdDirectoryLookup.testConnection(adcd);
				// The method the test connection ends up with is written back to the stored config
				// after every attempt, failed ones included.
				config.authenticationMethodSet(adcd.authenticationMethodGet());

				// Only return code 3 ends the search with success. Any other code moves on to the
				// next config, and false is returned when none gives 3.
				if (rc == 3) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Look up the attributes of an AD account, trying each configuration in turn.
	 *
	 * @param account AD account name
	 * @return null if lookup failed, map containing all attribute values if lookup succeeded
	 */
	public Map<String, List<String>> getAccountInfo(String account) {

		final String methodName = "getAccountInfo";

		if (logging.getInstance().pdebugReady()) {
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName,
					"Looking up account information for (" + account + ")");
		}

		Map<String, List<String>> result = null;

		if (account != null) {
			for (adConfigurationData config : configs.values()) {
				// this.account is the LDAP attribute holding the account, sAMAccountName by
				// default; the parameter is the value looked up. The first non-null result wins.
				if ((result = AdDirectoryLookup.getAccountInfo(config, this.account, account)) != null) {
					break;
				}
			}
		}

		return result;
	}

	/*******************************************************************************
	 *  description: read in the ldap.xml file and, if an old ldap.cfg file is
	 * present, import its contents and move it aside.
	 ******************************************************************************/
	public void getConfiguration() {
		getConfiguration(null);
	}

	public void getConfiguration(cfsCfgMaster master) {
		final String methodName = "getConfiguration";

		// ldap.xml is loaded first, so a config imported from ldap.cfg below replaces any loaded
		// one with the alias Import.
		AdReader adr = new AdReader(utilProductPaths.createDbPath(XML_FILE), CipherKey.instance());
		adr.load();
		for (adConfigurationData config : adr.getConfigs()) {
			configs.put(config.aliasGet(), config);
		}

		File f = new File(utilProductPaths.createDbPath(OLD_CFG_FILE));
		if (f.exists()) {
			// import the old cfg file if it is still present
			try {
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				adConfigurationData config = new adConfigurationData();
				config.aliasSet("Import");

				String line;
				while ((line = br.readLine()) != null) {
					// Blank lines, # comments and lines with no key before = are skipped. The key
					// ends at the first =, so FILTER=(a=b) gives key FILTER and value (a=b).
					// Unknown keys are ignored.
					if (!line.equals("") && !line.startsWith("#") && line.indexOf("=") > 0) {
						int idx = line.indexOf("=");
						String key = line.substring(0, idx);
						String data = line.substring(idx + 1);

						if (key.equals("SERVER_NAME")) {
							config.serverNameSet(data);
						} else if (key.equals("COMMUNICATION_PORT")) {
							config.portSet(data);
						} else if (key.equals("AUTHENTICATION_METHOD")) {
							config.authenticationMethodSet(data);
						} else if (key.equals("LOGIN")) {
							config.loginSet(data);
						} else if (key.equals("PASSWORD")) {
							config.passwordSet(RotCipher.decodeROT13(data));
						} else if (key.equals("NAMING_CONTEXT")) {
							config.namingContextSet(data);
						} else if (key.equals("GROUP_BY")) {
							// Text is compared case-insensitively with GROUPING_STRINGS and the
							// matching index becomes the grouping, e.g. Department gives 2.
							// Unmatched text leaves GROUPING_OU.
							for (int i = 0; i < adConfigurationData.GROUPING_STRINGS.length; i++) {
								if (data.equalsIgnoreCase(adConfigurationData.GROUPING_STRINGS[i])) {
									config.groupingSet(i);
									break;
								}
							}
						} else if (key.equals("USE_GROUPS")) {
							// StringTokenizer skips empty entries, so a;;b adds two groups.
							StringTokenizer st = new StringTokenizer(data, ";");
							while (st.hasMoreTokens()) {
								config.useGroupsAdd(st.nextToken());
							}
						} else if (key.equals("FILTER")) {
							// These keys set manager-wide values shared by all configs, not values
							// of the imported config.
							filter = data;
						} else if (key.equals("ACCOUNT")) {
							account = data;
						} else if (key.equals("FULL_NAME")) {
							fullname = data;
						} else if (key.equals("OVERRIDE_USER_COUNT")) {
							overrideCount = data.equalsIgnoreCase("true");
						} else if (key.equals("UNGROUPED")) {
							config.useUngroupedSet(data.equalsIgnoreCase("true"));
						}
					}
				}

				br.close();

				configs.put(config.aliasGet(), config);
				// With a master, schedTime comes from it or is set to -1. With a null master,
				// schedTime is left as it was.
				if (master != null) {
					if (master.isEncryptionEnabled()) {
						importSettings.setFirst(master.getEncryptionLevel());
					} else {
						importSettings.setFirst(-1);
					}
				}
				// ldap.xml is rewritten with the imported data before ldap.cfg is moved into OLD.
				// An IOException while reading skips the move, so the file is read again on the
				// next load.
				putConfiguration();

				FileHelper.moveFile(utilProductPaths.createDbPath(OLD_CFG_FILE),
						utilProductPaths.createDbPath("OLD" + utilProductPaths.getFileSeparator() + OLD_CFG_FILE));
				f.delete();
			} catch (IOException e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
				}
			}
		}

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, this.toProfiler().toString());
		}
	}

	/**
	 * putConfiguration
	 *
	 *   description: used to convert the configs list to a flat xml file
	 */
	public void putConfiguration() {
		final String methodName = "putConfiguration";
		final Lock lock = this.lock;
		// The lock only serialises writers of ldap.xml. Reading or changing configs does not take
		// it.
		lock.lock();
		try {

			// FileOutputStream truncates the file, so the whole document is rebuilt each time,
			// with the manager's settings first and then one element per config.
			File f = new File(utilProductPaths.createDbPath(XML_FILE));
			FileOutputStream fos = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(fos, true /** autoflush **/);
			pw.println("<TOP>");
			// The manager and each config escape their own values.
			pw.println(toXml());
			for (adConfigurationData config : configs.values()) {
				pw.println(config.toXml());
			}
			pw.println("</TOP>");
			pw.close();
		} catch (java.io.IOException ioe) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, ioe);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * addConfig
	 *
	 *   description: adds the config to our configuration data, replacing any
	 * config stored under the same alias.
	 *
	 * @param config adConfigurationData
	 */
	public void addConfig(adConfigurationData config) {
		final String methodName = "addConfig";
		configs.put(config.aliasGet(), config);
	}

	/**
	 * getConfig
	 *
	 *  description: return the config for the given alias, can return null
	 *
	 * @param alias String
	 * @return adConfigurationData
	 */
	public adConfigurationData getConfig(String alias) {
		return configs.get(alias);
	}

	/**
	 * list
	 *
	 *  description: return the aliases of all configs
	 */
	public ArrayList<String> list() {
		final String methodName = "list";

		ArrayList<String> v = new ArrayList<String>();

		if (configs.size() > 0) {
			for (adConfigurationData config : configs.values()) {
				v.add(config.aliasGet());
			}
		}

		return v;
	}

	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<instance class=\"" + this.getClass().getName() + "\">\n");
		// domainName and email have no setter and are not written, so they always hold their
		// constructor values.
		sb.append("\t<set filter=\"" + XmlScriptUtil.escape(filter) + "\"/>\n");
		sb.append("\t<set timeout=\"" + timeout + "\"/>\n");
		sb.append("\t<set account=\"" + XmlScriptUtil.escape(account) + "\"/>\n");
		sb.append("\t<set fullname=\"" + XmlScriptUtil.escape(fullname) + "\"/>\n");
		sb.append("\t<set overrideCount=\"" + overrideCount + "\"/>\n");
		sb.append("\t<set onlyAddNew=\"" + onlyAddNew + "\"/>\n");
		sb.append("\t<set metricServerSync=\"" + metricServerSync + "\"/>\n");
		sb.append("\t<set emailConfirmation=\"" + Integer.toString(importSettings.getSecond()) + "\"/>\n");
		sb.append("\t<set schedTime=\"" + importSettings.getFirst() + "\"/>\n");
		for (String entry : ignoredSubgroup) {
			sb.append("\t<method ignoredSubgroupAdd=\"" + XmlScriptUtil.escape(entry) + "\"/>\n");
		}
		sb.append("</instance>");
		return sb.toString();
	}

	public String toXmlScript(String tab) {

		StringBuffer sb = new StringBuffer();
		sb.append(tab + "<object instance=\"" + this.getClass().getName() + "\" />");

		return sb.toString();
	}

	public StringBuffer toProfiler() {
		final String methodName = "toProfiler";
		StringBuffer sb = new StringBuffer();

		sb.append("active directory configurations(");
		sb.append(configs.size());
		sb.append(")");
		sb.append("\n");

		if (configs.size() > 0) {
			for (adConfigurationData config : configs.values()) {
				sb.append(config.toProfiler());
			}
		}

		return sb;
	}

	//
	// Accessors
	//
	public void timeoutSet(String v) {
		timeout = v;
	}

	public void filterSet(String v) {
		filter = v;
	}

	public void accountSet(String v) {
		account = v;
	}

	public void fullnameSet(String v) {
		fullname = v;
	}

	public void overrideCountSet(boolean v) {
		overrideCount = v;
	}

	public void onlyAddNewSet(boolean onlyAddNew) {
		this.onlyAddNew = onlyAddNew;
	}

	public void schedTimeSet(int v) {
		importSettings.setFirst(v);
	}

	public void ignoredSubgroupAdd(Object v) {
		ignoredSubgroup.add((String) v);
	}

	public void overrideCountSet(String val) {
		overrideCount = val.equalsIgnoreCase("true");
	}

	public void onlyAddNewSet(String val) {
		onlyAddNew = val.equalsIgnoreCase("true");
	}

	public void metricServerSyncSet(String val) {
		// Boolean.valueOf turns null into false, whereas the other String setters here throw
		// NullPointerException on null.
		metricServerSync = Boolean.valueOf(val);
	}

	public void schedTimeSet(String val) {
		importSettings.setFirst(IntParser.parseOrDefault(0, val));
	}

	public void importSettingsSet(IntPair v) {
		importSettings = new IntPair(v);
	}

	public String fileGet() {
		return utilProductPaths.createDbPath(XML_FILE);
	}

	public String timeoutGet() {
		return timeout;
	}

	public String filterGet() {
		return filter;
	}

	public String accountGet() {
		return account;
	}

	public String domainNameGet() {
		return domainName;
	}

	public String emailGet() {
		return email;
	}

	public String fullnameGet() {
		return fullname;
	}

	public boolean overrideCountGet() {
		return overrideCount;
	}

	public boolean onlyAddNewGet() {
		return this.onlyAddNew;
	}

	public boolean isMetricServerSync() {
		return this.metricServerSync;
	}

	public int schedTimeGet() {
		return importSettings.getFirst();
	}

	public int emailConfirmationGet() {
		return importSettings.getSecond();
	}

	public Set<String> ignoredSubgroupGet() {
		return ignoredSubgroup;
	}

	public IntPair importSettingsGet() {
		return new IntPair(importSettings);
	}

	public Map<String, adConfigurationData> configsGet() {
		// Returns the live map, so changes made through it are saved by the next putConfiguration.
		return configs;
	}

	public void emailConfirmationSet(String v) {
		// "true" maps to 2, always, and "false" to 0, never. Other text is parsed, so non-numeric
		// text throws NumberFormatException and null throws NullPointerException.
		if (v.equalsIgnoreCase("true")) {
			emailConfirmationSet(2);
		} else if (v.equalsIgnoreCase("false")) {
			emailConfirmationSet(0);
		} else {
			emailConfirmationSet(Integer.parseInt(v));
		}
	}

	public void emailConfirmationSet(int v) {
		// Any value other than 0, 1 or 2 is stored as 0, which turns confirmation emails off.
		if (v == 2 || v == 1 || v == 0) {
			importSettings.setSecond(v);
		} else {
			importSettings.setSecond(0);
		}
	}

	public boolean isEmailAlways() {
		return importSettings.getSecond() == 2;
	}

	public boolean isEmailOnErrors() {
		return importSettings.getSecond() == 1;
	}

	public static boolean useAllGroups(List<String> groups) {
		boolean result = false;
		// && binds before ||, so only an empty list or one holding just NULL_DATA gives true.
		// [EMPTY] gives true, [EMPTY, Sales] gives false.
		if (groups.size() == 0 || groups.size() == 1 && groups.contains(NULL_DATA)) {
			result = true;
		}
		return result;
	}
}
