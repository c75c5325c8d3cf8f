/*
 * Serves the groups-and-IDs administration calls for the customer identified by the ident handed
 * to the base class, and most public methods return JSON text. performImport,
 * previewTextfileImport and getTextfileImportDefaults handle delimited textfile imports of users.
 * They share delimeterNameMap to turn delimiter names into characters and back, and they check
 * paths either with isInsideDir against the upload directory or with the configured path filter.
 * The directory-configuration methods read and write alias-keyed entries in the store from
 * ServiceLocator, and those that take screen data go through getADConfigurationFromScreen. The
 * rest build the HTML policy tree report and read or write the import and manage settings.
 */
package wc.jetty.jal.cloud;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.IntPair;
import unnamed.AdDirectoryLookup;
import unnamed.GaiDataCommands;
import unnamed.GaiStore;
import unnamed.ImportJob;
import unnamed.ImportTextfileManager;
import unnamed.FileHandle;
import unnamed.FileHelper;
import unnamed.StringUtils;
import unnamed.ElapsedTimer;
import unnamed.ImportUtil;
import unnamed.HtmlReportUtil;
import unnamed.IntParser;
import unnamed.DeviceAddress;
import unnamed.AutomaticUpdateSerializer;
import unnamed.AdConfigurationJsonSerializer;
import unnamed.AccountService;
import unnamed.GaiOperationResult;
import unnamed.IdEntryValidator;

