/*
 * Builds HTML report fragments and whole report pages by filling property-file templates with
 * positional Object[] arguments. loadGlobalStrings fills the public static label fields from the
 * translated global strings bundle. The table builders read those labels and also templates held
 * in shared private static fields such as headerRow, dataRow and footerRow, so a builder that
 * reuses templates depends on whichever method last wrote them. Each row is formatted from an
 * array whose slot indexes come from the column constants or from a RowValues implementation. A
 * page is assembled as header, wrapped content, then footer, and most methods log their elapsed
 * time at medium level.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.IntStream;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;

/**
 * The outer class keeps all its members static, so every caller shares the templates, labels and
 * flags below; only the nested row classes carry instance state.
 */
public class HtmlReportUtil {
	// STATICS
	public static final String logSource = "utilHtml";
	public static final boolean debugMode = false;

	/**
	 * Line separator appended between the wrapper divs of the box helpers; it is public and not
	 * final, so assigning it changes the output of every later call.
	 */
	public static String newLine = "\n";
	/**
	 * Row templates shared by the table builders. Each builder overwrites the ones it needs from
	 * its own bundle, and some read templates another method wrote (buildNewPercentageTable reads
	 * what loadReportProperties left), so the last writer decides what a later call formats.
	 */
	private static String reportTitle = "";
	private static String reportSubtitle = "";
	private static String headerRow = "";
	private static String headerRowSecond = "";
	private static String labelRow = "";
	private static String labelRowAlt = "";
	private static String labelRowTwo = "";
	private static String summaryRow = "";


	private static String summaryRowAlt = "";
	private static String dataRow = "";
	private static String dataFooter = "";
	private static String otherIdsRow = "";
	private static String totalsRow = "";
	private static String footerRow = "";
	private static String footerAlt = "";
	private static String footerSecond = "";
	private static String footnoteRow = "";
	/**
	 * Gate for loadReportProperties: while false the next call loads templates and sets it true,
	 * after which calls keep the templates already held. Clearing it with
	 * setWebPolicyDisabled(false) makes the next call load again.
	 */
	private static boolean webPolicyDisabled = false;
	/**
	 * Report mode values tested by buildArguments, which also handles modes 3 to 7 as plain
	 * numbers; any other value leaves the label slots empty.
	 */
	public static final int modeNone = 0;
	public static final int modeSingle = 1;
	public static final int modeMulti = 2;
	
	// Reporting Options
	public static final boolean showHeaders = true;
	public static final boolean showFooters = false;
	public static final boolean showTotals = true;
	public static final boolean showNotes = false;
	public static final boolean showGraphs = true;
	public static final boolean showPercentages = false;
	
	/**
	 * Prefix that isOtherCategory matches; replace it through setOtherCategoryName.
	 */
	public static String otherCategoryName = "Other";
	public static final String indentSpaces = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	public static final String lineBreak = "<BR>";
	public static final String nbspEntity = "nbsp;";
	
	/**
	 * Translated labels filled by loadGlobalStrings. They stay null until that method runs, and
	 * the builders and isOtherRow read them directly, so without a load createErrorTable appends
	 * the text null and isOtherRow throws NullPointerException from startsWith.
	 */
	public static String report = null;
	public static String hour = null;
	public static String hourlyVisits = null;
	public static String percentOfTotalBytesRead = null;
	public static String percentOfTotalVisits = null;
	public static String hourlyBytesRead = null;
	public static String kilobytes = null;
	public static String kilobytesRead = null;
	public static String idName = null;
	public static String downloadTime = null;
	public static String onlineTime = null;
	public static String ddhhmmss = null;
	public static String percentSign = null;
	public static String visits = null;
	public static String hits = null;
	public static String total = null;
	public static String totals = null;
	public static String key = null;
	public static String categoryType = null;
	public static String visitsByCategory = null;
	public static String visitsByClassification = null;
	public static String categoryClassificationActivity = null;
	public static String supplementalActivity = null;
	public static String topUsersOrWorkstationsActivity = null;
	public static String totalVisits = null;
	public static String appendix = null;
	public static String rank = null;
	public static String mostPopularWebSiteVisits = null;
	public static String mostPopularNonCategorizedWebSiteHits = null;
	public static String webSitesDomains = null;
	public static String categoryName = null;
	public static String allUserVisitsByClassification = null;
	public static String nonAbuse = null;
	public static String vs = null;
	public static String abuse = null;
	public static String noIncidentsOfAbuse = null;
	public static String statusOfAllVisits = null;
	public static String webPages = null;
	public static String categoryClassification = null;
	public static String classificationName = null;
	public static String totalHits = null;
	public static String totalBytesRead = null;
	public static String successful = null;
	public static String denied = null;
	public static String failed = null;
	public static String unknown = null;
	public static String evaluationIdHeader = null;
	public static String anonymousIdHeader = null;
	public static String days = null;
	public static String lessThanOneDay = null;
	public static String noDataForGroup = null;
	public static String noDataForTimePeriod = null;
	public static String noDataSolutionHeader = null;
	public static String noDataSolutionTimePeriodLogs = null;
	public static String noDataSolutionTimePeriodXml = null;
	public static String noDataSolutionLoginNames = null;
	public static String warningInformation = null;
	public static String errorInformation = null;
	public static String allOtherIds = null;
	public static String allOtherCategories = null;
	public static String auditForId = null;
	public static String theFollowingFiles = null;
	public static String filename = null;
	public static String message = null;
	public static String logfileOk = null;
	public static String logfileCompressionGzip = null;
	public static String logfileCompressionUnknown = null;
	public static String logfileTampered = null;
	public static String logfileNotReadable = null;
	public static String logfileNot = null;
	public static String description = null;
	public static String information = null;
	public static String dateTime = null;
	public static String webPageAddress = null;
	public static String evaluationUrlStatement = null;
	public static String bytesReadByCategory = null;
	public static String supplementalBytesRead = null;
	public static String topUsersOrWorkstationsBytesRead = null;
	public static String categoryClassificationBytesRead = null;
	public static String bytesReadByClassification = null;
	public static String defaultIdentityName = null;
	public static String defaultCompanyName = null;
	public static String info = null;
	public static String tip1 = null;
	public static String tip2 = null;
	public static String tip3 = null;
	public static String tip4 = null;
	public static String tip5 = null;
	public static String tip6 = null;
	/**
	 * Slot indexes into the Object[] arguments the row templates are formatted with; columnThree
	 * to columnSeven each add one to the previous constant, giving 3 to 7.
	 */
	public static final int columnZero = 0;
	public static final int columnOne = 1;
	public static final int columnTwo = 2;
	public static final int columnThree = columnTwo + 1;
	public static final int columnFour = columnThree + 1;
	public static final int columnFive = columnFour + 1;
	public static final int columnSix = columnFive + 1;
	public static final int columnSeven = columnSix + 1;
	/**
	 * Argument arrays that loadGlobalStrings resets to eight empty strings on each load; before
	 * the first load they are empty arrays.
	 */
	public static Object[] headerRowArgs = new Object[0];
	public static Object[] labelRowArgs = new Object[0];
	public static Object[] dataRowArgs = new Object[0];
	public static Object[] totalRowArgs = new Object[0];
	public static Object[] footerRowArgs = new Object[0];
	public static Object[] noteRowArgs = new Object[0];
	public static Object[] summaryRowArgs = new Object[0];
	public static Object[] extraRowArgs = new Object[0];
	public static final boolean optionFlagOne = false;
	public static final boolean optionFlagTwo = true;
	public static final boolean optionFlagThree = false;
	public static final boolean optionFlagFour = true;
	public static final boolean optionFlagFive = false;
	public static final boolean optionFlagSix = true;
	public static final int maxItemCount = 99999;
	/**
	 * One formatter instance shared by every row that renders a duration.
	 */
	public static DurationFormatter durationFormatter = new DurationFormatter();

	/**
	 * Clearing key is what forces the reload, because loadGlobalStrings treats a null key as the
	 * sign that nothing has been loaded yet.
	 */
	public static void reloadGlobalStrings() {
		key = null;
		loadGlobalStrings(); // Reloads the globals for the report
	}

