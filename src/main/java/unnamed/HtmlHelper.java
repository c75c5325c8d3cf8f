package unnamed;

import com.google.common.base.Charsets;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import wc.reporter.reports.components.ReportLabel;
import wc.utils.logging.logging;
import wc.utils.utilProperties;

/**
 * Helper class that facilitates the actual formatting of the report key, summary,
 * and datatable components
 *
 */
public class HtmlHelper
{
	/**	The unified log tag. */
	private static final String logTag = "HtmlHelper";

	/**	A map to normalize the global report strings. */
	private final Map<String, String> globalStrings = new HashMap<>();

	/** The HTML entity for a down-pointing triangle. */
	public final static String sortArrow = "&#x25bc;";

	/**	The formatted summary title. */
	private String summaryTitle;

	/**	The formatted summary header. */
	private String summaryHeader;

	/**	The formatted start of a row of summary data rows. */
	private String summaryDataRowStart;

	/** The format to apply to summary data. */
	private String summaryData;

	/**	The formatted end of a row of summary data rows. */
	private String summaryDataRowEnd;

	/**	The formatted summary footer. */
	private String summaryFooter;

	/**	The formatted key/value section title. */
	private String keyValueTitle;

	/**	The formatted key/value section header. */
	private String keyValueHeader;

	/**	The key/value section data row. */
	private String keyValueData;

	/**	The formatted key/value footer. */
	private String keyValueFooter;

	/** The formatter registry. */
	private ReportRenderer formatter;

	/** The locale. */
	private Locale locale;

	/**
	 * Initialize the helper: load the strings and set up the formatter.
	 *
	 * @param options the report options
	 * @param directory the user directory
	 * @param locale the locale
	 * @param license the license
	 */
	public void init(ReportOptions options, GaiDirectInterfaceWrapper directory, Locale locale, License2 license)
	{
		// The locale must be stored before loadStrings runs, because the bundle lookup reads it.
		// Until init has run, the template fields are null and the formatter is unset.
		this.locale = locale;
		loadStrings();

		// The registry type depends only on the hide-empty option.
		formatter = options.isHideEmpty() ? new CsvFormatterRegistry() : new FormatterRegistry();
		formatter.render(options, directory, locale, license);
	}