import wc.browser.accounts.browserAllowedGaiData;
import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adConfigurationData;
import wc.utils.ad.adManager;
import wc.utils.ad.jobQueueDataAd;
import wc.utils.array.array;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class GroupsAndIdsImport extends AbstractCloudBase {
	private static final String CURRENT_CLASS_NAME = "GroupsAndIdsImport";
	/**
	 * One shared serializer converts directory configurations both to JSON
	 * (getConfigurationFromAlias) and from JSON (getADConfigurationFromScreen).
	 */
	private static final AdConfigurationJsonSerializer AD_SERIALIZER = new AdConfigurationJsonSerializer();
	/**
	 * Maps the GUI's delimiter names to their characters. It is filled once by the static block
	 * and only read afterwards: performImport and previewTextfileImport look names up, and
	 * getTextfileImportDefaults searches it by value to turn characters back into names.
	 */
	private static final Map<String,String> delimeterNameMap = new HashMap<String,String>();
	
	static {
		delimeterNameMap.put("pipe", "|");
		delimeterNameMap.put("comma", ",");
		delimeterNameMap.put("tab", "\t");
		delimeterNameMap.put("space", " ");		
	}

	public GroupsAndIdsImport(String ident) {
		super(ident);
	}
	
	/**
	 * Runs a textfile import from the request's column indexes and delimiters, then reports the
	 * outcome as JSON with either an "error" or a "success" key. A rejected path returns before
	 * any import state is touched or saved.
	 */
	public String performImport(String body) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject obj = new JSONObject(body);
		String filename = obj.getString("filename");
		JSONArray delimiters = obj.getJSONArray("delimiters");
		// -1 is the marker for a column that is not used; getTextfileImportDefaults leaves out
		// every index equal to -1.
		int id = IntParser.parse(-1, obj.getString("id"));
		int parent1 = IntParser.parse(-1, obj.getString("parent1"));
		int fullname = IntParser.parse(-1, obj.getString("fullname"));
		int email = IntParser.parse(-1, obj.getString("email"));
		int parent2 = IntParser.parse(-1, obj.getString("parent2"));
		int parent3 = IntParser.parse(-1, obj.getString("parent3"));
		int parent4 = IntParser.parse(-1, obj.getString("parent4"));
		int parent5 = IntParser.parse(-1, obj.getString("parent5"));
		int parent6 = IntParser.parse(-1, obj.getString("parent6"));
		
		// Without an importSettings value, fall back to the stored manage option.
		boolean deleteOldUsers;
  		if (obj.has("importSettings")) {
  			// The flag is true only when importSettings is exactly "addnew"; any other value gives
  			// false. The flag is later passed to job.setEnabled.
  			deleteOldUsers = "addnew".equals(obj.getString("importSettings"));			
		} else {
			deleteOldUsers = ServiceLocator.getDataBoolean(getIdent(), 
				ServiceLocator.DataScope.CUSTOMER_DATA, "INSIDE_OUTSIDE_GAI_MANAGE");
		}
		
		// The typed delimiters come first and the selected named ones are appended, so otherdelim
		// ";" with ["comma","tab"] gives ";,\t". Unknown names are skipped.
		String delims = obj.getString("otherdelim");
		for (int i = 0; i < delimiters.length(); i++) {
			String delim = delimeterNameMap.get(delimiters.getString(i));
			if (delim != null) {
				delims += delim;
			}
		}
		
		ImportUtil.reset();
		gaiImportTextfileData import1 = new gaiImportTextfileData();

		import1.delimiterSet(delims);
		import1.userTokenIndexSet(id);
		import1.fullnameTokenIndexSet(fullname);
		import1.emailTokenIndexSet(email);
		import1.parent1TokenIndexSet(parent1);
		import1.parent2TokenIndexSet(parent2);
		import1.parent3TokenIndexSet(parent3);
		import1.parent4TokenIndexSet(parent4);
		import1.parent5TokenIndexSet(parent5);
		import1.parent6TokenIndexSet(parent6);
		
		String fullPath;
		// There are two path modes. With an upload directory, the filename is resolved inside it.
		// Without one, the filename is used as a full path and must pass the configured filter.
		if (cfsCfgMaster.instance.usesUploadDir()) {
			String uploadDir = FileUpload.getUploadDir(getIdent());
			fullPath = uploadDir
					+ utilProductPaths.getFileSeparator() + filename;
			// Resolving canonical paths rejects names that climb out of the upload directory, such
			// as "../other/users.txt".
			if (!isInsideDir(uploadDir, fullPath)) {
				result.put("error", String.format("Path %s not allowed.", 
						filename));
				return result.toString();
			}
		} else {
			fullPath = filename;
			if (!cfsCfgMaster.instance.allowedPathFilter().test(fullPath)) {
				result.put("error", String.format("Path %s not allowed.", 
						fullPath));
				return result.toString();
			}
		}

		// setup and save the import object
		import1.importFileSet(fullPath);
		// The import definition is saved only in full-path mode, so getTextfileImportDefaults then
		// reloads the last such import with its file and columns.
		if (!cfsCfgMaster.instance.usesUploadDir()) {
			ImportTextfileManager.getInstance().setImport(import1);
			ImportTextfileManager.getInstance().saveToDisk();
		}

		// gai stays null until the lookup succeeds, so the finally block refreshes the account
		// service only when one was obtained.
		AccountService gai = null;
		try {
			gai = ServiceLocator.getAccountService(getIdent());
			ImportJob job = new ImportJob(getIdent());
			// The job carries the deleteOldUsers flag; importTextfile fills it with commands, and
			// the import operation built from the same job then runs them.
			job.setEnabled(deleteOldUsers);

			// import the file, collecting stats
			wc.utils.gai.gaiImportTextfileData.ImportStats importStats = import1.importTextfile(job, new IdEntryValidator(gai.getIdNormalizer()));

			// run the queued import commands
			GaiOperationResult opResult = gai.newImportOperation(job).provide();

			// Both cached pairing values are reset to empty after the import operation has run and
			// before notifyConfigured is called.
			ServiceLocator.getPairingService(getIdent()).setCachedRoles(Optional.empty());
			ServiceLocator.getPairingService(getIdent()).setCachedMembers(Optional.empty());
			ServiceLocator.notifyConfigured(getIdent());
			
			// The checks run in this order. No imported lines is an error, even if the operation
			// reported results. Zero non-fatal results means nothing changed. Otherwise, for
			// example, 40 results from 42 data lines gives "40 of 42 users imported successfully".
			if (importStats.countImported() == 0) {
				result.put("error", "Failed to import users");
			} else if (opResult.countNonFatal() == 0) {
				result.put("success", "No changes detected");
			} else {
				result.put("success", opResult.countNonFatal() + " of "
					+ importStats.countDataLines() + " users imported successfully");
			}
		} catch (Exception e) {
			// Any exception thrown from the service lookup onward ends up as this one generic
			// message, and the finally block still refreshes the account service.
			result.put("error",
					"Unknown exception encountered running textfile import");
		} finally {
			if ( null != gai ) {
				gai.refresh();					
			}
		}
		return result.toString();
	}
	
	
	/**
	 * Returns the settings of the current or default textfile import, so the form can be
	 * prefilled. The delimiters come back as names and each used column as a name/value pair.
	 */
	public String getTextfileImportDefaults() throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray delimiters = new JSONArray();
		JSONArray positiondefinitions = new JSONArray();
		
		// reload to have latest info about imports
		ImportTextfileManager.getInstance().parseData();
		// parseData reloads the manager first, so the current import reflects what is saved on
		// disk. When no import is stored, the manager's default import is used.
		gaiImportTextfileData importData = ImportTextfileManager
				.getInstance().getCurrentImport();
		if (importData == null) {
			importData = ImportTextfileManager.getInstance().defaultImport();
		}
			
		String delimfromcfg = importData.delimiterGet();
		// Splitting on "" yields one string per character, so "|\t" becomes "|" and "\t", which
		// map back to "pipe" and "tab". Characters that have no name, such as a typed ";", are
		// dropped.
		for (String delim : delimfromcfg.split("")) {
			for (Map.Entry<String, String> entry : this.delimeterNameMap.entrySet()) {
				if (entry.getValue().equals(delim)) {
					delimiters.put(entry.getKey());
				}
			}
		}
		result.put("delimiters", delimiters);
		result.put("importfile", importData.importFileGet());
		
		// line info for each label
		if ( importData.userTokenIndexGet() != -1 ) {
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "id");
			positiondefinition.put("value", importData.userTokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		if ( importData.parent1TokenIndexGet() != -1 ) {		
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "parent1");
			positiondefinition.put("value", importData.parent1TokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		if ( importData.fullnameTokenIndexGet() != -1 ) {
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "fullname");
			positiondefinition.put("value", importData.fullnameTokenIndexGet());
			positiondefinitions.put(positiondefinition);			
		}
		if ( importData.emailTokenIndexGet() != -1 ) {
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "email");
			positiondefinition.put("value", importData.emailTokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		if ( importData.parent2TokenIndexGet() != -1 ) {			
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "parent2");
			positiondefinition.put("value", importData.parent2TokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		if ( importData.parent3TokenIndexGet() != -1 ) {
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "parent3");
			positiondefinition.put("value", importData.parent3TokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		if ( importData.parent4TokenIndexGet() != -1 ) {	
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "parent4");
			positiondefinition.put("value", importData.parent4TokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		if ( importData.parent5TokenIndexGet() != -1 ) {
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "parent5");
			positiondefinition.put("value", importData.parent5TokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		if ( importData.parent6TokenIndexGet() != -1 ) {
			JSONObject positiondefinition = new JSONObject();
			positiondefinition.put("name", "parent6");
			positiondefinition.put("value", importData.parent6TokenIndexGet());
			positiondefinitions.put(positiondefinition);
		}
		result.put("positiondefinitions", positiondefinitions);
		
		return result.toString();
	}
	
	
	/**
	 * Validates a preview request and returns up to numberOfLines parsed lines, each with one
	 * token per column. Nothing is imported and nothing is saved.
	 */
	public String previewTextfileImport(String body) throws JSONException {
		String result;
		JSONObject json = new JSONObject(body);
		
		try {
			JSONObject res = new JSONObject();
			String filename = json.getString("filename");
			String delimiter = json.getString("otherdelim");
			JSONArray delimiters = json.getJSONArray("delimiters");
			// When numberOfLines is not given as a number, the preview shows 5 lines.
			int numLines = IntParser.parse(5, json.getString("numberOfLines"));
			int idindex = IntParser.parse(-1, json.getString("id"));
			int parent1index = IntParser.parse(-1, json.getString("parent1"));
			int fullnameindex = IntParser.parse(-1, json.getString("fullname"));
			int emailindex = IntParser.parse(-1, json.getString("email"));
			int parent2index = IntParser.parse(-1, json.getString("parent2"));
			int parent3index = IntParser.parse(-1, json.getString("parent3"));
			int parent4index = IntParser.parse(-1, json.getString("parent4"));
			int parent5index = IntParser.parse(-1, json.getString("parent5"));
			int parent6index = IntParser.parse(-1, json.getString("parent6"));
				
			String fullPath;
			boolean pathAllowed;
			// The path is resolved and checked here, but the result is only reported after the
			// empty-filename check below.
			if (cfsCfgMaster.instance.usesUploadDir()) {
				String uploadDir = FileUpload.getUploadDir(getIdent());
				fullPath = uploadDir
						+ utilProductPaths.getFileSeparator() + filename;
				pathAllowed = isInsideDir(uploadDir, fullPath);
			} else {
				fullPath = filename;
				pathAllowed = cfsCfgMaster.instance.allowedPathFilter().test(fullPath);
			}
	
			File file = new File(fullPath);
			// Only the first failing check is reported. The order is: empty filename, disallowed
			// path, missing file, missing id index, then missing parent1 index. The id and parent1
			// columns are required, while the others may stay at -1.
			if (filename == null || filename.equals("")) {
				res.put("error", "No import file has been selected. Please type in a filename including full path or use the browse button.");
			} else if (!pathAllowed) {
				res.put("error", String.format("Path %s not allowed.", filename));
			} else if (!file.exists()) { // name doesn't exist
				res.put("error",
					"Could not access file. Please ensure file exists and path is correct.");
			} else if (idindex == -1) {
				res.put("error",
					"No ID field has been entered. Please enter an index for the ID label.");
			} else if (parent1index == -1) {
				res.put("error",
					"No Parent1 field has been entered. Please enter an index for the Parent1 label.");
			} else {
				// combine the typed and the selected delimiters
				StringBuilder sb = new StringBuilder();
				sb.append(delimiter);
				for (int i = 0; i < delimiters.length(); i++) {
					String delim = delimeterNameMap.get(delimiters.getString(i));
					if (delim != null) {
						sb.append(delim);						
					}
				}
				delimiter = sb.toString();
				
				// This is empty only when otherdelim is empty and no known delimiter name was
				// selected.
				if (delimiter.length() == 0) {
					res.put(
						"errorMsg",
						"No delimiter has been selected. Please select the delimiter used in the import file.");
				} else {
					int numLinesRead = 0;
					FileHandle fi = new FileHandle(fullPath);
					FileHelper lineReader = new FileHelper();
					// The file exists at this point, so a failure to open it is reported as a
					// permissions problem.
					if (!lineReader.open(fi)) {
						res.put("errorMsg",
							"Could not access file. Please ensure file permissions are correct.");
					} else {
						JSONArray lines = new JSONArray();
						String line;
						// Lines that are blank or start with "#" or "!" are skipped and do not
						// count toward numLines, so the preview shows data lines only.
						while ((line = lineReader.readLine(fi)) != null
							&& numLinesRead < numLines) {
							if (line.startsWith("#") || line.equals("")
								|| line.startsWith("!")) {
								continue;
							}
							JSONObject lineObject = new JSONObject();
							lineObject.put("id", StringUtils.getTokenAt(line,
								delimiter, idindex));
							lineObject.put("fullname", StringUtils.getTokenAt(
								line, delimiter, fullnameindex));
							lineObject.put("email", StringUtils.getTokenAt(line,
								delimiter, emailindex));
							lineObject.put("parent1", StringUtils.getTokenAt(
								line, delimiter, parent1index));
							lineObject.put("parent2", StringUtils.getTokenAt(
								line, delimiter, parent2index));
							lineObject.put("parent3", StringUtils.getTokenAt(
								line, delimiter, parent3index));
							lineObject.put("parent4", StringUtils.getTokenAt(
								line, delimiter, parent4index));
							lineObject.put("parent5", StringUtils.getTokenAt(
								line, delimiter, parent5index));
							lineObject.put("parent6", StringUtils.getTokenAt(
								line, delimiter, parent6index));
							lines.put(lineObject);
							numLinesRead++;
						}
						res.put("lines", lines);
					}
				}
			}
			
			// Only the "error" key suppresses the success flag, so results that carry "errorMsg"
			// (no delimiter, file not opened) still include success 1.
			if ( !res.has("error") ) {
				res.put("success", 1);
			}
			
			result = res.toString();
		} catch (JSONException e) {
			// A JSONException, such as one from getString when a field is missing, is turned into
			// an error reply instead of being thrown to the caller.
			result = "{ 'error' : '" + e.toString() + "' }";
		}

		return result;
	}

	/**
	 * Returns true when path, after canonical resolution, equals baseDir or lies beneath it. A
	 * failure to resolve either path counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended before the prefix test, so with base "/data/up",
			// "/data/up/a.txt" passes but "/data/upload/a.txt" does not.
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/* Build the HTML policy report of the groups and IDs. */
	public String getGroupsAndIDsPolicyTree()
	{
		// timer measures the whole report for the closing log line, while timer2 is printed into
		// the hidden stats block.
		String methodName = "getGroupsAndIDsPolicyTree";
		String liTag = "<LI CLASS=liid><B>&#183;</B> ";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer sb = new StringBuffer();
		sb.append("<PRE><FONT class=DataLabel>");
	
		ElapsedTimer timer2 = new ElapsedTimer();

		// The tree text is built from a root whose only allowed group is "1", starting at the uid
		// that is named "Enterprise".
		AccountService sess = ServiceLocator.getAccountService(getIdent());
		browserAllowedGaiData root = new browserAllowedGaiData();
		root.addGroup("1");
		sb.append(sess.buildTreeText(true, root, sess.getUidByName("Enterprise"), ""));
		
		// The tree dump is built and logged only when pmin logging is ready, so the cost of
		// GaiStore's toString is avoided otherwise.
		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "SJN::" + GaiStore.getInstance().getTree().toString());
		}
	
		// Timer and memory figures go inside an HTML comment, so they are in the page source but
		// not shown.
		sb.append("<!--\n");
	
		sb.append("Timer => <B>");
		sb.append(timer2.describe());
		sb.append("</B>\n");
		sb.append("-+-[ Memory Stats ]---\n");
	
		sb.append(" |-- Max:   (<B>").append(Runtime.getRuntime().maxMemory());
		// Removing the last six digits roughly divides the byte count by a million; 2147483648
		// becomes "2147" before " MB" is appended.
		sb.delete(sb.length() - 6, sb.length());
		sb.append(" MB</B>)");
	
		sb.append(" |-- Total: (<B>").append(Runtime.getRuntime().totalMemory());
		sb.delete(sb.length() - 6, sb.length());
		sb.append(" MB</B>)");
	
		sb.append(" |-- Free:  (<B>").append(Runtime.getRuntime().freeMemory());
		sb.delete(sb.length() - 6, sb.length());
		sb.append(" MB</B>)");
	
		// Used memory is derived as total minus free and trimmed the same way.
		sb.append(" |-- Used:  (<B>").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		sb.delete(sb.length() - 6, sb.length());
		sb.append(" MB</B>)");
	
		sb.append("-->\n");
	
		sb.append("</FONT></PRE><BR>\n");
	
	/* Indicate how to understand the displayed policies and IDs. */
		sb.append("<B>Notes:</B>");
		sb.append("\n");
	
		sb.append("<UL>");
		sb.append("\n");
	
		sb.append(liTag);
		sb.append("Groups are <B>bolded</B> and IDs are not.");
		sb.append("\n");
	
		sb.append(liTag);
		sb.append("The number of IDs within a group is denoted by parentheses.");
		sb.append("\n");
	
		sb.append(liTag);
		sb.append("If an ID has a full name, its login name is shown in parentheses.");
		sb.append("\n");
	
		sb.append("</UL>");
		sb.append("\n");
	
	/* Record the time used to create the groups and IDs policy tree. */
		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName,
				("time to create groups and ids policy report(" + timer.describe() + ")"));
		}
	
		// The buffered tree, stats and notes become the body of the groups-and-IDs table, which is
		// then wrapped in a complete HTML document.
		return HtmlReportUtil.createHtmlDocument(false
				, "CyBlock"
				, "CyBlock"
				, " - Policy Report"
				, HtmlReportUtil.buildGroupsAndIdsTable(
					""
					, "rbPolicyGai"
					, HtmlReportUtil.info
					, "Groups and IDs for \"prototype\""
					, sb
					, "")).toString();
	}

	/**
	 * The alias "-1" returns a template for a new configuration filled with placeholder values.
	 * Any other alias is loaded from the store and serialized.
	 */
	public String getConfigurationFromAlias(String config) throws JSONException {
		JSONObject result;
		
		if (config.equals("-1")) {
			result = new JSONObject();
			result.put("servername", "server.company.com");
			result.put("port", 389);
			result.put("authenticationmethod", "SIMPLE");
			result.put("alias", "Please enter name for configuration.");
			result.put("login", "DOMAIN\\Administrator");
			result.put("password", "EMPTY");
			result.put("namingcontext", "");
			result.put("subgroupfilter", "");
			result.put("grouping", 0);
			result.put("useungrouped", false);
			result.put("usepolicynameresolution", false);
			result.put("usepagedresults", true);
			result.put("secureconnection", false);
			result.put("createlogons", false);
			result.put("mappedadfield", "");
			result.put("usegroups", new JSONArray());
		} else {
			adConfigurationData adc = ServiceLocator.getAdConfigStore(getIdent()).getAdConfig(config);
			result = AD_SERIALIZER.toJson(adc);
		}
		
		// The password is removed from every reply, including the template.
		result.remove("password");
		result.put("success", "1");
		
	    return result.toString();
	}

	/**
	 * Lists the alias of every stored directory configuration, in the order the store returns
	 * them.
	 */
	public String getAllConfigurationAliases() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray aliases = new JSONArray();
		for (adConfigurationData cfg : ServiceLocator.getAdConfigStore(getIdent()).getAllAdConfigs()) {
			aliases.put(cfg.aliasGet());
	    }
		json.put("aliases", aliases); 
		json.put("success", "1");
	    return json.toString();
	}

	public boolean hasConfigurations() throws JSONException {
		return !(ServiceLocator.getAdConfigStore(getIdent()).getAllAdConfigs().isEmpty());
	}
	
	/**
	 * Returns true when no stored configuration already uses this alias; the comparison is exact
	 * and case-sensitive.
	 */
	public boolean validateAliasName(String alias) {
		for (adConfigurationData cfg : ServiceLocator.getAdConfigStore(getIdent()).getAllAdConfigs()) {
			if ( cfg.aliasGet().equals(alias) ) {
				return false;
			}
	    }
	    return true;
	}
	
	public String deleteConfiguration(String alias) throws JSONException {
		JSONObject json = new JSONObject();
		ServiceLocator.getAdConfigStore(getIdent()).deleteAdConfig(alias);
		json.put("success", "1");
		return json.toString();
	}

	
	/**
	 * Builds a configuration from the screen's JSON. An empty password is replaced by the password
	 * stored under the "config" alias, if such an entry exists. getString throws when "config" is
	 * absent and a password is needed.
	 */
	private adConfigurationData getADConfigurationFromScreen(JSONObject json) throws JSONException {
		adConfigurationData cfg = AD_SERIALIZER.fromJson(json);
		if (cfg.passwordGet().isEmpty()) {
			// no password was entered, so keep the stored one of the configuration
			adConfigurationData previouscfg = ServiceLocator.getAdConfigStore(getIdent())
					.getAdConfig(json.getString("config"));
			if (previouscfg != null) {
				cfg.passwordSet(previouscfg.passwordGet());
			}
		}
		return cfg;
	}
	
	public String addOrUpdateConfiguration(String body) throws JSONException {
		JSONObject json = new JSONObject(body);	
		adConfigurationData cfg = getADConfigurationFromScreen(json);
	    // The alias from the screen data is used as the key of the entry to replace, and
	    // "newalias", when sent, renames it.
	    String oldalias = cfg.aliasGet();
	    if (json.has("newalias")) {
	      // changing the alias of an existing configuration
	      cfg.aliasSet(json.getString("newalias"));
	    }
	    ServiceLocator.getAdConfigStore(getIdent()).putAdConfig(cfg, oldalias);
	    JSONObject result = new JSONObject();
	    result.put("success", "1");
	    return result.toString();
	}

	public String testConnection(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		adConfigurationData cfg = getADConfigurationFromScreen(json);
	    // testConnection returns bit flags. Bit 1 means connected and bit 2 means authenticated,
	    // so 3 sets both to true and 1 gives connected only.
	    int status = AdDirectoryLookup.testConnection(cfg);
	    JSONObject result = new JSONObject();
	    result.put("connected", (status & 1) == 1);
	    result.put("authenticated", (status & 2) == 2);
	    result.put("success", "1");
	    return result.toString();
	}

	/**
	 * Only queues the import under the config alias. Progress is read back with
	 * checkManualImportJobStatus using the same alias.
	 */
	public String startManualImportFromActiveDirectory(String config) throws JSONException {
		ServiceLocator.getAdConfigStore(getIdent()).queueImport(config);
	    JSONObject result = new JSONObject();
	    result.put("success", "1");
	    return result.toString();
	}

	/**
	 * Reports running, failed and a status text for the queued job of this alias; success is
	 * always "1", even when the job is missing or cancelled.
	 */
	public String checkManualImportJobStatus(String config) throws JSONException {
		String errorMsg;
	    JSONObject result = new JSONObject();
	    boolean failed;
	    boolean running;
		jobQueueDataAd adjob = ServiceLocator.getAdConfigStore(getIdent()).getJobQueueData(config);
	    if (adjob != null) {
	    	failed = false;
	      	// Cancellation is checked before completion, so a cancelled job is reported as failed
	      	// even if it is also marked done.
	      	if (adjob.isCancelled()) {
	      		running = false;
	      		failed = true;
	      		errorMsg = "Manual active directory import was cancelled";
	      	} else if (adjob.doneGet()){
	      		running = false;
	      		// For a finished job, the message depends on global state rather than on the job:
	      		// directory configurations or metric server sync come first, then a current
	      		// textfile import, and otherwise a note that nothing is configured.
	      		if (adManager.getInstance().configsGet().size() > 0 || adManager.getInstance().isMetricServerSync()) {
	      			errorMsg = "Users have been imported.  <a href=\"/usermanagement/view.php\" >Click here</a> to verify your Groups and IDs.";
	        	} else if (ImportTextfileManager.getInstance().getCurrentImport() != null) {
	      			errorMsg = "Users from textfile have been imported.  <a href=\"/usermanagement/view.php\")>Click here</a> to verify your Groups and IDs.";
	        	} else {
	      			errorMsg = "No users have been imported. You do not have any Active Directory " +
	      					"configurations set up.";
	        	}
	      	} else {
	      		// Only a running job adds its description and percentage to the reply.
	      		running = true;
	      		errorMsg = "Still running";
	      		result.put("description", adjob.getDescription());
	      		result.put("percentage", adjob.getPercent());
	      	}
	    } else {
	    	running = false;
	      	failed = true;
	      	errorMsg = "Manual active directory import was not found.";
	    }
	    result.put("running", running);
	    result.put("failed", failed);
	    result.put("status", errorMsg);
	    result.put("success", "1");
	    return result.toString();		
	}
	
	public String getAvailableNamingContextsWithUsers(String body) throws JSONException {
		String methodName = "getAvailableNamingContextsWithUsers";
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject(body);
		adConfigurationData cfg = getADConfigurationFromScreen(json);
		List<String> contexts = ServiceLocator.getAdConfigStore(getIdent()).getNamingContexts(cfg);
		// When the override is set, every context is listed. Otherwise each context costs one user
		// count in the store and is kept only if it has users.
		boolean ignoreZeroUsersOverride = adManager.getInstance().overrideCountGet();
		JSONArray namingContexts = new JSONArray();
	    for (String namingContext : contexts) {
	    	// contexts without users are only listed when the override is set
	    	if (ignoreZeroUsersOverride || ServiceLocator.getAdConfigStore(getIdent()).countUsersInContext(cfg, namingContext) > 0) {
	            namingContexts.put(namingContext);
	        }
	    }
		result.put("contexts", namingContexts);
		result.put("success", "1");
		return result.toString();
	}

	public String getValidGroupsForNamingContextByGrouping(String body)
			throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject(body);
		adConfigurationData cfg = getADConfigurationFromScreen(json);
		JSONArray validGroups = new JSONArray();
		int i = 0;
		List<String> vgset = null; 
		// The grouping value selects the list source: 1 gives OUs, 2 departments, 4 companies, 5
		// field values, and any other value, including 3, gives group mapping values.
		switch (cfg.groupingGet()) {
		case 1:
			vgset = AdDirectoryLookup.getOuList(cfg);
			break;
		case 2:
			vgset = AdDirectoryLookup.getDepartmentList(cfg);
			break;
		case 4:
			vgset = AdDirectoryLookup.getCompanyList(cfg);
			break;
		case 5:
			vgset = AdDirectoryLookup.getFieldList(cfg);
			break;
		default:
			vgset = AdDirectoryLookup.getGroupMappingValues(cfg);
			break;
		}
		
		// A null or empty list gives an empty "groups" array.
		if (vgset != null && vgset.size() > 0) {
			Collections.sort(vgset);
			Set<String> added = new HashSet<String>();
			// The TreeMap is keyed by the top segment, then the marker character, then the full
			// prefix, so entries come out grouped by top level and sorted by path, with each
			// parent before its children.
			Map<String, String> treeValues = new TreeMap<String, String>(); 
			for (String group : vgset) {
				StringTokenizer t = new StringTokenizer(group, "\\");
				StringBuffer indentation = new StringBuffer();
				StringBuffer freshval = new StringBuffer();
				String top = "";
				while(t.hasMoreTokens()) {
	                String next = t.nextToken();
	                if (freshval.length() > 0) { 
	                  // StringTokenizer drops empty tokens, so a leading, trailing or doubled
	                  // backslash adds no level. Every prefix of a path becomes its own entry, so
	                  // "A\B\C" yields "A", "A\B" and "A\B\C". Their displays are "A",
	                  // "&nbsp;&nbsp;B" and "&nbsp;&nbsp;&nbsp;&nbsp;C".
	                  freshval.append("\\");
	                  indentation.append("&nbsp;&nbsp;");
	                } else {
	                  // The first token of each path is kept as its top-level segment and used in
	                  // every key built for that path.
	                  top = (next);
	                }
	                freshval.append(next);
	                String display = indentation.toString()  + next;
	                // A prefix shared by several paths, such as "A" in "A\B" and "A\C", is added
	                // only once.
	                if (!added.contains(freshval.toString())) {
	                	added.add(freshval.toString());
	                	treeValues.put(top + StringUtils.startOfText + freshval.toString(), 
	                			freshval.toString() + StringUtils.startOfText + display);
	                }
				}
			}
			added.clear();
			i = 0;
			// Each stored value holds the path and its indented display, split apart on the
			// marker. Indexes count from 0 in the sorted order.
			for (String value : treeValues.values()) {
				String[] ranges = value.split(StringUtils.startOfText);
				JSONObject vgroup = new JSONObject();
				vgroup.put("value", ranges[0]);
				vgroup.put("display", ranges[1]);
				vgroup.put("index", i++);
				validGroups.put(vgroup);
			}
		}
		result.put("groups", validGroups);
		
		// Policy names can be resolved only when the server allows it and the grouping is 3.
		boolean canResolvePolicies = cfsCfgMaster.instance.canResolvePolicyNames()
				&& cfg.groupingGet() == 3;
		result.put("canresolvepolicynames", canResolvePolicies);
		result.put("success", "1");
		
		return result.toString();
	}

	public String getGlobalSettings() throws JSONException {
		JSONObject result = (new AutomaticUpdateSerializer()).toJson(
				ServiceLocator.getAdConfigStore(getIdent()).getImportSettings());
	    result.put("success", "1");
	    return result.toString();
	}


	/**
	 * Saves the automatic-import settings. When this array has secondaries, an AD import is also
	 * scheduled through the array communication.
	 */
	public String setGlobalSettings(String body) throws JSONException  {
		JSONObject json = new JSONObject(body);
		IntPair ap = (new AutomaticUpdateSerializer()).fromJson(json);
	    ServiceLocator.getAdConfigStore(getIdent()).setImportSettings(ap);
	    JSONObject result = new JSONObject();
	    result.put("success", "1");
	    if (array.getInstance().hasSecondaries()) {
	    	new GaiDataCommands().scheduleAdImport(array.getInstance().arraysCommGet());
	    }
	    return result.toString();
	}
	
	/**
	 * Copies each post field into a JSON object as a string value and reuses setGlobalSettings, so
	 * both entry points parse the settings the same way.
	 */
	public String setGlobalSettingsFromPostData(HashMap<String, String> postData) throws JSONException {
	    JSONObject json = new JSONObject();
	    for (Map.Entry<String, String> entry : postData.entrySet()) {
	    	json.put(entry.getKey(), entry.getValue());
		}
	    return setGlobalSettings(json.toString());
	}
	
	public String getManageOptions()
	{
		// Map the stored manage options to the names the GUI uses.
		JSONObject json = new JSONObject();
		
		// The stored keys map to the GUI names "inside" and "sync_metric".
		json.put("inside", ServiceLocator.getDataBoolean(this.getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "INSIDE_OUTSIDE_GAI_MANAGE"));
		json.put("sync_metric", ServiceLocator.getDataBoolean(this.getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "SYNC_METRIC_SERVER_GAI_MANAGE"));

		return json.toString();
	}

	public String setManageOptions(String postData)
	{
		
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject(postData);
		
		// At least one of the two keys is required; otherwise the reply echoes the received
		// parameters with the error.
		if ( !json.has("inside") && !json.has("sync_metric") ) {
			result.put("error", "Invalid parameters");
			result.put("params", json);
		} else {
			ServiceLocator.getCustomerSettings(getIdent()).setValue("INSIDE_OUTSIDE_GAI_MANAGE", json.optString("inside"));
			if (json.has("sync_metric")) {
				ServiceLocator.getCustomerSettings(getIdent()).setValue("SYNC_METRIC_SERVER_GAI_MANAGE", json.optString("sync_metric"));
			}
			result.put("success", true);			
		}
		
		return result.toString();
	}

	
}