	/**
	 * Reads every translated label from the propsGlobalStrings bundle into the static fields, plus
	 * two untranslated defaults from propNotTranslated. Once key has been set by a load, further
	 * calls only log timing; call reloadGlobalStrings to read the strings again.
	 */
	public static void loadGlobalStrings() {
		String methodName = "setup";
		String propName = "propsGlobalStrings";
		ElapsedTimer timer = new ElapsedTimer();

		// key doubles as the loaded marker. It is read below with an ERROR_key fallback, so as
		// long as getString hands back a non-null value, later calls skip this whole block.
		if (key == null) {
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(logSource, methodName, "Loading \"Global Strings\"");
			}

			// Each lookup passes a fallback beginning with ERROR_ and naming the key, so an absent
			// entry shows in the report as that marker text; evaluationUrlStatement is the one
			// entry whose fallback is readable English with a {0} placeholder.
			utilProperties utilP = new utilProperties(propName);
			report = utilP.getString("global.report", "ERROR_report");
			hour = utilP.getString("global.hour", "ERROR_hour");
			hourlyVisits = utilP.getString("global.hourlyVisits", "ERROR_hourlyVisits");
			percentOfTotalBytesRead = utilP.getString("global.percentOfTotalBytesRead",
					"ERROR_percentOfTotalBytesRead");
			percentOfTotalVisits = utilP.getString("global.percentOfTotalVisits", "ERROR_percentOfTotalVisits");
			hourlyBytesRead = utilP.getString("global.hourlyBytesRead", "ERROR_hourlyBytesRead");
			kilobytes = utilP.getString("global.kilobytes", "ERROR_kilobytes");
			kilobytesRead = utilP.getString("global.kilobytesRead", "ERROR_kilobytesRead");
			idName = utilP.getString("global.idName", "ERROR_idName");
			downloadTime = utilP.getString("global.downloadTime", "ERROR_downloadTime");
			onlineTime = utilP.getString("global.onlineTime", "ERROR_onlineTime");
			ddhhmmss = utilP.getString("global.DDHHMMSS", "ERROR_DDHHMMSS");
			percentSign = utilP.getString("global.percentSign", "ERROR_percentSign");
			visits = utilP.getString("global.visits", "ERROR_visits");
			hits = utilP.getString("global.hits", "ERROR_hits");
			total = utilP.getString("global.total", "ERROR_total");
			totals = utilP.getString("global.totals", "ERROR_totals");
			key = utilP.getString("global.key", "ERROR_key");
			categoryType = utilP.getString("global.categoryType", "ERROR_categoryType");
			visitsByCategory = utilP.getString("global.visitsByCategory", "ERROR_visitsByCategory");
			visitsByClassification = utilP.getString("global.visitsByClassification", "ERROR_visitsByClassification");
			categoryClassificationActivity = utilP.getString("global.categoryClassificationActivity",
					"ERROR_categoryClassificationActivity");
			supplementalActivity = utilP.getString("global.supplementalActivity", "ERROR_supplementalActivity");
			topUsersOrWorkstationsActivity = utilP.getString("global.topUsersOrWorkstationsActivity",
					"ERROR_topUsersOrWorkstationsActivity");
			totalVisits = utilP.getString("global.totalVisits", "ERROR_totalVisits");
			appendix = utilP.getString("global.appendix", "ERROR_appendix");
			rank = utilP.getString("global.rank", "ERROR_rank");
			mostPopularWebSiteVisits = utilP.getString("global.mostPopularWebSiteVisits",
					"ERROR_mostPopularWebSiteVisits");
			mostPopularNonCategorizedWebSiteHits = utilP.getString("global.mostPopularNonCategorizedWebSiteHits",
					"ERROR_mostPopularNonCategorizedWebSiteHits");
			webSitesDomains = utilP.getString("global.webSitesDomains", "ERROR_webSitesDomains");
			categoryName = utilP.getString("global.categoryName", "ERROR_categoryName");
			allUserVisitsByClassification = utilP.getString("global.allUserVisitsByClassification",
					"ERROR_allUserVisitsByClassification");
			nonAbuse = utilP.getString("global.nonAbuse", "ERROR_nonAbuse");
			vs = utilP.getString("global.vs", "ERROR_vs");
			abuse = utilP.getString("global.abuse", "ERROR_abuse");
			noIncidentsOfAbuse = utilP.getString("global.noIncidentsOfAbuse", "ERROR_noIncidentsOfAbuse");
			statusOfAllVisits = utilP.getString("global.statusOfAllVisits", "ERROR_statusOfAllVisits");
			webPages = utilP.getString("global.webPages", "ERROR_webPages");
			categoryClassification = utilP.getString("global.categoryClassification", "ERROR_categoryClassification");
			classificationName = utilP.getString("global.classificationName", "ERROR_classificationName");
			totalHits = utilP.getString("global.totalHits", "ERROR_totalHits");
			totalBytesRead = utilP.getString("global.totalBytesRead", "ERROR_totalBytesRead");
			successful = utilP.getString("global.successful", "ERROR_successful");
			denied = utilP.getString("global.denied", "ERROR_denied");
			failed = utilP.getString("global.failed", "ERROR_failed");
			unknown = utilP.getString("global.unknown", "ERROR_unknown");
			evaluationIdHeader = utilP.getString("global.evaluationIdHeader", "ERROR_evaluationIdHeader");
			anonymousIdHeader = utilP.getString("global.anonymousIdHeader", "ERROR_anonymousIdHeader");
			days = utilP.getString("global.days", "ERROR_days");
			lessThanOneDay = utilP.getString("global.lessThanOneDay", "ERROR_lessThanOneDay");
			noDataForGroup = utilP.getString("global.noDataForGroup", "ERROR_noDataForGroup");
			noDataForTimePeriod = utilP.getString("global.noDataForTimePeriod", "ERROR_noDataForTimePeriod");
			noDataSolutionHeader = utilP.getString("global.noDataSolutionHeader", "ERROR_noDataSolutionHeader");
			noDataSolutionTimePeriodLogs = utilP.getString("global.noDataSolutionTimePeriod.logs",
					"ERROR_noDataSolutionTimePeriod.logs");
			noDataSolutionTimePeriodXml = utilP.getString("global.noDataSolutionTimePeriod.xml",
					"ERROR_noDataSolutionTimePeriod.xml");
			noDataSolutionLoginNames = utilP.getString("global.noDataSolutionLoginNames",
					"ERROR_noDataSolutionLoginNames");
			warningInformation = utilP.getString("global.warningInformation", "ERROR_warningInformation");
			errorInformation = utilP.getString("global.errorInformation", "ERROR_errorInformation");
			allOtherIds = utilP.getString("global.allOtherIDs", "ERROR_allOtherIDs");
			allOtherCategories = utilP.getString("global.allOtherCategories", "ERROR_allOtherCategories");
			auditForId = utilP.getString("global.auditForID", "ERROR_auditForID");
			theFollowingFiles = utilP.getString("global.theFollowingFiles", "ERROR_theFollowingFiles");
			filename = utilP.getString("global.filename", "ERROR_filename");
			message = utilP.getString("global.message", "ERROR_message");
			logfileOk = utilP.getString("global.logfileOk", "ERROR_logfileOk");
			logfileCompressionGzip = utilP.getString("global.logfileCompressionGzip",
					"ERROR_logfileCompressionGzip");
			logfileCompressionUnknown = utilP.getString("global.logfileCompressionUnknown",
					"ERROR_logfileCompressionUnknown");
			logfileTampered = utilP.getString("global.logfileTampered", "ERROR_logfileTampered");
			logfileNotReadable = utilP.getString("global.logfileNotReadable", "ERROR_logfileNotReadable");
			logfileNot = utilP.getString("global.logfileNot", "ERROR_logfileNot");
			description = utilP.getString("global.description", "ERROR_description");
			information = utilP.getString("global.information", "ERROR_information");
			dateTime = utilP.getString("global.dateTime", "ERROR_dateTime");
			webPageAddress = utilP.getString("global.webPageAddress", "ERROR_webPageAddress");
			evaluationUrlStatement = utilP.getString("global.evaluationUrlStatement",
					"Sorry, \"{0}\" URLs are not displayed during the evaluation period.");
			bytesReadByCategory = utilP.getString("global.bytesReadByCategory", "ERROR_bytesReadByCategory");
			supplementalBytesRead = utilP.getString("global.supplementalBytesRead",
					"ERROR_supplementalBytesRead");
			topUsersOrWorkstationsBytesRead = utilP.getString("global.topUsersOrWorkstationsBytesRead",
					"ERROR_topUsersOrWorkstationsBytesRead");
			categoryClassificationBytesRead = utilP.getString("global.categoryClassificationBytesRead",
					"ERROR_categoryClassificationBytesRead");
			bytesReadByClassification = utilP.getString("global.bytesReadByClassification",
					"ERROR_bytesReadByClassification");
			info = utilP.getString("global.info", "ERROR_info");
			tip1 = utilP.getString("global.tip1", "ERROR_tip1");
			tip2 = utilP.getString("global.tip2", "ERROR_tip2");
			tip3 = utilP.getString("global.tip3", "ERROR_tip3");
			tip4 = utilP.getString("global.tip4", "ERROR_tip4");
			tip5 = utilP.getString("global.tip5", "ERROR_tip5");
			tip6 = utilP.getString("global.tip6", "ERROR_tip6");
			// The bundle instance is closed before the two untranslated values are read, since
			// those go through the static getPropValue call and not through this instance.
			utilP.close();
			defaultIdentityName = utilProperties.getPropValue("propNotTranslated", "global.defaultIdentityName",
					"ERROR_defaultIdentityName");
			defaultCompanyName = utilProperties.getPropValue("propNotTranslated", "global.defaultCompanyName",
					"ERROR_defaultCompanyName");
			// The six eight-slot argument arrays are rebuilt with empty strings on each load,
			// replacing whatever callers left in them; summaryRowArgs and extraRowArgs are not
			// touched here and stay empty arrays.
			headerRowArgs = new Object[8];
			headerRowArgs[0] = "";
			headerRowArgs[1] = "";
			headerRowArgs[2] = "";
			headerRowArgs[3] = "";
			headerRowArgs[4] = "";
			headerRowArgs[5] = "";
			headerRowArgs[6] = "";
			headerRowArgs[7] = "";
			labelRowArgs = new Object[8];
			labelRowArgs[0] = "";
			labelRowArgs[1] = "";
			labelRowArgs[2] = "";
			labelRowArgs[3] = "";
			labelRowArgs[4] = "";
			labelRowArgs[5] = "";
			labelRowArgs[6] = "";
			labelRowArgs[7] = "";
			dataRowArgs = new Object[8];
			dataRowArgs[0] = "";
			dataRowArgs[1] = "";
			dataRowArgs[2] = "";
			dataRowArgs[3] = "";
			dataRowArgs[4] = "";
			dataRowArgs[5] = "";
			dataRowArgs[6] = "";
			dataRowArgs[7] = "";
			totalRowArgs = new Object[8];
			totalRowArgs[0] = "";
			totalRowArgs[1] = "";
			totalRowArgs[2] = "";
			totalRowArgs[3] = "";
			totalRowArgs[4] = "";
			totalRowArgs[5] = "";
			totalRowArgs[6] = "";
			totalRowArgs[7] = "";
			footerRowArgs = new Object[8];
			footerRowArgs[0] = "";
			footerRowArgs[1] = "";
			footerRowArgs[2] = "";
			footerRowArgs[3] = "";
			footerRowArgs[4] = "";
			footerRowArgs[5] = "";
			footerRowArgs[6] = "";
			footerRowArgs[7] = "";
			noteRowArgs = new Object[8];
			noteRowArgs[0] = "";
			noteRowArgs[1] = "";
			noteRowArgs[2] = "";
			noteRowArgs[3] = "";
			noteRowArgs[4] = "";
			noteRowArgs[5] = "";
			noteRowArgs[6] = "";
			noteRowArgs[7] = "";
		}
		// Timing is logged whether or not anything was loaded, so a skipped call still writes a
		// log line when medium logging is on.
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, "setup", "timer(" + timer.describe() + ")");
		}
		return;
	}

	/**
	 * Sets the prefix isOtherCategory looks for; it takes effect for the next rows classified, not
	 * for HTML already built.
	 */
	public static void setOtherCategoryName(String newOtherCategoryName) {
		otherCategoryName = newOtherCategoryName;
	}

	/**
	 * Loads the percentage-table templates from propName into the shared row fields, choosing key
	 * names by report type. The hourly branch reads header1, label1, data1, otherIds and totals as
	 * they stand; the other branch appends .noWebPolicy, and for non-subscription reports also
	 * .cyfinReporter on the header keys. Because it loads once per clearing of webPolicyDisabled,
	 * a later call with a different propName keeps the first templates.
	 */
	public static void loadReportProperties(boolean isHourlyReport, boolean isSubscription, String propName) {
		String methodName = "getProps";
		ElapsedTimer timer = new ElapsedTimer();
		String noWebPolicyProp = ".noWebPolicy";
		String cyfinReporterProp = ".cyfinReporter";

		// Only the first call after the flag is cleared reads anything; setWebPolicyDisabled(true)
		// further down closes the gate again.
		if (!isWebPolicyDisabled()) {
			utilProperties utilP = new utilProperties(propName);
			// This branch does not set labelRowAlt, which buildNewPercentageTable formats its
			// label row with, so that field keeps whatever value it held before.
			if (isHourlyReport) {
				headerRow = utilP.getString("header1", "ERROR_header1:" + propName);
				headerRowSecond = utilP.getString("header2", "ERROR_header2:" + propName);
				labelRow = utilP.getString("label1", "ERROR_label1:" + propName);
				dataRow = utilP.getString("data1", "ERROR_data1:" + propName);
				otherIdsRow = utilP.getString("otherIds", "ERROR_otherIds:" + propName);
				totalsRow = utilP.getString("totals", "ERROR_totals:" + propName);
			} else {
				// Example: a subscription report reads header1.noWebPolicy and
				// header2.noWebPolicy, a non-subscription one header1.noWebPolicy.cyfinReporter
				// and header2.noWebPolicy.cyfinReporter; the remaining keys in this branch use
				// .noWebPolicy for both kinds.
				if (!isSubscription) {
					headerRow = utilP.getString("header1" + noWebPolicyProp + cyfinReporterProp,
							"ERROR_header1" + noWebPolicyProp + cyfinReporterProp + ":" + propName);
					headerRowSecond = utilP.getString("header2" + noWebPolicyProp + cyfinReporterProp,
							"ERROR_header2" + noWebPolicyProp + cyfinReporterProp + ":" + propName);
				} else {
					headerRow = utilP.getString("header1" + noWebPolicyProp,
							"ERROR_header1" + noWebPolicyProp + ":" + propName);
					headerRowSecond = utilP.getString("header2" + noWebPolicyProp,
							"ERROR_header1" + noWebPolicyProp + ":" + propName);
				}
				labelRow = utilP.getString("label1" + noWebPolicyProp,
						"ERROR_label1" + noWebPolicyProp + ":" + propName);
				labelRowAlt = utilP.getString("label1a" + noWebPolicyProp,
						"ERROR_label1a" + noWebPolicyProp + ":" + propName);
				dataRow = utilP.getString("data1" + noWebPolicyProp,
						"ERROR_data1" + noWebPolicyProp + ":" + propName);
				otherIdsRow = utilP.getString("otherIds" + noWebPolicyProp,
						"ERROR_otherIds" + noWebPolicyProp + ":" + propName);
				totalsRow = utilP.getString("totals" + noWebPolicyProp,
						"ERROR_totals" + noWebPolicyProp + ":" + propName);
			}
			footerRow = utilP.getString("footer", "ERROR_footer:" + propName);
			// The flag is set only after every read above has returned, so an exception from
			// getString leaves the gate open and the next call tries the load again.
			setWebPolicyDisabled(true);
			utilP.close();
		}
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return;
	}

	public static String getCopyright() {
		String methodName = "dumpCopyright";
		return (CopyrightInfo.getHtmlCopyright());
	}



	/**
	 * Assembles a whole page: header, the content wrapped in the help section markup, then the
	 * footer. The empty propFile makes createHeader read its template from the rb bundle, and the
	 * three titles go in as task type, task title and report name; with no classification cache
	 * the stylesheet gets only the fixed neutral graph colour.
	 */
	public static StringBuffer createHtmlDocument(boolean useCssOutlook, String title1, String title2, String title3,
												  String content) {
		String methodName = "createHtmlDocument";
		ElapsedTimer timer = new ElapsedTimer();
		String propFile = "";
		StringBuffer html = new StringBuffer("");

		html.append(createHeader(useCssOutlook, propFile, title1, title2, title3, null));
		// These two values fill the placeholders of the majorHeaderHelp and majorFooterHelp
		// templates in rb; empty content makes wrapMajorSectionHelp return an empty string,
		// leaving header and footer back to back.
		Object[] args = { "HIDDEN", "RED" };
		html.append(wrapMajorSectionHelp(new StringBuffer(content), "rb", args));
		html.append(createFooter());
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html);
	}

	/**
	 * Shortcut for createHeaderWithOptions with an empty subtitle and no audit script.
	 */
	public static String createHeader(boolean useCssOutlook, String appName, String taskType, String taskTitle,
									  String reportName, ClassificationConfiguration classCache) {
		return createHeaderWithOptions(useCssOutlook, appName, taskType, taskTitle, reportName, "", classCache, Optional.empty());
	}

	public static String createHeaderWithOptions(boolean useCssOutlook, String appName, String taskType, String taskTitle,
												 String reportName, String subTitle, ClassificationConfiguration classCache,
												 Optional<String> auditKey) {
		String methodName = "createHeader";
		ElapsedTimer timer = new ElapsedTimer();
		Object[] args = new Object[8];
		StringBuffer html = new StringBuffer(CopyrightInfo.getHtmlCopyrightComment());

		// An empty bundle name means the rb bundle; a null name is passed on unchanged.
		if ((appName != null) && (appName.equals(""))) {
			appName = "rb";
		}
		utilProperties utilP = new utilProperties(appName);
		args[0] = subTitle;
		args[1] = LocaleUtil.getLanguage();
		args[2] = "UTF-8";
		args[3] = taskTitle + " " + reportName;
		// The style name comes from the report store with default as fallback;
		// loadIncludeStylesheet falls back again to the default style folder when that style's
		// report.css cannot be read.
		StringBuffer css = loadIncludeStylesheet("report.css", CfsData.reportStore.getValueOrDefault("style","default"));
		// With a cache that is not customized, three graph classes take the colours of the
		// acceptable, unacceptable and neutral classifications, with getSet called before each
		// lookup. Without a cache, or with a customized one, only graphNeutral is defined, with a
		// fixed colour.
		if (null != classCache && !classCache.isCustomized()) {
			classCache.getSet();
			int classIndex = ClassificationIndexes.ACCEPTABLE.classificationIndexGet();
			String colour = classCache.getClassificationOrDefault(classIndex).colorGet();
			css.append("<style media=\"screen,print\" type=\"text/css\">");
			css.append("\n").append(".graphAcceptable {background-color:").append(colour).append(";}\n");
			classCache.getSet();
			classIndex = ClassificationIndexes.UNACCEPTABLE.classificationIndexGet();
			colour = classCache.getClassificationOrDefault(classIndex).colorGet();
			css.append(".graphUnacceptable {background-color:").append(colour).append(";}\n");
			classCache.getSet();
			classIndex = ClassificationIndexes.NEUTRAL.classificationIndexGet();
			colour = classCache.getClassificationOrDefault(classIndex).colorGet();
			css.append(".graphNeutral {background-color:").append(colour).append(";}\n");
			css.append("</style>");
		} else {

			css.append("<style media=\"screen,print\" type=\"text/css\">");
			css.append(".graphNeutral {background-color:").append("#3A5FCD").append(";}\n");
			css.append("</style>");
		}
		args[4] = css;
		// gotoLink reads the selected option of the ListBoxURL list in form formID and, unless its
		// value is Please Select, sets location.hash to that value directly.
		StringBuilder javaScript = new StringBuilder();
		javaScript.append("<script language=\"Javascript\" type=\"text/javascript\">\n");
		//Javascript Function
		javaScript.append("function gotoLink ( formID )\n{\n");

		javaScript.append("\tvar theSelectedIndex\t= document.forms[formID].ListBoxURL.selectedIndex;\n");
		javaScript.append("\tvar hyperlink = document.forms[formID].ListBoxURL.options[theSelectedIndex].value;\n");
		javaScript.append("\tif ( hyperlink != \"Please Select\" )\n");
		javaScript.append("\t{\n\t\tlocation.hash = hyperlink;\n\t}\n");
		javaScript.append("}\n\n");
		// With an audit key, the text stored under that key in rbUserAudit is added inside the
		// same script element; the fallback passed for an absent key is an empty string.
		if (auditKey.isPresent()) {
			var properties = new utilProperties("rbUserAudit");
			javaScript.append(properties.getString(auditKey.get(), ""));
			properties.close();
		}
		javaScript.append("</script>\n");
		args[5] = javaScript.toString();
		args[6] = taskType;
		args[7] = taskTitle;
		html.append(utilP.getStringAndFormat("report.html.header", "ERROR", args));
		utilP.close();

		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	/**
	 * Head for the viewer page, formatted from report.viewer.html.header with its own slot order:
	 * 0 language, 1 charset, 2 task type and report name, 3 stylesheet, 4 the CSV button markup, 5
	 * the iframe markup, 6 task title and 7 report name. No classification colours or script are
	 * added here.
	 */
	public static String createViewerHeader(String appName, String taskType, String taskTitle, String reportName,
			String csvButton, String iframe) {
		String methodName = "createHeader";
		ElapsedTimer timer = new ElapsedTimer();
		Object[] args = new Object[8];
		StringBuffer html = new StringBuffer(CopyrightInfo.getHtmlCopyrightComment());

		if ((appName != null) && (appName.equals(""))) {
			appName = "rb";
		}
		utilProperties utilP = new utilProperties(appName);
		args[0] = LocaleUtil.getLanguage();
		args[1] = "UTF-8";
		args[2] = taskType + " " + reportName;
		args[3] = loadIncludeStylesheet("report.css", CfsData.reportStore.getValueOrDefault("style","default"));
		args[4] = csvButton;
		args[5] = iframe;
		args[6] = taskTitle;
		args[7] = reportName;

		html.append(utilP.getStringAndFormat("report.viewer.html.header", "ERROR", args));
		utilP.close();
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	/**
	 * Returns the quick guide HTML from the rb bundle unformatted, with
	 * report.html.quickGuideERROR as the fallback text.
	 */
	public static String getReportingQuickGuide() {
		String methodName = "getReportingQuickGuide";
		StringBuffer html = new StringBuffer();

		html.append(utilProperties.getPropValue("rb", "report.html.quickGuide", "report.html.quickGuideERROR"));
		return (html.toString());
	}

	// -----

	private static StringBuffer loadIncludeStylesheet(String name, String style) {
		// Looks for the named file under include/report/styles/<style>/, both on disk below the
		// product include path and as an entry in props.jar, then repeats the search in the
		// default style folder when the first result is empty or begins with ERROR. With style
		// default both tries look in the same place.
		String methodName = "getIncludeFileStylesheet";
		StringBuffer results = new StringBuffer();
		StringBuffer protoFileName = new StringBuffer();
		StringBuffer protoJarFileName = new StringBuffer();

		// First try, nominal style
		protoFileName.append(utilProductPaths.createProductPath("include"));
		// Disk paths use the platform file separator and the jar entry name uses the jar
		// separator; the two buffers are built in step so each try has a disk form and a jar form.
		protoFileName.append(utilProductPaths.getFileSeparator());
		protoFileName.append("report");
		protoFileName.append(utilProductPaths.getFileSeparator());
		protoFileName.append("styles");
		protoFileName.append(utilProductPaths.getFileSeparator());
		protoFileName.append(style);
		protoFileName.append(utilProductPaths.getFileSeparator());
		protoFileName.append(name);
		protoJarFileName.append("include");
		protoJarFileName.append(utilProductPaths.getJarFileSeparator());
		protoJarFileName.append("report");
		protoJarFileName.append(utilProductPaths.getJarFileSeparator());
		protoJarFileName.append("styles");
		protoJarFileName.append(utilProductPaths.getJarFileSeparator());
		protoJarFileName.append(style);
		protoJarFileName.append(utilProductPaths.getJarFileSeparator());
		protoJarFileName.append(name);
		// A blank result or one starting with ERROR counts as not found; readIncludeFile has
		// already tried disk and jar, so this check only decides whether to try the default style.
		String temp = readIncludeFile(protoFileName.toString(), protoJarFileName.toString()).toString(); // Load.
		if ((temp.equals("")) || (temp.startsWith("ERROR"))) {
			if (logging.getInstance().pdebugReady()) {
				logging.getInstance().pdebug(logSource, methodName,
						"ERROR:did not find(" + protoFileName + ") or (" + protoJarFileName + ")");
			}
			// Second try, default style
			protoFileName.delete(0, protoFileName.length());
			// Both buffers are emptied before rebuilding because the path parts are appended to
			// them.
			protoJarFileName.delete(0, protoJarFileName.length());
			protoFileName.append(utilProductPaths.createProductPath("include"));
			protoFileName.append(utilProductPaths.getFileSeparator());
			protoFileName.append("report");
			protoFileName.append(utilProductPaths.getFileSeparator());
			protoFileName.append("styles");
			protoFileName.append(utilProductPaths.getFileSeparator());
			protoFileName.append("default");
			protoFileName.append(utilProductPaths.getFileSeparator());
			protoFileName.append(name);
			protoJarFileName.append("include");
			protoJarFileName.append(utilProductPaths.getJarFileSeparator());
			protoJarFileName.append("report");
			protoJarFileName.append(utilProductPaths.getJarFileSeparator());
			protoJarFileName.append("styles");
			protoJarFileName.append(utilProductPaths.getJarFileSeparator());
			protoJarFileName.append("default");
			protoJarFileName.append(utilProductPaths.getJarFileSeparator());
			protoJarFileName.append(name);
			temp = readIncludeFile(protoFileName.toString(), protoJarFileName.toString()).toString(); // Load.
		}
		// When the default style cannot be read either, its result is returned as it is, possibly
		// empty or the ERROR text.
		results.append(temp);
		// Done
		return (results);
	}

	/**
	 * Same disk-then-jar lookup as loadIncludeStylesheet but under include/report/<style>/,
	 * without the styles folder and without a fallback to default.
	 */
	private static StringBuffer resolveIncludeFile(String name, String style) {
		StringBuffer protoFileName = new StringBuffer();
		StringBuffer protoJarFileName = new StringBuffer();

		protoFileName.append(utilProductPaths.createProductPath("include"));
		protoFileName.append(utilProductPaths.getFileSeparator());
		protoFileName.append("report");
		protoFileName.append(utilProductPaths.getFileSeparator());
		protoFileName.append(style);
		protoFileName.append(utilProductPaths.getFileSeparator());
		protoFileName.append(name);
		protoJarFileName.append("include");
		protoJarFileName.append(utilProductPaths.getJarFileSeparator());
		protoJarFileName.append("report");
		protoJarFileName.append(utilProductPaths.getJarFileSeparator());
		protoJarFileName.append(style);
		protoJarFileName.append(utilProductPaths.getJarFileSeparator());
		protoJarFileName.append(name);
		// Done
		return (readIncludeFile(protoFileName.toString(), protoJarFileName.toString()));
	}

	/**
	 * Reads the disk file when it exists and is readable; if that gives nothing or text starting
	 * with ERROR, it reads the named entry from props.jar in the product root. A null jar result
	 * keeps the disk result, so callers can get an empty buffer or the ERROR text back.
	 */
	private static StringBuffer readIncludeFile(String protoFileName, String protoJarFileName) {
		String methodName = "getIncludeFile";
		StringBuffer results = new StringBuffer();
		FileHelper fileH = new FileHelper();

		if (FileHelper.isFile(protoFileName) && FileHelper.isReadable(protoFileName)) {
			results.append(fileH.readFile(protoFileName, true));
		}
		// Fall back to the copy packed in props.jar
		if ((results.toString().equals("")) || (results.toString().startsWith("ERROR"))) {
			byte[] bytes = JarResourceLoader.readEntry(utilProductPaths.createRootPath("props.jar"), protoJarFileName);
			if (bytes != null) {
				results.delete(0, results.length());
				// new String(bytes) decodes with the platform default charset, so non-ASCII text
				// from the jar depends on the JVM's setting.
				results.append(new String(bytes));
			}
		}
		// Done
		return (results);
	}

	// ===================================================================================================

	public static String createErrorTable(String content) {
		// Wraps content in the stand-alone info box with the translated error heading in red.
		// errorInformation is read directly, so loadGlobalStrings must have run first or the
		// heading appears as the text null.
		String methodName = "createErrorTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");

		html.append(newLine);
		html.append("<div class=\"wrapperInfo\">");
		html.append(newLine);
		html.append("<div class=\"TitleHeaderStandAlone\">");
		html.append(newLine);
		html.append("<font color=\"#CD2626\">");
		html.append(errorInformation);
		html.append("</font>");
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append("<div class=\"content\">");
		html.append(newLine);
		html.append(content);
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append(newLine);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ===================================================================================================
	public static String createWarningTable(String content) {
		// Same box as createErrorTable with the warning heading in yellow; it needs
		// loadGlobalStrings for warningInformation in the same way.
		String methodName = "createWarningTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");

		html.append(newLine);
		html.append("<div class=\"wrapperInfo\">");
		html.append(newLine);
		html.append("<div class=\"TitleHeaderStandAlone\">");
		html.append(newLine);
		html.append("<font color=\"yellow\">");
		html.append(warningInformation);
		html.append("</font>");
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append("<div class=\"content\">");
		html.append(newLine);
		html.append(content);
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append(newLine);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ===================================================================================================

	public static String createDataTable(String title, String content) {
		// Same box with a caller-supplied title; title and content are inserted as they are, so
		// both must already be valid HTML.
		String methodName = "createDataTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");

		html.append(newLine);
		html.append("<div class=\"wrapperInfo\">");
		html.append(newLine);
		html.append("<div class=\"TitleHeaderStandAlone\">");
		html.append(newLine);
		html.append(title);
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append("<div class=\"content\">");
		html.append(newLine);
		html.append(content);
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append("</div>");
		html.append(newLine);
		html.append(newLine);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ===================================================================================================

	public static String createFooter() {
		String methodName = "createFooter";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");

		html.append(utilProperties.getPropValue("rb", "copyrightTable", "ERROR", new Object[] { getCopyright() }));
		html.append(utilProperties.getPropValue("rb", "report.html.footer", "ERROR"));
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ===================================================================================================

	public static String buildPercentageTable(boolean useHtmlTable, boolean isSubscription, String propName,
			String label1, String label2, boolean isHourlyReport, boolean reservedOption, boolean allowInsight,
			boolean showDays, boolean showRanks, String idHeader, int reportMode, Vector reportIds, Vector values1,
			Vector values2, Vector values5, Vector values3, Vector values7, Vector values9, int bytesPerSecond,
			Vector values8, Vector altLabels, Vector totalReportIds, boolean showAllRows, int maxRows,
			String altIdHeader, String borderStyle) {
		// Delegates with no extra display values and no alternate total header, so the name column
		// shows reportIds and header slot 3 keeps idHeader.
		String methodName = "buildPercentageTable:1";

		return (buildPercentageTableDetailed(useHtmlTable, isSubscription, propName, label1, label2, isHourlyReport,
				reservedOption, allowInsight, showDays, showRanks, idHeader, reportMode, reportIds, values1, values2,
				values5, values3, values7, values9, bytesPerSecond, values8, altLabels, totalReportIds, showAllRows,
				maxRows, altIdHeader, borderStyle, null, null));
	}

	/**
	 * Positional arguments for one row template; the index of each value decides which placeholder
	 * it fills.
	 */
	public interface RowValues {
		Object[] values();
	}

	/**
	 * Header row values for buildNewPercentageTable, filling slots 1 and 3, where
	 * buildPercentageTableDetailed puts the ID header, and leaving slots 0 and 2 empty.
	 */
	public static final class PairRow implements RowValues {
		private final String left;
		private final String right;

		public PairRow(String left, String right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public Object[] values() {
			return new Object[] { "", this.left, "", this.right };
		}
	}

	/**
	 * Label row values in six slots that start as empty strings, so placeholders not set by a with
	 * method get empty text.
	 */
	public static final class RowBuilder implements RowValues {
		private final ArrayList<String> values;

		public RowBuilder() {
			// The list must already hold six entries before set is called, because ArrayList.set
			// throws for an index at or past the current size.
			values = new ArrayList<>(6);
			IntStream.range(0, 6).forEach(i -> values.add(i, ""));
		}

		public RowBuilder withFirst(String value) {
			values.set(0, value);
			return this;
		}

		public RowBuilder withSecond(String value) {
			values.set(1, value);
			return this;
		}

		public RowBuilder withThird(String value) {
			values.set(2, value);
			return this;
		}

		/**
		 * withFifth and withCounts both write index 4, so whichever is called last wins.
		 */
		public RowBuilder withFifth(String value) {
			values.set(4, value);
			return this;
		}

		/**
		 * Slot 3 gets 0, slot 4 total and slot 5 value, the same slots where
		 * buildPercentageTableDetailed writes 0, half the maximum and the maximum on its scale.
		 */
		public RowBuilder withCounts(String total, String value) {
			values.set(3, "0");
			values.set(4, total);
			values.set(5, value);
			return this;
		}

		@Override
		public Object[] values() {
			return values.toArray();
		}
	}

	/**
	 * Data row values in 17 positions: 1 the rank, 2 to 4 the first three base texts, 9 the fourth
	 * base text, 10 the percentage text, 14 the bar width and 16 the extra text; every other slot
	 * is empty.
	 */
	public static final class NumberedRow extends BaseRow {
		private String number;
		private String graph;
		private int width;
		private String extra;

		public NumberedRow() {
			super();
			this.number = "";
			this.graph = "";
			this.width = 0;
			this.extra = "";
		}

		/**
		 * The rank text is the number followed by a dot, so withIndex(3) stores 3. as text.
		 */
		public NumberedRow withIndex(int num) {
			this.number = num + ".";
			return this;
		}

		/**
		 * The percentage text comes from numerator over denominator, but the bar width from
		 * numerator over the width argument, scaled to 70 percent. Example: numerator 50 and width
		 * 200 give 25, and 70 * 25 / 100 truncates to 17; a ratio above 100 percent becomes 99
		 * before scaling.
		 */
		public NumberedRow withGraph(double numerator, double denominator, double width) {
			this.graph = getGraphPercentageVisual(numerator, denominator);
			this.width = 70 * getGraphPercentage(numerator, width) / 100;
			return this;
		}

		public NumberedRow withText(String value) {
			this.extra = value;
			return this;
		}

		@Override
		public Object[] values() {
			return new Object[] { "", this.number, this.first, this.second, this.third, "", "", "", "", this.fourth,
					this.graph, "", "", "", this.width, "", this.extra };
		}
	}

	/**
	 * Base row: first, third and fourth default to nbspEntity and second to empty, and values()
	 * places them in slots 1, 2, 3 and 9 of a ten-slot array. The with methods return BaseRow, so
	 * chaining them on a NumberedRow loses the subclass type for later NumberedRow calls.
	 */
	public static class BaseRow implements RowValues {
		public String first = nbspEntity;
		public String second = "";
		public String third = nbspEntity;
		public String fourth = nbspEntity;

		public BaseRow withFirst(String value) {
			this.first = value;
			return this;
		}

		public BaseRow withSecond(String value) {
			this.second = value;
			return this;
		}

		public BaseRow withThird(String value) {
			this.third = value;
			return this;
		}

		public BaseRow withFourth(String value) {
			this.fourth = value;
			return this;
		}

		@Override
		public Object[] values() {
			return new Object[] { "", this.first, this.second, this.third, "", "", "", "", "", this.fourth };
		}
	}

	/**
	 * Even indexes give DataOn and odd ones DataOff; the table builders in this class assign the
	 * classes the other way round, with DataOff on even rows.
	 */
	public static String alternatingRowClass(int index) {
		return index % 2 == 0 ? "DataOn" : "DataOff";
	}

	/**
	 * Formats a percentage table from row objects instead of parallel vectors, using the templates
	 * already in headerRow, headerRowSecond, labelRowAlt, dataRow, totalsRow and footerRow.
	 * Nothing is loaded here, so loadReportProperties must have run its non-hourly branch first to
	 * set labelRowAlt. Any exception replaces all output with one red error line and logs the
	 * stack trace.
	 */
	public static String buildNewPercentageTable(PairRow IDs, RowBuilder header, Collection<NumberedRow> data,
			BaseRow footer) {
		String methodName = "buildNewPercentageTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuilder html = new StringBuilder();
		try {
			html.append(utilProperties.format(headerRow, IDs.values()));
			html.append(headerRowSecond);
			html.append(utilProperties.format(labelRowAlt, header.values()));
			// One dataRow per element in the collection's iteration order; an empty collection
			// gives a table with header, label, totals and footer only.
			data.forEach(vals -> html.append(utilProperties.format(dataRow, vals.values())));
			html.append(utilProperties.format(totalsRow, footer.values()));
			html.append(footerRow);
		} catch (Exception exception) { // put stack trace in log
			html.delete(0, html.length());
			html.append("<FONT COLOR=red>ERROR: General Exception->").append(exception.toString()).append("</FONT>");
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logSource, methodName, exception);
			}
		}
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	/**
	 * Renders a ranked percentage table from parallel vectors. Hourly reports read Integer counts
	 * from values1, values2 and values5 and the grand total from totalReportIds slot 1; other
	 * reports read Double values from values3, values7 and values9. Rows stop at maxRows, bar
	 * lengths are relative to the largest row that is not an other row, and a mistyped element
	 * makes the result one red error line.
	 */
	public static String buildPercentageTableDetailed(boolean useHtmlTable, boolean isSubscription, String propName,
			String label1, String label2, boolean isHourlyReport, boolean reservedOption, boolean allowInsight,
			boolean showDays, boolean showRanks, String idHeader, int reportMode, Vector reportIds, Vector values1,
			Vector values2, Vector values5, Vector values3, Vector values7, Vector values9, int bytesPerSecond,
			Vector values8, Vector altLabels, Vector totalReportIds, boolean showAllRows, int maxRows,
			String altIdHeader, String borderStyle, Vector<String> extraValues, String altTotalHeader) {
		String methodName = "buildPercentageTable:2";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");
		int reportIdsTotal = -1;
		double reportIdsTotalDouble = -1;
		int bar = 0;
		int bar2 = 0;
		int values1Total = -1;
		int values2Total = -1;
		int inRequest = -1;
		double percentage = -1;
		double percentage2 = -1;
		double values1Value = -1;
		String isCategorized = "";
		String categoryName = "";
		String isSuccess = "";
		int maxValues1 = -1;
		double maxValues1Double = -1;
		int hitsTotal = 0;
		Object[] args = new Object[0];

		try {
			// First pass over at most maxRows rows, bounded by values1.size() in both modes: find
			// the largest value among rows isOtherRow does not match, and for non-hourly reports
			// sum every rounded value, other rows included. Example: values3 of 10.4, 5.6 and an
			// other row of 3.0 give a maximum of 10.4 and a sum of 10 + 6 + 3 = 19.
			double reportIdsDouble = 0;
			for (int i = 0; (i < maxRows) && (i < values1.size()); ++i) {
				if (isHourlyReport) {
					int numHitsInRegardsTo = (Integer) values1.elementAt(i);
					if ((maxValues1 < numHitsInRegardsTo) && (!isOtherRow((String) reportIds.elementAt(i)))) {
						maxValues1 = numHitsInRegardsTo;
					}
				} else {
					double numHitsInRegardsTo = (Double) values3.elementAt(i);
					if ((maxValues1Double < numHitsInRegardsTo) && (!isOtherRow((String) reportIds.elementAt(i)))) {
						maxValues1Double = numHitsInRegardsTo;
					}
					reportIdsDouble = reportIdsDouble + Math.round(numHitsInRegardsTo);
				}
			}
			// For hourly reports slot 1 of totalReportIds is the Integer grand total used as the
			// denominator of the percentage text; reportIdsTotal stays -1 when the vector is
			// empty.
			if ((!totalReportIds.isEmpty()) && (isHourlyReport)) {
				reportIdsTotal = (Integer) totalReportIds.elementAt(1);
			}
			// Header slots: 0 the non-abuse label, 1 the ID header, 2 the bracketed title and 3
			// the ID header unless altTotalHeader replaces it. Slot 2 stays empty when label1 is
			// exactly Info and becomes one space when label1 is blank; label1 Visits gives "
			// (Visits)".
			args = new Object[] { nonAbuse, idHeader, "", idHeader };
			// Templates are read only while webPolicyDisabled is false, so across repeated tables
			// the first call's propName and report-type keys decide the layout until the flag is
			// cleared.
			loadReportProperties(useHtmlTable, isSubscription, propName);
			if (!label1.equals("Info")) {
				if (!label1.trim().equals("")) {
					args[2] = " (" + label1 + ")"; // Add title
				} else {
					args[2] = " ";
				}
			}
			if (altTotalHeader != null) {
				args[3] = altTotalHeader;
			}
			html.append(utilProperties.format(headerRow, args));
			html.append(headerRowSecond);
			args = new Object[25];// it's possible this is not needed.
			// buildArguments fills slots 0 to 2 with column labels chosen by reportMode; slots 3
			// to 5 are then overwritten with the scale marks below.
			args = buildArguments(useHtmlTable, reportMode, label1, isHourlyReport, showDays);
			// Scale marks are 0, half the maximum and the maximum. Integer halving truncates, so a
			// maximum of 7 gives marks 0, 3 and 7; with no positive maximum the three slots hold
			// non-breaking spaces.
			if (isHourlyReport) {
				if (maxValues1 > 0) {
					args[columnThree] = "0";
					args[columnFour] = StringUtils.formatIntWithCommas(maxValues1 / 2, Locale.getDefault());
					args[columnFive] = StringUtils.formatIntWithCommas((maxValues1), Locale.getDefault());
				} else {
					args[columnThree] = "&nbsp;";
					args[columnFour] = "&nbsp;";
					args[columnFive] = "&nbsp;";
				}
			} else {
				// The non-hourly marks pass through StringUtils.formatCount before
				// formatDoubleWithCommas, the same treatment the bandwidth table gives its counts.
				if (maxValues1Double > 0) {
					args[columnThree] = "0";
					args[columnFour] = StringUtils.formatDoubleWithCommas(
							StringUtils.formatCount(maxValues1Double / 2), Locale.getDefault());
					args[columnFive] = StringUtils.formatDoubleWithCommas(
							StringUtils.formatCount(maxValues1Double), Locale.getDefault());
				} else {
					args[columnThree] = "&nbsp;";
					args[columnFour] = "&nbsp;";
					args[columnFive] = "&nbsp;";
				}
			}
			html.append(utilProperties.format(labelRow, args));
			int i;
			// Each row gets a fresh 25-slot array, so no values carry over between rows; slots
			// never set stay null when dataRow is formatted.
			for (i = 0; (i < maxRows) && (i < reportIds.size()); ++i) {
				args = new Object[25];
				// When label1 differs from the translated info string, every row shows label1 and
				// label2 in slots 0 and 16; otherwise both take that row's altLabels entry, so
				// altLabels must be at least as long as the rows shown.
				if (!label1.equals(info)) {
					args[columnZero] = label1; // Info
					args[16] = label2; // Display Name
				} else {
					args[columnZero] = (String) altLabels.elementAt(i);
					args[16] = (String) altLabels.elementAt(i);
				}
				categoryName = (String) reportIds.elementAt(i);
				// A rank is given only with showRanks on and a name not starting with the
				// translated all-other-IDs or all-other-categories labels. It comes from the row
				// position, so a row skipped by the test further down still uses up a number.
				if ((showRanks) && (!(categoryName.startsWith(allOtherIds))) && // Translated!
						(!(categoryName.startsWith(allOtherCategories)))) { // Translated!
					isCategorized = ConfigParser.toStringOrDefault("ERROR", i + 1) + ".";
					args[columnOne] = isCategorized;
				} else {
					args[columnOne] = "&nbsp;";
				}
				// extraValues, when given, replaces the displayed name for as many rows as it
				// holds; categoryName still drives ranking and the other-row checks.
				if (extraValues != null && i < extraValues.size()) {
					args[columnTwo] = extraValues.elementAt(i);
				} else {
					args[columnTwo] = categoryName;
				}
				// Row class alternates starting with DataOff at index 0.
				args[9] = "DataOn";
				if (i % 2 == 0) {
					args[9] = "DataOff";
				}
				// Hourly row: values1 is the row total and values5 the part counted separately,
				// summed into hitsTotal for the totals row whether or not the row is written.
				// values2 is cast to Integer as well, so it must hold Integers.
				if (isHourlyReport) {
					values1Total = (Integer) values1.elementAt(i);
					int values1TotalToo = (Integer) values2.elementAt(i);
					inRequest = (Integer) values5.elementAt(i);
					hitsTotal = hitsTotal + inRequest;
					args[8] = new Integer(inRequest);
					if (showDays) {
						// The duration product is computed as long, so a large count times
						// bytesPerSecond times 1000 does not overflow int before formatDuration
						// receives it.
						args[columnThree] = durationFormatter.formatDuration(
								(long) values1Total * (long) bytesPerSecond * 1000l);
					} else {
						args[columnThree] = "&nbsp;";
					}
					args[columnFour] = StringUtils.formatIntWithCommas(values1Total, Locale.getDefault());
					// With the HTML table two bars are sized against the largest row: the
					// remainder and the separately counted part. Example: maximum 200, total 100,
					// part 20 give 40 and 10 before the 70 percent scaling below, that is 28 and
					// 7. The percentage text shows the part against the grand total.
					if (useHtmlTable) {
						bar = getGraphPercentage(values1Total - inRequest, maxValues1);
						bar2 = getGraphPercentage(inRequest, maxValues1);

						args[columnFive] = getGraphPercentageVisual(inRequest, reportIdsTotal);
						args[10] = getGraphNumberVisual(bar, values1Total - inRequest);
						args[11] = getGraphNumberVisual(bar2, inRequest);
					} else {
						// Single-bar form: one bar for the whole row total, with the second bar's
						// number set to zero.
						bar = getGraphPercentage(values1Total, maxValues1);
						args[columnFive] = getGraphPercentageVisual(values1Total, reportIdsTotal);
						args[10] = getGraphNumberVisual(bar, values1Total);
						args[11] = "0";
					}
				} else {
					// Non-hourly row: the three Doubles are rounded to whole numbers before use,
					// so 2.5 becomes 3; slot 3 is blank because no duration is shown.
					values1Value = Math.round(((Double) values3.elementAt(i)).doubleValue());
					percentage2 = Math.round(((Double) values7.elementAt(i)).doubleValue());
					percentage = Math.round(((Double) values9.elementAt(i)).doubleValue());
					args[columnThree] = "&nbsp;";
					args[columnFour] = StringUtils.formatLongWithCommas(Math.round(values1Value),
							Locale.getDefault());

					// In this branch the second bar's width is computed but its number slot 11
					// stays 0, and the percentage text uses the values9 figure against the rounded
					// sum from the first pass.
					if (useHtmlTable) {
						bar = getGraphPercentage((values1Value - percentage), maxValues1Double);
						bar2 = getGraphPercentage(percentage, maxValues1Double);

						args[columnFive] = getGraphPercentageVisual(percentage, reportIdsDouble);
						args[10] = getGraphNumberVisual(bar, (int) ((float) values1Value - (float) percentage));
						args[11] = "0";
					} else {
						bar = getGraphPercentage(values1Value, maxValues1Double);
						args[columnFive] = getGraphPercentageVisual(values1Value, reportIdsDouble);
						args[10] = getGraphNumberVisual(bar, (int) (float) values1Value);
						args[11] = "0";
					}
				}
				// Widths are scaled to 70 percent with integer arithmetic, so 45 becomes 31; the
				// largest width is 70, reached when a row equals the maximum.
				bar = (70 * bar) / 100;
				bar2 = (70 * bar2) / 100;
				args[13] = borderStyle;
				// A row is written when it has a name and either allowInsight is set or its value
				// is positive; the single & and | operators evaluate every operand. Rows failing
				// the test add no HTML but still advance the rank counter.
				if ((categoryName != null) & ((allowInsight) | ((!allowInsight) &
						(((isHourlyReport) & (values1Total > 0)) | ((!isHourlyReport) & (values1Value > 0)))))) {
					// Three outcomes: a normal row with its bars in dataRow; a row matching
					// otherCategoryName in dataRow with both graph texts blank and zero widths;
					// and an all-other-IDs or all-other-categories row written with the
					// otherIdsRow template.
					if (!(isOtherRow(categoryName))) {
						if (useHtmlTable) {
							args[14] = new Integer(bar);
							args[15] = new Integer(bar2);
						} else {
							args[14] = new Integer(bar);
							args[15] = new Integer(0);
						}
						html.append(utilProperties.format(dataRow, args));
					} else if (isOtherCategory(categoryName)) {
						args[10] = "&nbsp;";
						args[11] = "&nbsp;";
						args[14] = new Integer(0);
						args[15] = new Integer(0);
						html.append(utilProperties.format(dataRow, args));
					} else {
						// inRequest is assigned only in hourly mode; for other reports it keeps
						// its initial -1, so such a row shows noIncidentsOfAbuse with slot 5
						// blanked.
						if (inRequest > 0) {
							args[columnSix] = "&nbsp;";

						} else {
							args[columnFive] = "&nbsp;";
							args[columnSix] = noIncidentsOfAbuse;
						}
						html.append(utilProperties.format(otherIdsRow, args));
					}
				}
			}
			// The totals row reuses the last row's array, so slots not set here keep that row's
			// values, or the buildArguments labels when no row was read. Slot 0 of totalReportIds
			// supplies the label shown in slot 1.
			if ((showAllRows) && (!totalReportIds.isEmpty())) {
				args[columnZero] = label1; // Translated!
				args[columnOne] = (String) totalReportIds.elementAt(0);
				// hours is the same grand total used for the percentage text; slot 6 receives the
				// Integer sum of the separately counted part over every row the loop read,
				// including rows not written.
				if (isHourlyReport) {
					int hours = (Integer) totalReportIds.elementAt(1);
					args[columnTwo] = "&nbsp;";
					if (showDays) {

						args[columnTwo] = durationFormatter.formatDuration(
								(long) hours * (long) bytesPerSecond * 1000l);
					}
					args[columnThree] = StringUtils.formatIntWithCommas(hours, Locale.getDefault());
					args[columnSix] = new Integer(hitsTotal);
				} else {
					// For other reports the total is the rounded sum from the first pass, which
					// includes other rows.
					values1Value = reportIdsDouble;
					args[columnTwo] = "&nbsp;";
					args[columnThree] = StringUtils.formatDoubleWithCommas(values1Value, Locale.getDefault());
					args[columnSix] = "&nbsp;";
				}
				// Size unit: non-positive gives 0 kb, under 1024 stays in kb, and from 1024 up the
				// value is divided by 1024 and shown in mb, so 2048 gives 2 mb. In hourly mode
				// values1Value is never assigned, keeps -1 and shows 0 kb.
				if (values1Value <= 0) {
					args[columnFour] = "0";
					args[columnFive] = "kb";
				} else if (values1Value < 1024) {
					args[columnFour] = StringUtils.formatDoubleWithCommas(values1Value, Locale.getDefault());
					args[columnFive] = "kb";
				} else {
					args[columnFour] = StringUtils.formatDoubleWithCommas((values1Value / 1024), Locale.getDefault());
					args[columnFive] = "mb";
				}
				// The row class follows the loop's final index, which equals the number of rows
				// read.
				args[9] = "DataOn";
				if (i % 2 == 0) {
					args[9] = "DataOff";
				}
				html.append(utilProperties.format(totalsRow, args));
			}
			html.append(footerRow);
		} catch (ClassCastException exception) {
			html = new StringBuffer("<FONT COLOR=red>ERROR:Class Casting Exception->" + exception.toString() + "</FONT>");
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logSource, "buildPercentageTable:2", exception);
			}
		} catch (Exception exception) {
			html = new StringBuffer("<FONT COLOR=red>ERROR:General Exception->" + exception.toString() + "</FONT>");
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logSource, "buildPercentageTable:2", exception);
			}
		}
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, "buildPercentageTable:2", "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ===================================================================================================

	public static String buildTopWebSitesTable(String parentCategory, String propName, String IDHeader, String label1,
			String label2, String inPageWebSitesHits, String footnoteHeader, Vector reportIds, Vector hitsURL,
			Vector hits, boolean isSubscription, String footnote) {
		// Ranked site table whose header and label rows are formatted once while loading, with the
		// data row formatted per site. loadGlobalStrings runs first because the label row needs
		// rank. hits must hold Integers and hitsURL Strings, and both must be at least as long as
		// reportIds.
		String methodName = "buildTopWebSitesTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");
		// Slots 0 to 4 carry the header texts while the templates are formatted; the loop then
		// overwrites 3 to 7 per row and the footnote reuses slot 1, which does not affect header
		// and label because they were formatted before the loop.
		Object[] args = new Object[] { IDHeader, label1, label2, inPageWebSitesHits, footnoteHeader, "", "", "" };
		String categoryName = "";
		String count = "";
		String countURL = "";

		loadGlobalStrings();
		utilProperties utilP = new utilProperties(propName);
		headerRow = utilP.getStringAndFormat("header", "ERRORheader", args);
		args[columnZero] = rank;
		// Slot 0 holds the rank label only while the label row is formatted, then goes back to the
		// ID header for the data rows.
		labelRow = utilP.getStringAndFormat("label1", "ERRORlabel", args);
		args[columnZero] = IDHeader;
		dataRow = utilP.getString("data", "ERRORdata");
		footnoteRow = utilP.getString("footnote", "ERRORfootnote");
		footerRow = utilP.getString("footer", "ERRORfooter");
		utilP.close();
		html.append(headerRow);
		html.append(parentCategory);
		html.append(labelRow);
		for (int i = 0; i < reportIds.size(); ++i) {
			categoryName = (String) reportIds.elementAt(i);
			count = ((Integer) hits.elementAt(i)).toString();
			countURL = (String) hitsURL.elementAt(i);

			// Per row: 3 the rank, 4 the count formatted by formatNumberWithCommas, 5 the URL text
			// as given, 6 the site name with HTML special characters escaped, 7 the row class
			// starting with DataOff.
			args[columnThree] = ConfigParser.toStringOrDefault("ERROR", i + 1);
			args[columnFour] = StringUtils.formatNumberWithCommas(count, Locale.getDefault()); // hits
			args[columnFive] = countURL; // hitsURL
			args[columnSix] = escapeHtml(categoryName); // WebURL
			args[columnSeven] = "DataOn";
			if (i % 2 == 0) {
				args[columnSeven] = "DataOff";
			}
			html.append(utilProperties.format(dataRow, args));
		}
		// The footnote row is added only for a non-empty footnote; a null footnote throws
		// NullPointerException here.
		if (!footnote.equals("")) {
			args[columnOne] = footnote;
			html.append(utilProperties.format(footnoteRow, args));
		}
		html.append(footerRow);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ===============================================

	public static String buildTopBandwidthSitesTable(String parentCategory, String propName, String IDHeader,
			String label1, String label2, String inPageWebSitesHits, String footnoteHeader, Vector reportIds,
			Vector hitsURL, Vector hits, boolean isSubscription, String footnote) {
		// Same layout as buildTopWebSitesTable, but hits hold Double values passed through
		// StringUtils.formatCount before grouping.
		String methodName = "buildTopBandwidthSitesTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");
		Object[] args = new Object[] { IDHeader, label1, label2, inPageWebSitesHits, footnoteHeader, "", "", "" };
		String categoryName = "";
		double count = 0;
		String countURL = "";

		loadGlobalStrings();
		utilProperties utilP = new utilProperties(propName);
		headerRow = utilP.getStringAndFormat("header", "ERRORheader", args);
		args[columnZero] = rank;
		labelRow = utilP.getStringAndFormat("label1", "ERRORlabel", args);
		args[columnZero] = IDHeader;
		dataRow = utilP.getString("data", "ERRORdata");
		footnoteRow = utilP.getString("footnote", "ERRORfootnote");
		footerRow = utilP.getString("footer", "ERRORfooter");
		utilP.close();
		html.append(headerRow);
		html.append(parentCategory);
		html.append(labelRow);
		for (int i = 0; i < reportIds.size(); ++i) {
			categoryName = (String) reportIds.elementAt(i);
			// hits must hold Doubles here; an Integer element throws ClassCastException, and this
			// method has no catch for it.
			count = ((Double) hits.elementAt(i)).doubleValue();
			countURL = (String) hitsURL.elementAt(i);
			args[columnThree] = ConfigParser.toStringOrDefault("ERROR", i + 1);
			args[columnFour] = StringUtils.formatDoubleWithCommas(StringUtils.formatCount(count), Locale.getDefault()); // hits
			args[columnFive] = countURL; // hitsURL
			args[columnSix] = escapeHtml(categoryName); // WebURL
			args[columnSeven] = "DataOn";
			if (i % 2 == 0) {
				args[columnSeven] = "DataOff";
			}
			html.append(utilProperties.format(dataRow, args));
		}
		if (!footnote.equals("")) {
			args[columnOne] = footnote;
			html.append(utilProperties.format(footnoteRow, args));
		}
		html.append(footerRow);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ==========
	public static String buildCategoryClassificationTable(String parentCategory, String propName,
			String categoryClassificationIDHeader, String label1, String label2, String config,
			Vector categoryClassificationName, Vector categoryClassificationUsage, String footnote) {
		// Two-column table of category and classification names. Header and both label rows are
		// formatted once from the caller's texts in slots 0 to 3; each data row then sets slots 4
		// and 5 to the names and 6 to the row class. categoryClassificationUsage must be at least
		// as long as the name vector.
		String methodName = "buildCategoryClassificationTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");
		Object[] args = new Object[] { categoryClassificationIDHeader, label1, label2, config, "", "", "" };
		String categoryName = "";
		String categoryUsage = "";
		loadGlobalStrings();
		utilProperties utilP = new utilProperties(propName);
		headerRow = utilP.getStringAndFormat("header", "ERRORheader", args);
		labelRow = utilP.getStringAndFormat("label1", "ERRORlabel", args);
		labelRowTwo = utilP.getStringAndFormat("label2", "ERRORlabel", args);
		dataRow = utilP.getString("data", "ERRORdata");
		footerRow = utilP.getString("footer", "ERRORfooter");
		utilP.close();
		html.append(headerRow);
		html.append(parentCategory);
		html.append(labelRow);
		html.append(labelRowTwo);
		for (int i = 0; i < categoryClassificationName.size(); ++i) {
			categoryName = (String) categoryClassificationName.elementAt(i);
			categoryUsage = (String) categoryClassificationUsage.elementAt(i);

			args[columnFour] = categoryName; // Category
			args[columnFive] = categoryUsage; // classification Name
			args[columnSix] = "DataOn";
			if (i % 2 == 0) {
				args[columnSix] = "DataOff";
			}
			html.append(utilProperties.format(dataRow, args));
		}
		html.append(footerRow);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ==================
	public static String buildGroupsAndIdsTable(String parentCategory, String propName, String dataHeading,
			String cyfinXML, StringBuffer items, String footnote) {
		// Wraps a caller-built block of items: the dataheader and datafooter templates are
		// formatted with the same three arguments (heading, cyfinXML text, footnote) and items
		// goes between them unformatted.
		String methodName = "buildGroupsAndIDsTable";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");
		Object[] args = new Object[] { dataHeading, cyfinXML, footnote };
		loadGlobalStrings();
		utilProperties utilP = new utilProperties(propName);
		headerRow = utilP.getStringAndFormat("header", "ERRORheader", args);
		labelRow = utilP.getStringAndFormat("label1", "ERRORlabel", args);
		dataRow = utilP.getString("dataheader", "ERRORdataheader");
		dataFooter = utilP.getString("datafooter", "ERRORdatafooter");
		footnoteRow = utilP.getString("footnote", "ERRORfootnote");
		footerRow = utilP.getString("footer", "ERRORfooter");
		utilP.close();
		html.append(headerRow);
		html.append(parentCategory);
		html.append(labelRow);
		html.append(utilProperties.format(dataRow, args));
		html.append(items);
		html.append(utilProperties.format(dataFooter, args));
		// The footnote is copied into slot 1, replacing the cyfinXML value, before the footnote
		// row is formatted.
		if (!footnote.equals("")) {
			args[columnOne] = footnote;
			html.append(utilProperties.format(footnoteRow, args));
		}
		html.append(footerRow);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ==============================

	public static String buildAllUserSummary(String propName, String IDHeader, String label1, String label2,
			String label3, String label4, int secondsPerInterval, Vector reportIds, Vector hits, Vector hitsTotal,
			Vector hits2, Vector hits2Total, boolean isSubscription, String footnote, Vector<String> alternateIDs) {
		// Per-ID summary with two count pairs. Rows come from five vectors walked in step, so the
		// table stops at the shortest one. A row whose ID equals the translated totals label is
		// written with the totals template instead of as a numbered data row.
		String methodName = "buildAllUserSummary";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");
		Object[] args = new Object[] { IDHeader, label1, label2, label3, label4, "", "", "" };
		String categoryName = "";
		String count = "";
		String countTotal = "";
		String count2 = "";
		String count2Total = "";
		loadGlobalStrings(); // ReloadProperties
		utilProperties utilP = new utilProperties(propName);
		headerRow = utilP.getStringAndFormat("header", "ERRORheader", args);
		// Here idName is still the static translated label; the local variable of the same name
		// declared below shadows it for the rest of the method.
		args[columnOne] = idName;
		args[columnTwo] = downloadTime;
		args[columnThree] = ReportLabels.format(ReportLabels.webPagesLabel());
		args[columnFour] = ReportLabels.format(ReportLabels.categoryClassificationLabel());
		args[columnFive] = ReportLabels.format(ReportLabels.statusOfAllVisitsLabel());
		args[columnSix] = total;
		labelRow = utilP.getStringAndFormat("label1", "ERRORlabel", args);
		dataRow = utilP.getString("data", "ERRORdata");
		totalsRow = utilP.getString("totals", "ERROR_totals:" + propName);
		footnoteRow = utilP.getString("footnote", "ERRORfootnote");
		footerRow = utilP.getString("footer", "ERRORfooter");
		html.append(headerRow);
		html.append(labelRow);

		Enumeration IDNames;
		// Non-empty alternateIDs replace reportIds as the displayed names, and it is then
		// alternateIDs that is compared with the totals label.
		if (alternateIDs != null && !alternateIDs.isEmpty()) {
			IDNames = alternateIDs.elements();
		} else {
			IDNames = reportIds.elements();
		}
		Enumeration hitsItr = hits.elements();
		Enumeration hitsTotalItr = hitsTotal.elements();
		Enumeration hits2Itr = hits2.elements();
		Enumeration hits2TotalItr = hits2Total.elements();
		String idName = "";
		String hitNumber = "";
		String hitNumberTotal = "";
		String hit2Number = "";
		String hit2NumberTotal = "";
		int i = 0;
		while (IDNames.hasMoreElements() && hitsItr.hasMoreElements() && hitsTotalItr.hasMoreElements()
				&& hits2Itr.hasMoreElements() && hits2TotalItr.hasMoreElements()) {
			idName = (String) IDNames.nextElement();
			hitNumber = ((Integer) hitsItr.nextElement()).toString();
			hitNumberTotal = ((Integer) hitsTotalItr.nextElement()).toString();
			hit2Number = ((Integer) hits2Itr.nextElement()).toString();
			hit2NumberTotal = ((Integer) hits2TotalItr.nextElement()).toString();

			args[columnOne] = idName; // IDName
			// The duration comes from the second total: hits2Total times secondsPerInterval times
			// 1000, computed as long. Example: 90 intervals of 60 seconds pass 5,400,000 to
			// formatDuration.
			args[columnTwo] = durationFormatter.formatDuration(
					ConfigParser.parseLongOrDefault(0l, hit2NumberTotal) * (long) secondsPerInterval * 1000l);
			args[columnThree] = StringUtils.formatNumberWithCommas(hitNumber, Locale.getDefault());
			args[columnFour] = StringUtils.formatNumberWithCommas(hitNumberTotal, Locale.getDefault());

			args[columnFive] = StringUtils.formatNumberWithCommas(hit2Number, Locale.getDefault());
			args[columnSix] = StringUtils.formatNumberWithCommas(hit2NumberTotal, Locale.getDefault());
			// Rank numbers follow the position in the vectors with the totals row counted, and the
			// row class alternates starting with DataOff.
			if (!idName.equals(totals)) { // Translated!
				args[columnZero] = (ConfigParser.toStringOrDefault("ERROR", i + 1) + ".");
				args[columnSeven] = "DataOn";
				if (i % 2 == 0) {
					args[columnSeven] = "DataOff";
				}
				html.append(utilProperties.format(dataRow, args));
			} else {
				// Totals
				args[columnZero] = "NOT_USED";
				args[columnSeven] = "NOT_USED";
				html.append(utilProperties.format(totalsRow, args));
			}
			++i;
		}
		if (!footnote.equals("")) {
			args[columnOne] = footnote;
			html.append(utilProperties.format(footnoteRow, args));
		}
		utilP.close();
		html.append(footerRow);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	/**
	 * Counts must already be Strings in hits. The footnote row reuses args, with the footnote
	 * put back in slot 5 after the data rows.
	 */
	public static String buildRegularTable(String propName, String IDHeader, String label1, String label2,
			Vector reportIds, Vector hits, Vector otherValues, boolean isSubscription, String footnote) {
		String methodName = "buildRegularTable:1";
		ElapsedTimer timer = new ElapsedTimer();
		StringBuffer html = new StringBuffer("");
		// Slots 0 to 2 and 5 feed the header, second header and label templates; each row then
		// sets 3 and 4 to its name and count and 6 to its row class.
		Object[] args = new Object[] { IDHeader, label1, label2, "", "", footnote, "" };
		String categoryName = "";
		String count = "";
		utilProperties utilP = new utilProperties(propName);
		headerRow = utilP.getStringAndFormat("header1", "ERRORheader", args);
		headerRowSecond = utilP.getStringAndFormat("header2", "ERRORheader", args);
		labelRow = utilP.getStringAndFormat("label", "ERRORlabel", args);
		dataRow = utilP.getString("data", "ERRORdata");
		footnoteRow = utilP.getString("footnote", "ERRORfootnote");
		footerRow = utilP.getString("footer", "ERRORfooter");
		utilP.close();
		html.append(headerRow);
		html.append(headerRowSecond);
		html.append(labelRow);
		// hits must be at least as long as reportIds; the row class starts with DataOff.
		for (int i = 0; i < reportIds.size(); ++i) {
			categoryName = (String) reportIds.elementAt(i);
			count = (String) hits.elementAt(i);
			args[columnThree] = categoryName;
			args[columnFour] = count;
			args[columnFive] = "JUNK";
			args[columnSix] = "DataOn";
			if (i % 2 == 0) {
				args[columnSix] = "DataOff";
			}
			html.append(utilProperties.format(dataRow, args));
		}
		if (!footnote.equals("")) {
			args[columnFive] = footnote;
			html.append(utilProperties.format(footnoteRow, args));
		}
		html.append(footerRow);
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (html.toString());
	}

	// ===============================================
	public static String wrapMajorSection(StringBuffer content, String propName, Object[] args) {
		// Surrounds content with the majorHeader and majorFooter templates of propName, both
		// formatted with args. Empty content returns an empty string without reading the bundle,
		// so an empty section produces no wrapper.
		StringBuffer html = new StringBuffer("");
		String header = "";
		String footer = "";

		if (!content.toString().equals("")) {
			header = utilProperties.getPropValue(propName, "majorHeader", "ERROR_majorHeader", args);
			footer = utilProperties.getPropValue(propName, "majorFooter", "ERROR_majorFooter", args);
			StringBuffer data = new StringBuffer("");

			data.append(header);
			data.append(content.toString());
			html = new StringBuffer("");
			html.append(data.toString());
			html.append(footer);
		}
		return (html.toString());
	}

	/**
	 * Same as wrapMajorSection with the majorHeaderHelp and majorFooterHelp templates;
	 * createHtmlDocument uses it for the page body.
	 */
	public static String wrapMajorSectionHelp(StringBuffer content, String propName, Object[] args) {
		StringBuffer html = new StringBuffer("");
		String header = "";
		String footer = "";

		if (!content.toString().equals("")) {
			new StringBuffer("");
			header = utilProperties.getPropValue(propName, "majorHeaderHelp", "ERROR_majorHeaderHelp", args);
			footer = utilProperties.getPropValue(propName, "majorFooterHelp", "ERROR_majorFooterHelp", args);
			StringBuffer data = new StringBuffer("");

			data.append(header);
			data.append(content.toString());
			html = new StringBuffer("");
			html.append(data.toString());
			html.append(footer);
		}
		return (html.toString());
	}

	// ============================================
	public static boolean isWebPolicyDisabled() {
		return (webPolicyDisabled);
	}

	/**
	 * false lets the next loadReportProperties call read its templates again; true keeps the
	 * current ones.
	 */
	public static void setWebPolicyDisabled(boolean flag) {
		webPolicyDisabled = flag;
	}

	/**
	 * Returns 25 empty-string slots with column labels in 0 to 2 chosen by reportMode.
	 * allowInsight decides between the visits or hits label and kilobytesRead, and some modes also
	 * blank slot 1. Example: mode 2 without insight gives categoryName, downloadTime,
	 * kilobytesRead. A mode outside 0 to 7 returns only empty strings.
	 */
	public static Object[] buildArguments(boolean isHourlyReport, int reportMode, String label1, boolean allowInsight,
			boolean useHtmlTable) {
		String methodName = "loadArguments";
		ElapsedTimer timer = new ElapsedTimer();
		Object[] args = new Object[25];

		// Slots not chosen below therefore hold empty strings rather than null.
		for (int i = 0; i < args.length; ++i) {
			args[i] = "";
		}
		if (reportMode == modeNone) {
			args[columnZero] = classificationName;
			args[columnOne] = downloadTime;
			args[columnTwo] = visits;
			if (!allowInsight) {
				args[columnOne] = "&nbsp;";
				args[columnTwo] = kilobytesRead;
			}
		} else if (reportMode == modeSingle) {
			args[columnZero] = categoryName;
			args[columnOne] = downloadTime;
			args[columnTwo] = totalVisits;
		} else if (reportMode == modeMulti) {
			args[columnZero] = categoryName;
			args[columnOne] = downloadTime;
			args[columnTwo] = hits;
			if (!allowInsight) {
				args[columnTwo] = kilobytesRead;
			}
		} else if (reportMode == 3) {
			args[columnZero] = "&nbsp;";
			args[columnOne] = downloadTime;
			args[columnTwo] = visits;
		} else if (reportMode == 4) {
			args[columnZero] = hour;
			args[columnOne] = downloadTime;
			args[columnTwo] = visits;
		} else if (reportMode == 5) {
			args[columnZero] = hour;
			args[columnOne] = downloadTime;
			args[columnTwo] = visits;
			if (!allowInsight) {
				args[columnOne] = "&nbsp;";
				args[columnTwo] = kilobytesRead;
			}
		} else if (reportMode == 6) {
			// Mode 6 is the one case where useHtmlTable matters: with insight and no HTML table
			// slot 2 shows hits and slot 1 is blanked; without insight it shows kilobytesRead with
			// slot 1 blanked.
			args[columnZero] = idName;
			args[columnOne] = downloadTime;
			args[columnTwo] = visits;
			if (allowInsight) {
				if (!useHtmlTable) {
					args[columnOne] = "&nbsp;";
					args[columnTwo] = hits;
				}
			} else {
				args[columnOne] = "&nbsp;";
				args[columnTwo] = kilobytesRead;
			}
		} else if (reportMode == 7) {
			args[columnZero] = categoryName;
			args[columnOne] = downloadTime;
			args[columnTwo] = visits;
			if (!allowInsight) {
				args[columnOne] = "&nbsp;";
				args[columnTwo] = kilobytesRead;
			}
		}
		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logSource, methodName, "timer(" + timer.describe() + ")");
		}
		return (args);
	}

	/**
	 * True when the name starts with the translated all-other-IDs label, the all-other-categories
	 * label or otherCategoryName. The first two tests call startsWith with the static labels, so
	 * loadGlobalStrings must have run; a null label or name throws NullPointerException.
	 */
	public static boolean isOtherRow(String categoryName) {
		boolean results = false;

		if (categoryName.startsWith(allOtherIds)) {
			results = true;
		} else if (categoryName.startsWith(allOtherCategories)) {
			results = true;
		} else if (isOtherCategory(categoryName)) {
			results = true;
		}
		return (results);
	}

	// ===============================================

	public static boolean isOtherCategory(String categoryName) {
		// Prefix test against otherCategoryName; any exception, such as one from a null name, is
		// logged and reported as false.
		String methodName = "isOtherCategory";
		boolean results = false;
		try {
			if (categoryName.startsWith(otherCategoryName)) {
				results = true;
			}
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logSource, methodName, "ERROR:" + e.toString());
			}
		}
		return (results);
	}

	// ===============================================
	// ===============================================
	public static String buildGraph(int percentage, String sInPage) {
		// Builds a two-cell meter table: the left cell's width is the percentage and the right
		// cell's the remainder, and the text cell shows the percentage with @ and sInPage appended
		// when sInPage is not empty. The result ends with a double quote, a semicolon and a
		// newline but begins with no quote.
		String methodName = "buildGraph";
		StringBuffer buf = new StringBuffer("");

		buf.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 WIDTH=80%>");
		buf.append("<TR>");
		buf.append("<TD WIDTH=60%>");
		buf.append("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0 WIDTH=100%>");
		buf.append("<TR>");
		buf.append("<TD CLASS=ProgressMeterLeft WIDTH=");
		buf.append(ConfigParser.toStringOrDefault("100", percentage));
		buf.append("%");
		buf.append(">");
		buf.append("&nbsp;");
		buf.append("</TD>");
		// Add Right Side
		if (percentage != 100) {
			// At exactly 100 the right cell is left out, since its width would be zero.
			buf.append("<TD CLASS=ProgressMeterRight WIDTH=");
			buf.append(ConfigParser.toStringOrDefault("100", 100 - percentage));
			buf.append("%");
			buf.append(">");
			buf.append("&nbsp;");
			buf.append("</TD>");
		}
		buf.append("</TR>");
		buf.append("</TABLE>");
		buf.append("</TD>");
		buf.append("<TD CLASS=body1 WIDTH=40%>"); // Size of Text
		buf.append("&nbsp;");
		buf.append(ConfigParser.toStringOrDefault("100", percentage));
		buf.append("%");
		if (!sInPage.equals("")) {
			buf.append("&nbsp;");
			buf.append("@");
			buf.append("&nbsp;");
			buf.append(sInPage);
		}
		buf.append("</TD>");
		buf.append("</TR>");
		buf.append("</TABLE>");
		buf.append("\";");
		buf.append("\n");
		return (buf.toString());
	}

	/**
	 * Builds a div meter as a single-quoted literal followed by a semicolon and newline, with {0}
	 * to {3} filled by utilProperties.format.
	 */
	public static String buildPercentageMeter(int percentage, String sInPage) {
		String methodName = "buildPercentageMeter";

		// The left width is the percentage divided by 1.142857 and rounded, and the right width is
		// 90 minus that. Example: 80 gives 70 and 20; 100 gives 87.5 rounded to 88, and 2.
		float multiplier = 1.142857F;
		int percentageMark = Math.round(percentage / multiplier);
		Object[] args = new Object[4];
		StringBuffer buf = new StringBuffer();
		buf.append("'");
		buf.append("<div id=\"progressmeter\" style=\"width:80%;\">");
		buf.append("<div class=\"floatcontainer\">");
		buf.append("<div class=\"left\" style=\"width:{0}%;\">&nbsp;</div>");
		buf.append("<div class=\"right\" style=\"width:{1}%;\">&nbsp;</div>");
		buf.append("<div class=\"label\">{2}%{3}</div>");
		buf.append("</div>");
		buf.append("</div>");
		buf.append("'");
		buf.append(";");
		buf.append("\n");
		args[0] = ConfigParser.toStringOrDefault("100", percentageMark);// Left
		args[1] = ConfigParser.toStringOrDefault("100", 90 - percentageMark);// Right
		args[2] = percentage;// Percentage
		args[3] = "";
		// A non-empty sInPage adds a spaced @ and the page text after the percent sign; otherwise
		// slot 3 stays empty.
		if (!sInPage.equals("")) {
			StringBuffer extension = new StringBuffer("");
			extension.append("&nbsp;");
			extension.append("@");
			extension.append("&nbsp;");
			extension.append(sInPage);
			args[3] = extension;
		}
		return (utilProperties.format(buf.toString(), args));
	}

	// ===============================================

	// ===============================================
	// ===============================================
	public static String buildUngroupedIds(String parentCategory, Set realIds) {
		// Builds plain text, not HTML: a # line with the parent category, a # line with the ID
		// count, a blank line, then one ID per line in the set's iteration order.
		String methodName = "getUngroupedIds";
		StringBuffer html = new StringBuffer();
		Iterator itr = realIds.iterator();

		html.append("#");
		html.append(parentCategory);
		html.append("\n");
		html.append("#");
		html.append("Total New Ungrouped IDs:");
		html.append(ConfigParser.toStringOrDefault("ERROR", realIds.size()));
		html.append("\n");
		html.append("\n");
		while (itr.hasNext()) {
			html.append(itr.next().toString());
			html.append("\n");
		}

		return (html.toString());
	}

	// ===============================================
	// ===============================================
	public static int getGraphPercentage(int percentage, int totalHitsPercentage) {
		// Integer ratio as a whole percentage, truncated. Non-positive inputs give 0, and results
		// over 100 become 99 while exactly 100 stays 100. Example: 30 of 120 gives 25; 150 of 100
		// gives 150 and then 99.
		String methodName = "getGraphPercentage";
		int results = 0;

		if ((percentage > 0) && (totalHitsPercentage > 0)) {
			results = (int) (((float) percentage / totalHitsPercentage) * 100);
			if (results > 100) {
				results = 99;
			}
		}
		return (results);
	}

	// ===============================================
	public static int getGraphPercentage(double percentage, double totalHitsPercentage) {
		// Double form with the same 0 and 99 rules; the percentage goes through
		// ConfigParser.roundToInt instead of a truncating cast.
		String methodName = "getGraphPercentage";
		int results = 0;

		if ((percentage > 0.0d) & (totalHitsPercentage > 0.0d)) {
			results = ConfigParser.roundToInt((percentage / totalHitsPercentage) * 100.0d);
			if (results > 100) {
				results = 99;
			}
		}
		return (results);
	}

	// ===============================================

	public static String getGraphPercentageVisual(int percentage, int totalHitsPercentage) {
		// Text form of the percentage. A ratio strictly between 0 and 1 percent prints &lt;1% so a
		// small share does not show as 0%; otherwise the getGraphPercentage value is printed, so 1
		// of 200 gives &lt;1% and 1 of 4 gives 25%. A zero total gives an infinite or NaN ratio,
		// which fails the test and prints 0%.
		String methodName = "getGraphPercentageVisual";
		double real = ((double) percentage / totalHitsPercentage) * 100;
		int visual = getGraphPercentage(percentage, totalHitsPercentage);
		StringBuffer results = new StringBuffer();
		if ((real > 0) && (real < 1)) {
			results.append("&lt;");
			results.append("1");
		} else {
			results.append(ConfigParser.toStringOrDefault("", visual));
		}
		results.append("%");
		return (results.toString());
	}

	// ===============================================

	public static String getGraphPercentageVisual(double percentage, double totalHitsPercentage) {
		// Double counterpart with the same &lt;1% rule; the printed number comes from the double
		// getGraphPercentage, so it carries that method's rounding.
		String methodName = "getGraphPercentageVisual";
		double real = (percentage / totalHitsPercentage) * 100.0d;
		int visual = getGraphPercentage(percentage, totalHitsPercentage);
		StringBuffer results = new StringBuffer();
		if ((real > 0.0d) & (real < 1.0d)) {
			results.append("&lt;");
			results.append("1");
		} else {
			results.append(ConfigParser.toStringOrDefault("", visual));
		}
		results.append("%");
		return (results.toString());
	}

	// ===============================================

	private static String escapeHtml(String text) {
		// Replaces the five HTML special characters with entities and keeps everything else, so
		// a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;; null comes back as null.
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Returns only the value, formatted by formatIntWithCommas for the default locale; the
	 * percentage argument does not affect the result.
	 */
	public static String getGraphNumberVisual(int percentage, int value) {
		String methodName = "getGraphNumberVisual";
		String results = "&nbsp;";
		int lineSpacesCount = 1;
		results = StringUtils.formatIntWithCommas(value, Locale.getDefault());
		return (results);
	}
}
