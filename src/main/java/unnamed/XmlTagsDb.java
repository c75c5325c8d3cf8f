/*
 * Builds the XML fragments of a report document from templates in the "xml" property group. init
 * reads twelve tag names, each with a built-in default, and formats every header and footer
 * template with its tag in slot {0}. The format methods later fill slots {1} onward with
 * XML-escaped field values, and the get methods return the prebuilt tags and footers. init must
 * run before any other method, because every field stays null until then. Each int, long or double
 * overload turns its numbers into text and delegates to the String overload of the same name.
 */
package unnamed;

import java.math.BigDecimal;

import wc.utils.logging.logging;
import wc.utils.utilProperties;

public class XmlTagsDb
	extends
		ConfigJsonHelper
{
	private static final String LOG_NAME = "xmlTagsDb";

	/**
	 * Tag names read by init; all are null until init runs, and webTag also serves as the marker
	 * that init has already run.
	 */
	private static String		webTag					= null;
	private static String		highTag					= null;
	private static String		lowTag					= null;
	private static String		timeframeTag			= null;
	private static String		employeeTag				= null;
	private static String		catHighTag				= null;
	private static String		catLowTag				= null;
	private static String		logsTag					= null;
	private static String		pathTag					= null;
	private static String		logTag					= null;
	private static String		recordedTimesTag		= null;
	private static String		importedTimesTag		= null;

	private static String		webHeader				= null;
	private static String		webFooter				= null;
	private static String		highLevelHeader			= null;
	private static String		highLevelFooter			= null;
	private static String		lowLevelHeader			= null;
	private static String		lowLevelFooter			= null;
	private static String		timeframeHeader			= null;
	private static String		timeframeFooter			= null;
	private static String		eidHeader				= null;
	private static String		eidFooter				= null;
	/**
	 * The category and times headers end without a closing bracket; their footers, "/>\n" by
	 * default, finish the element, so each such header must be followed by its footer.
	 */
	private static String		catHighHeader			= null;
	private static String		catHighFooter			= null;
	private static String		catLowHeader			= null;
	private static String		catLowFooter			= null;
	private static String		logsHeader				= null;
	private static String		logsFooter				= null;
	private static String		pathHeader				= null;
	private static String		pathFooter				= null;
	private static String		logHeader				= null;
	private static String		logFooter				= null;
	private static String		recordedTimesHeader		= null;
	private static String		recordedTimesFooter		= null;
	private static String		importedTimesHeader		= null;
	private static String		importedTimesFooter		= null;

	public static void init()
	{
		String method = "init";

		// Later calls return here once webTag has been set, so the properties are read only once.
		if (webTag != null)
			return;

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(LOG_NAME, method, "initialize xml tags");

		int loop = 0;
		Object[] args = new Object[122];
		webTag = utilProperties.getPropValue(XML_TAG, "tag.web", "web");
		highTag = utilProperties.getPropValue(XML_TAG, "tag.high", "high");
		lowTag = utilProperties.getPropValue(XML_TAG, "tag.low", "low");
		timeframeTag = utilProperties.getPropValue(XML_TAG, "tag.timeframe", "tf");
		employeeTag = utilProperties.getPropValue(XML_TAG, "tag.employee", "e");
		catHighTag = utilProperties.getPropValue(XML_TAG, "tag.cat.high", "ch");
		catLowTag = utilProperties.getPropValue(XML_TAG, "tag.cat.low", "cl");
		logsTag = utilProperties.getPropValue(XML_TAG, "tag.logs", "logs");
		pathTag = utilProperties.getPropValue(XML_TAG, "tag.path", "path");
		logTag = utilProperties.getPropValue(XML_TAG, "tag.log", "lf");
		recordedTimesTag = utilProperties.getPropValue(XML_TAG, "tag.log.recordedtimes", "recordedtimes");
		importedTimesTag = utilProperties.getPropValue(XML_TAG, "tag.log.importedtimes", "importedtimes");

		// The web templates get all twelve tag names in slots {0} to {11} in this order, so a
		// configured web template may reference any tag; the defaults use only {0}, which is web.
		loop = 0;
		args[loop++] = getWebTag();
		args[loop++] = getHighTag();
		args[loop++] = getLowTag();
		args[loop++] = getTimeframeTag();
		args[loop++] = getEmployeeTag();
		args[loop++] = getCatHighTag();
		args[loop++] = getCatLowTag();
		args[loop++] = getLogsTag();
		args[loop++] = getPathTag();
		args[loop++] = getLogTag();
		args[loop++] = getRecordedTimesTag();
		args[loop++] = getImportedTimesTag();
		// With the default tag and templates this gives <web> and </web>, each followed by a
		// newline.
		webHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.web.header", "<{0}>\n"), args);
		webFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.web.footer", "</{0}>\n"), args);
		// From here each template gets a one-slot array that holds only its own tag in {0}; the
		// same array is refilled before each header and footer pair.
		args = new Object[1];
		args[0] = getHighTag();
		// The high-level and low-level pairs have no attribute slots by default, so with tags
		// "high" and "low" they are plain opening and closing lines.
		highLevelHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.highlevel.header", "<{0}>\n"), args);
		highLevelFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.highlevel.footer", "</{0}>\n"), args);
		args[0] = getLowTag();
		lowLevelHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.lowlevel.header", "<{0}>\n"), args);
		lowLevelFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.lowlevel.footer", "</{0}>\n"), args);
		args[0] = getTimeframeTag();
		// {0} receives the tag name here, "tf" by default; the date fields {1} to {5} are supplied
		// only later, by formatTimeframe.
		timeframeHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.timeframe.header", "<{0} yy=\"{1}\" mm=\"{2}\" dd=\"{3}\" hh=\"{4}\" s=\"{5}\">\n"), args);
		timeframeFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.timeframe.footer", "</{0}>\n"), args);
		args[0] = getEmployeeTag();
		eidHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.eid.header", "<{0} ip=\"{1}\" l=\"{2}\">\n"), args);
		eidFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.eid.footer", "</{0}>\n"), args);
		args[0] = getCatHighTag();
		catHighHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.category.high.header", "<{0} i=\"{1}\" h=\"{2}\" v=\"{3}\" b=\"{4}\" d=\"{5}\""), args);
		// Footers of self-closing elements are taken as they are, without formatting.
		catHighFooter = utilProperties.getPropValue(XML_TAG, "tag.category.high.footer", "/>\n");
		args[0] = getCatLowTag();
		// The u attribute joins two slots, so urlBase "a/" and urlSuffix "b" produce u="a/b".
		catLowHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.category.low.header", "<{0} i=\"{1}\" si=\"{2}\" dt=\"{3}\" u=\"{4}{5}\" b=\"{6}\" rc=\"{7}\""), args);
		catLowFooter = utilProperties.getPropValue(XML_TAG, "tag.category.low.footer", "/>\n");
		args[0] = getLogsTag();
		logsHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.logs.header", "<{0}>\n"), args);
		logsFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.logs.footer", "</{0}>\n"), args);
		args[0] = getPathTag();
		pathHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.path.header", "<{0} dir=\"{1}\" prefix=\"{2}\">\n"), args);
		pathFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.path.footer", "</{0}>\n"), args);
		args[0] = getLogTag();
		// The log header keeps eight attribute slots, {1} to {8}, for formatLog; its footer closes
		// the element with the same tag.
		logHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.log.header", "<{0} name=\"{1}\" id=\"{2}\" bytes=\"{3}\" uncompressedbytes=\"{4}\" datarecords=\"{5}\" status=\"{6}\" list=\"{7}\" liststring=\"{8}\">\n"), args);
		logFooter = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.log.footer", "</{0}>\n"), args);
		args[0] = getRecordedTimesTag();
		// The recorded-times header leaves four slots for formatRecordedTimes and, like the
		// category headers, has no closing bracket.
		recordedTimesHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.log.recordedtimes.header", "<{0} first=\"{1}\" firststring=\"{2}\" last=\"{3}\" laststring=\"{4}\""), args);
		recordedTimesFooter = utilProperties.getPropValue(XML_TAG, "tag.log.recordedtimes.footer", "/>\n");
		args[0] = getImportedTimesTag();
		// The imported-times header has six slots, {1} to {6}, which formatImportedTimes fills.
		importedTimesHeader = utilProperties.format(utilProperties.getPropValue(XML_TAG, "tag.log.importedtimes.header", "<{0} first=\"{1}\" firststring=\"{2}\" last=\"{3}\" laststring=\"{4}\" dateImported=\"{5}\" dateImportedString=\"{6}\""), args);
		importedTimesFooter = utilProperties.getPropValue(XML_TAG, "tag.log.importedtimes.footer", "/>\n");
	} // init

	public static String getWebTag()
	{
		return (webTag);
	} // getWebTag

	public static String getHighTag()
	{
		return (highTag);
	} // getHighTag

	public static String getLowTag()
	{
		return (lowTag);
	} // getLowTag

	public static String getTimeframeTag()
	{
		return (timeframeTag);
	} // getTimeframeTag

	public static String getEmployeeTag()
	{
		return (employeeTag);
	} // getEmployeeTag

	public static String getCatHighTag()
	{
		return (catHighTag);
	} // getCatHighTag

	public static String getCatLowTag()
	{
		return (catLowTag);
	} // getCatLowTag

	/**
	 * These header and footer getters return the text built by init unchanged, and null before
	 * init.
	 */
	public static String getWebHeader()
	{
		return (webHeader);
	} // getWebHeader

	public static String getWebFooter()
	{
		return (webFooter);
	} // getWebFooter

	public static String getHighLevelHeader()
	{
		return (highLevelHeader);
	} // getHighLevelHeader

	public static String getHighLevelFooter()
	{
		return (highLevelFooter);
	} // getHighLevelFooter

	public static String getLowLevelHeader()
	{
		return (lowLevelHeader);
	} // getLowLevelHeader

	public static String getLowLevelFooter()
	{
		return (lowLevelFooter);
	} // getLowLevelFooter

	public static String formatTimeframe(int year, int month, int day, int hour,
	                                     String shift)
	{
		// Year is converted on its own; month, day and hour go through StringUtils.padAligned with
		// "0" and width 2 before the String overload escapes them.
		return (formatTimeframe(IntParser.formatNumber("YYYY", year),
				StringUtils.padAligned(IntParser.formatNumber("MM",
						month), "0", 2, "__RIGHT"),
				StringUtils.padAligned(IntParser.formatNumber("MM", day),
						"0", 2, "__RIGHT"), StringUtils.padAligned(
						IntParser.formatNumber("MM", hour), "0", 2,
						"__RIGHT"), shift));
	} // formatTimeframe

	public static String formatTimeframe(String year, String month, String day,
	                                     String hour, String shift)
	{
		Object[] args = new Object[6];
		int loop = 0;

		// Slot 0 is empty because init has already put the tag name into the header; the five
		// values fill {1} to {5}. Every value goes through encodeXml, so a null argument throws
		// NullPointerException.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(year);
		args[loop++] = XmlTagsDb.encodeXml(month);
		args[loop++] = XmlTagsDb.encodeXml(day);
		args[loop++] = XmlTagsDb.encodeXml(hour);
		args[loop++] = XmlTagsDb.encodeXml(shift);
		return (utilProperties.format(timeframeHeader, args));
	} // formatTimeframe

	public static String getTimeframeFooter()
	{
		return (timeframeFooter);
	} // getTimeframeFooter

	public static String formatEid(String eid, String level)
	{
		Object[] args = new Object[3];
		int loop = 0;

		// Slot 0 is empty; eid and level fill {1} and {2}, which are the ip and l attributes in
		// the default template.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(eid);
		args[loop++] = XmlTagsDb.encodeXml(level);
		return (utilProperties.format(eidHeader, args));
	} // formatEid

	public static String getEidFooter()
	{
		return (eidFooter);
	} // getEidFooter

	public static String formatCategoryHigh(int eventId, int highCount, int lowCount,
	                                        double avgWeightPerEvent, int buckets)
	{
		// The average is rounded half-up to three decimals, so 0.0625 is written as "0.063" and
		// 2.0 as "2.000"; the other numbers go through IntParser.formatNumber.
		BigDecimal bd = new BigDecimal(avgWeightPerEvent).setScale(3,
				BigDecimal.ROUND_HALF_UP);
		return (formatCategoryHigh(IntParser.formatNumber("0", eventId),
				IntParser.formatNumber("0", highCount), IntParser.formatNumber(
						"0", lowCount), bd.toString(), IntParser.formatNumber("0",
						buckets)));
	} // formatCategoryHigh

	public static String formatCategoryHigh(String eventId, String highCount,
	                                        String lowCount, String avgWeightPerEvent,
	                                        String buckets)
	{
		Object[] args = new Object[6];
		int loop = 0;

		// Slot 0 stays empty and the five values become {1} to {5}; a comma in any of them is
		// written as &#44; by encodeXml.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(eventId);
		args[loop++] = XmlTagsDb.encodeXml(highCount);
		args[loop++] = XmlTagsDb.encodeXml(lowCount);
		args[loop++] = XmlTagsDb.encodeXml(avgWeightPerEvent);
		args[loop++] = XmlTagsDb.encodeXml(buckets);
		return (utilProperties.format(catHighHeader, args));
	} // formatCategoryHigh

	public static String getCatHighFooter()
	{
		return (catHighFooter);
	} // getCatHighFooter

	public static String formatCategoryLow(String high, String low, String timeframe,
	                                       String urlBase, String urlSuffix,
	                                       String avgWeightPerBucket,
	                                       String totalRecordsCount)
	{
		Object[] args = new Object[8];
		int loop = 0;

		// Eight slots: {0} empty, then the seven values in the order of the default i, si, dt, u
		// (two slots), b and rc attributes.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(high);
		args[loop++] = XmlTagsDb.encodeXml(low);
		args[loop++] = XmlTagsDb.encodeXml(timeframe);
		args[loop++] = XmlTagsDb.encodeXml(urlBase);
		args[loop++] = XmlTagsDb.encodeXml(urlSuffix);
		args[loop++] = XmlTagsDb.encodeXml(avgWeightPerBucket);
		args[loop++] = XmlTagsDb.encodeXml(totalRecordsCount);
		return (utilProperties.format(catLowHeader, args));
	} // formatCategoryLow

	public static String formatCategoryLow(int eventId, int subEventId,
	                                       long timeframe, String urlBase,
	                                       String urlSuffix, double avgWeightPerBucket,
	                                       String totalRecordsCount)
	{
		// number stays empty when subEventId is -99, so the si attribute is written as si=""
		// instead of a number.
		String number = "";

		// -99 means no sub event
		if (subEventId != -99)
			number = IntParser.formatNumber("0", subEventId);
		// timeframe is a long and avgWeightPerBucket a double, and both are turned into text by
		// IntParser.formatNumber before they are escaped.
		return (formatCategoryLow(IntParser.formatNumber("0", eventId), number,
				IntParser.formatNumber("0", timeframe), urlBase, urlSuffix,
				IntParser.formatNumber("0.0", avgWeightPerBucket),
				totalRecordsCount));
	} // formatCategoryLow

	public static String getCatLowFooter()
	{
		return (catLowFooter);
	} // getCatLowFooter

	public static String getLogsTag()
	{
		return (logsTag);
	} // getLogsTag

	public static String getPathTag()
	{
		return (pathTag);
	} // getPathTag

	public static String getLogTag()
	{
		return (logTag);
	} // getLogTag

	public static String getRecordedTimesTag()
	{
		return (recordedTimesTag);
	} // getRecordedTimesTag

	public static String getImportedTimesTag()
	{
		return (importedTimesTag);
	} // getImportedTimesTag

	public static String getLogsHeader()
	{
		return (logsHeader);
	} // getLogsHeader

	public static String getLogsFooter()
	{
		return (logsFooter);
	} // getLogsFooter

	public static String formatPath(String path, String pathPrefix)
	{
		Object[] args = new Object[3];
		int loop = 0;

		// Slot 0 is empty; path and pathPrefix fill {1} and {2}, the dir and prefix attributes in
		// the default template.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(path);
		args[loop++] = XmlTagsDb.encodeXml(pathPrefix);
		return (utilProperties.format(pathHeader, args));
	} // formatPath

	public static String getPathFooter()
	{
		return (pathFooter);
	} // getPathFooter

	public static String formatLog(String name, long id, long bytes,
	                               long uncompressedBytes,
	                               long datarecords, int status, long list,
	                               String listString)
	{
		// Each number, including the int status, is turned into text by IntParser.formatNumber;
		// name and listString pass through unchanged.
		return (formatLog(name,
				IntParser.formatNumber("-1", id), IntParser.formatNumber("-1",
						bytes), IntParser.formatNumber("-1", uncompressedBytes),
				IntParser.formatNumber("-1", datarecords), IntParser.formatNumber("-1",
						status), IntParser.formatNumber("-1", list), listString));
	} // formatLog

	public static String formatLog(String name, String id, String bytes,
	                               String uncompressedBytes,
	                               String datarecords, String status, String list,
	                               String listString)
	{
		Object[] args = new Object[9];
		int loop = 0;

		// Nine slots: {0} empty, then the eight values in the default attribute order name, id,
		// bytes, uncompressedbytes, datarecords, status, list and liststring.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(name);
		args[loop++] = XmlTagsDb.encodeXml(id);
		args[loop++] = XmlTagsDb.encodeXml(bytes);
		args[loop++] = XmlTagsDb.encodeXml(uncompressedBytes);
		args[loop++] = XmlTagsDb.encodeXml(datarecords);
		args[loop++] = XmlTagsDb.encodeXml(status);
		args[loop++] = XmlTagsDb.encodeXml(list);
		args[loop++] = XmlTagsDb.encodeXml(listString);
		return (utilProperties.format(logHeader, args));
	} // formatLog

	public static String getLogFooter()
	{
		return (logFooter);
	} // getLogFooter

	public static String formatRecordedTimes(long first, String firstString,
	                                         long last, String lastString)
	{
		// first and last are converted to text; the two display strings pass through as they are
		// given.
		return (formatRecordedTimes(IntParser.formatNumber("0", first), firstString,
				IntParser.formatNumber("0", last), lastString));
	} // formatRecordedTimes

	public static String formatRecordedTimes(String first, String firstString,
	                                         String last, String lastString)
	{
		Object[] args = new Object[5];
		int loop = 0;

		// Slot 0 is empty; the four values fill {1} to {4}, which match the default first,
		// firststring, last and laststring attributes.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(first);
		args[loop++] = XmlTagsDb.encodeXml(firstString);
		args[loop++] = XmlTagsDb.encodeXml(last);
		args[loop++] = XmlTagsDb.encodeXml(lastString);
		return (utilProperties.format(recordedTimesHeader, args));
	} // formatRecordedTimes

	public static String getRecordedTimesFooter()
	{
		return (recordedTimesFooter);
	} // getRecordedTimesFooter

	public static String formatImportedTimes(long first, String firstString,
	                                         long last, String lastString,
	                                         long imported, String importedString)
	{
		// The three longs are converted to text, and the three display strings pass through to the
		// String overload.
		return (formatImportedTimes(IntParser.formatNumber("0", first), firstString,
				IntParser.formatNumber("0", last), lastString,
				IntParser.formatNumber("0", imported), importedString));
	} // formatImportedTimes

	public static String formatImportedTimes(String first, String firstString,
	                                         String last, String lastString,
	                                         String imported, String importedString)
	{
		Object[] args = new Object[7];
		int loop = 0;

		// Seven slots: {0} empty, then first, firstString, last, lastString, imported and
		// importedString for {1} to {6}.
		args[loop++] = "";
		args[loop++] = XmlTagsDb.encodeXml(first);
		args[loop++] = XmlTagsDb.encodeXml(firstString);
		args[loop++] = XmlTagsDb.encodeXml(last);
		args[loop++] = XmlTagsDb.encodeXml(lastString);
		args[loop++] = XmlTagsDb.encodeXml(imported);
		args[loop++] = XmlTagsDb.encodeXml(importedString);
		return (utilProperties.format(importedTimesHeader, args));
	} // formatImportedTimes

	public static String getImportedTimesFooter()
	{
		return (importedTimesFooter);
	} // getImportedTimesFooter

} // XmlTagsDb