	/** Load the strings bundle. */
	private void loadStrings()
	{
		final String methodName = "setup";
		final String bundleName = "propsGlobalStrings";
		final ElapsedTimer timer = new ElapsedTimer();
		if (logging.getInstance().pminReady()) { logging.getInstance().pmin(logTag, methodName, "Loading \"Global Strings\""); }

		// Clearing first means a repeated init replaces the strings instead of merging keys left
		// over from an earlier locale.
		globalStrings.clear();
		final ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
		final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
		final String bundlePath = String.format ("wc.utils.props.%s", bundleName);

		try
		{
			// With the properties format, newBundle looks only for the file of this exact locale,
			// with no fallback to parent locales. It returns null when that file is absent.
			final ResourceBundle bundle = control.newBundle(bundlePath, locale, "java.properties", systemClassLoader, true);
			if (null != bundle)
			{
				bundle.keySet().stream().forEach(k -> globalStrings.put(k, bundle.getString(k)));
			}
			else
			{
				// This fallback reads the base file, without a locale suffix, from the system
				// class loader.
				final String resourcePath = String.format("wc/utils/props/%s.properties", bundleName);
				try (InputStream is = ClassLoader.getSystemResourceAsStream(resourcePath))
				{
					if (null != is)
					{
						final Properties props = new Properties();
						// Reading through a UTF-8 reader keeps non-ASCII text intact;
						// Properties.load on a raw stream would decode it as ISO-8859-1.
						props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
						props.entrySet().stream().forEach(e -> globalStrings.put(e.getKey().toString(), e.getValue().toString()));
					}
				}
				catch (IOException e)
				{
					// A failed read is logged and leaves the map empty, so getGlobalReport then
					// returns its ERROR_ default.
					if (AppLogger.getInstance().isErrorEnabled()) { AppLogger.getInstance().error(logTag, "getLocaleLabel", String.format("ERROR: Unable to load prop file %s. %s", bundlePath, e)); }
				}
			}
		}
		catch (final MissingResourceException | IllegalAccessException | InstantiationException | IOException e)
		{
			// Bundle failures are logged, not thrown, so the summary and key/value templates below
			// still load.
			if (AppLogger.getInstance().isErrorEnabled()) { AppLogger.getInstance().error(logTag, "getBundleLocaleLabel", String.format("ERROR: Unable to load prop file %s. %s", bundlePath, e)); }
		}

		// Load the summary formats from the rbSummary.properties resource bundle.
		final utilProperties summary = new utilProperties("rbSummary");
		// Each default names its bundle and key, so a missing entry shows up as visible text in
		// the report instead of a null.
		this.summaryTitle = summary.getString("title", "ERROR_rbSummary_title");
		this.summaryHeader = summary.getString("header", "ERROR_rbSummary_header");
		this.summaryDataRowStart = summary.getString("data.row.start", "ERROR_rbSummary_datarowstart");
		this.summaryData = summary.getString("data", "ERROR_rbSummary_data");
		this.summaryDataRowEnd = summary.getString("data.row.end", "ERROR_rbSummary_datarowend");
		this.summaryFooter = summary.getString("footer", "ERROR_rbSummary_footer");
		summary.close();

		// Load the key/value pairs that can be customized from the rbKeyValue.properties resource bundle.
		final utilProperties kvProps = new utilProperties("rbKeyValue");
		this.keyValueTitle = kvProps.getString("title", "ERROR_rbKeyValue_title");
		this.keyValueHeader = kvProps.getString("header", "ERROR_rbKeyValue_header");
		this.keyValueData = kvProps.getString("data", "ERROR_rbKeyValue_data");
		this.keyValueFooter = kvProps.getString("footer", "ERROR_rbKeyValue_footer");
		kvProps.close();

		if (logging.getInstance().pmedReady()) { logging.getInstance().pmed(logTag, methodName, "timer(" + timer.describe() + ")"); }
	}

	/**
	 * Get formatter
	 *
	 * @return formatter
	 */
	public Function<String, Function<Object, String>> getFormatter()
	{
		return formatter;
	}

	/**
	 * Read a resource.
	 *
	 * @param	resourceName the name of the resource to read
	 * @return	contents of the resource as a String
	 * @throws IOException if the resource can't be read
	 * @throws IllegalArgumentException if the resource can't be found
	 */
	public String readResource(final String resourceName)
			throws IllegalArgumentException, IOException
	{
		// Guava's getResource throws IllegalArgumentException for a missing resource instead of
		// returning null. The content is decoded as UTF-8.
		return Resources.toString( Resources.getResource( resourceName ), Charsets.UTF_8);
	}

	/**
	 * Create the template's header.
	 *
	 * @param	title the report title
	 * @param	subtitle the report subtitle
	 * @param	reportDescription the report description
	 * @param	classificationSet the classification set supplying the row colors, may be null
	 * @param	paginated populate javascript that will enable paging
	 * @return	The copyright label followed by the html page header.
	 */
	public String createReportTemplateHeader( final String title,
			final String subtitle,
			final String reportDescription,
			final ClassificationConfiguration classificationSet,
			final boolean paginated)
	{
		final String methodName = "createReportTemplateHeader";
		final ElapsedTimer timer = new ElapsedTimer();
		// The eight slots are handed to the header template by index, so their order must match
		// the template's placeholders.
		final String[] params = new String[8];

		final StringBuffer b = new StringBuffer();
		b.append(ReportUtilities.resolveLabel(new ReportLabel("ERROR: rb:copyright", "copyright", "rb_template")));

		// Add template header
		params[0] = escapeHtml(reportDescription);
		params[1] = LocaleUtil.getLanguage();
		params[2] = "UTF-8";
		// escapeHtml returns null for a null title or subtitle, which string concatenation renders
		// as the text "null".
		params[3] = escapeHtml(title) + " - " + escapeHtml(subtitle);

        final StringBuilder reportCss = new StringBuilder();
        try
        {
            // A missing or unreadable stylesheet is logged and skipped, and the header is still
            // built with the color block alone.
            String reportCssText = readResource("include/report/styles/template/report.css");
            reportCss.append(reportCssText);
        }
        catch (final IllegalArgumentException | IOException e)
        {
        	if (AppLogger.getInstance().isErrorEnabled()) { AppLogger.getInstance().error(logTag, "createReportTemplateHeader", String.format("ERROR: Unable to add report.css to report. %s", e)); }
        }

        // The color block follows the stylesheet text, so at equal specificity its rules override
        // those in report.css.
        reportCss.append("<style media=\"screen,print\" type=\"text/css\">\n");

        // A null or customized set gets only a fixed neutral color. Acceptable and unacceptable
        // rows get no color rule here.
        if (null == classificationSet || classificationSet.isCustomized())
        {
            reportCss.append(".neutral { background-color:").append("#3A5FCD").append(";}\n");
        }
        else
        {
            // Each color is looked up in the set's classification list by the index its enum
            // supplies.
            int index = ClassificationIndexes.ACCEPTABLE.classificationIndexGet();
            final String color = classificationSet.getClassification(index).colorGet();
            reportCss.append(".acceptable { background-color:").append(color).append("; }\n");

            index = ClassificationIndexes.UNACCEPTABLE.classificationIndexGet();
            reportCss.append(".unacceptable { background-color:").append(classificationSet.getClassification(index).colorGet()).append("; }\n");
            index = ClassificationIndexes.NEUTRAL.classificationIndexGet();
            reportCss.append(".neutral { background-color:").append(classificationSet.getClassification(index).colorGet()).append(";}\n");
        }

        reportCss.append("</style>\n");
        params[4] = reportCss.toString();

        final StringBuilder paginatorScripts = new StringBuilder();
        if (paginated)
        {
            try
            {
                String paginatorScript = readResource("include/report/javascript/paginator.js");
                paginatorScripts.append(paginatorScript);
            }
            catch (final IllegalArgumentException | IOException e)
            {
            	if (AppLogger.getInstance().isErrorEnabled()) { AppLogger.getInstance().error(logTag, "createReportTemplateHeader", String.format("ERROR: Unable to add paginator.js to report. %s", e)); }
            }
        }

        // This slot is empty when pagination is off or the script could not be read, so it is
        // always a string.
        params[5] = paginatorScripts.toString();
		// Title and subtitle are also passed separately, in slots 6 and 7.
		params[6] = escapeHtml(title) + " - ";
		params[7] = escapeHtml(subtitle);

		// Slot order is the list order; the resolved template decides where each value appears.
		final String h = QueryTemplates.format(ReportUtilities.resolveLabel(new ReportLabel("ERROR: rb:report.html.header", "report.html.header", "rb_template")), Arrays.asList(params));
		b.append(h);

		if (logging.getInstance().pmedReady()) { logging.getInstance().pmed(logTag, methodName, "timer(" + timer.describe() + ")");	}

		return b.toString();
	}

	/**
	 * Create the template footer.
	 *
	 * @return	The html page footer.
	 */
	public String createReportTemplateFooter()
	{
		return ReportUtilities.resolveLabel(new ReportLabel("ERROR: rb_template:report.html.footer", "report.html.footer", "rb_template"));
	}

	/**
	 * Formats and returns a left column key and right column value section for the report.
	 *
	 * @return The formatted key and value table.
	 */
	public String buildKeyValueTable(final String title,
			final String subTitle,
			final Optional<String> version,
			final Optional<Map.Entry<String, String>> initRecord,
			final Map<String, String> recordData)
	{
		final String methodName = "buildKeyValueTable";
		final ElapsedTimer timer = new ElapsedTimer();

		final StringBuilder b = new StringBuilder("");
		// The title template receives subtitle, version and title in that order, and an absent
		// version prints as "none".
		final String s = QueryTemplates.format(this.keyValueTitle, Arrays.asList(escapeHtml(subTitle), escapeHtml(version.orElse("none")), escapeHtml(title)));
		b.append(s);

		// Append the header row.
		initRecord.ifPresent(r ->
		{
			// Without an initial record, no header row is written.
			final String header = QueryTemplates.format(this.keyValueHeader, Arrays.asList(escapeHtml(r.getKey()), escapeHtml(r.getValue())));
			b.append(header);
		});

		// AtomicInteger gives the lambda a mutable counter. Rows alternate starting with DataOff:
		// rows 0, 2 and 4 get DataOff, and rows 1 and 3 get DataOn.
		final AtomicInteger count = new AtomicInteger(0);
		// Row order is the map's iteration order, so an ordered map is needed to control it.
		recordData.entrySet().stream()
			.forEachOrdered(r ->
			{
				final String data = QueryTemplates.format(this.keyValueData, Arrays.asList(count.getAndIncrement() % 2 == 0 ? "DataOff" : "DataOn", escapeHtml(r.getKey()), escapeHtml(r.getValue())));
				b.append(data);
		});

		// The footer is always appended, even when no rows were written.
		b.append(this.keyValueFooter);

		if (logging.getInstance().pmedReady())
		{
			logging.getInstance().pmed(logTag, methodName, "timer(" + timer.describe() + ")");
		}

		return b.toString();
	}

	/**
	 * Returns the formatted summary title.
	 *
	 * @return the formatted summary title
	 */
	public String getSummaryTitle()
	{
		return summaryTitle;
	}

	/**
	 * Returns the formatted summary header.
	 *
	 * @return the formatted summary header
	 */
	public String getSummaryHeader()
	{
		return summaryHeader;
	}

	/**
	 * Returns the formatted beginning of a summary data row.
	 *
	 * @return the formatted beginning of a summary data row
	 */
	public String getSummaryDataRowStart()
	{
		return summaryDataRowStart;
	}

	/**
	 * Returns the format to apply to summary data.
	 *
	 * @return the format to apply to summary data
	 */
	public String getSummaryData()
	{
		return summaryData;
	}

	/**
	 * Returns the formatted end of a summary data row.
	 *
	 * @return the formatted end of a summary data row
	 */
	public String getSummaryDataRowEnd()
	{
		return summaryDataRowEnd;
	}

	/**
	 * Returns the formatted summary footer.
	 *
	 * @return the formatted summary footer
	 */
	public String getSummaryFooter()
	{
		return summaryFooter;
	}

	/**
	 * Returns the global report label
	 *
	 * @return the global report label
	 */
	public String getGlobalReport()
	{
		// Falls back to a marker string when the key was not loaded, so this never returns null.
		return globalStrings.getOrDefault("global.report", "ERROR_global.report");
	}

	/**
	 * Build the filter select box
	 *
	 * @param filterName
	 * @param colnum
	 * @param onChange
	 * @param values
	 * @return html
	 */
	public String buildFilterSelect(final String filterName, final int colnum, final String onChange, final Collection<Map.Entry<String, String>> values)
	{
		final StringBuilder html = new StringBuilder();
		html.append("\n\t<select name=\"").append(filterName).append("\" class=\"filterDD\" data-col=\"").append(colnum).append("\" onchange=\"").append(onChange).append("\">");
		// Each option shows the entry key as its label and submits the entry value; both are
		// escaped. Options follow the collection's order.
		values.stream().forEachOrdered(e -> html.append("\n\t\t<option value=\"").append(escapeHtml(e.getValue())).append("\">").append(escapeHtml(e.getKey())).append("</option>"));
		html.append("\n\t</select>");

		return html.toString();
	}

	/**
	 * Encode text for inclusion in HTML content or attribute values.
	 *
	 * @param text the text to encode, may be null
	 * @return the encoded text, or null if the text is null
	 */
	private static String escapeHtml(final String text)
	{
		// Guava's HTML escaper also escapes both quote characters, so the result fits inside
		// quoted attributes. Null passes through as null.
		return (null == text) ? null : HtmlEscapers.htmlEscaper().escape(text);
	}

}
