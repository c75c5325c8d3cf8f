package unnamed;

import com.google.common.base.Charsets;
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

import wc.reporter.reports.components.ReportLabel;
import wc.utils.logging.logging;
import wc.utils.utilProperties;

public class HtmlHelper2 {
    private static final String loggerName = "HtmlHelper";

    /**
     * Cleared and refilled on each load. An empty map is a valid state after a failed load, and
     * lookups then fall back to their ERROR_ defaults.
     */
    private final Map<String, String> globalStrings = new HashMap<>();

    /**
     * Summary templates from the rbSummary properties. Each has an ERROR_ default, so a missing
     * key shows up as visible text in the report instead of null.
     */
    private String summaryTitle;
    private String summaryHeader;
    private String summaryDataRowStart;
    private String summaryData;
    private String summaryDataRowEnd;
    private String summaryFooter;

    /**
     * Templates used by buildKeyValueTable. The title is rendered with three values, the header
     * with two and each data row with three, while the footer is appended unchanged.
     */
    private String keyValueTitle;
    private String keyValueHeader;
    private String keyValueData;
    private String keyValueFooter;

    /**
     * Formatters that turn raw values into HTML, set up by configure.
     */
    private final FormatterRegistry2 contentRenderer = new FormatterRegistry2();
    private Locale locale; // set by configure and used to load the global strings

    /**
     * Integrates the global settings, report options, and directory tree.
     */
    public void configure(ReportOptions options, GaiDirectInterfaceWrapper users, Locale locale, License2 license) {
        // Must be assigned before loadResourceStrings, which reads this.locale to choose the
        // bundle file.
        this.locale = locale;
        loadResourceStrings();
        contentRenderer.populate(options, users, locale, license);
    }

    /**
     * Load localized strings from various resource files.
     */
    private void loadResourceStrings() {
        String methodName = "setup";
        String propsName = "propsGlobalStrings";
        ElapsedTimer timer = new ElapsedTimer();
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(loggerName, "setup", "Loading \"Global Strings\"");
        }

        // Load the bundle for the locale, falling back to the plain properties file
        this.globalStrings.clear();
        // With the "java.properties" format, newBundle turns the base name plus locale into one
        // resource file name and returns null when that file is absent. Passing true for reload
        // skips the loader's cached copy.
        ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
        ClassLoader loader = ClassLoader.getSystemClassLoader();

        // Worked example: with locale fr, the bundle lookup reads
        // wc/utils/props/propsGlobalStrings_fr.properties. If that returns null, the fallback
        // below reads wc/utils/props/propsGlobalStrings.properties.
        String propertyFilePath = String.format("wc.utils.props.%s", propsName);
        try {
            ResourceBundle bundle =
                    control.newBundle(propertyFilePath, locale, "java.properties", loader, true);
            if (bundle != null) {
                // A bundle made by newBundle has no parent set, so this copies only the keys of
                // the single locale file that was found.
                bundle.keySet().stream().forEach(key -> this.globalStrings.put(key, bundle.getString(key)));
            } else {
                final String propsFilePath = String.format("%s.properties", "wc/utils/props/" + propsName);
                try (InputStream in = ClassLoader.getSystemResourceAsStream(propsFilePath)) {
                    if (in != null) {
                        Properties prop = new Properties();
                        // Reading through a UTF-8 reader keeps non-Latin text intact, whereas
                        // Properties.load on a raw stream would decode it as ISO-8859-1.
                        prop.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        prop.entrySet().stream()
                                .forEach(p -> this.globalStrings.put(p.getKey().toString(), p.getValue().toString()));
                    }
                } catch (IOException e) {
                    if (AppLogger.getInstance().isReady()) {
                        AppLogger.getInstance().error(loggerName, "getLocaleLabel", String.format("ERROR: Unable to load prop file %s. %s", propertyFilePath, e));
                    }
                }
            }
        } catch (MissingResourceException | IllegalAccessException | InstantiationException | IOException e) {
            if (AppLogger.getInstance().isReady()) {
                AppLogger.getInstance().error(loggerName, "getBundleLocaleLabel", String.format("ERROR: Unable to load prop file %s. %s", propertyFilePath, e));
            }
        }



        // Summary and key/value templates
        utilProperties props = new utilProperties("rbSummary");
        // Each getString falls back to a distinct ERROR_ marker, so a missing key can be traced to
        // its file and key name.
        this.summaryTitle = props.getString("title", "ERROR_rbSummary_title");
        this.summaryHeader = props.getString("header", "ERROR_rbSummary_header");
        this.summaryDataRowStart = props.getString("data.row.start", "ERROR_rbSummary_datarowstart");
        this.summaryData = props.getString("data", "ERROR_rbSummary_data");
        this.summaryDataRowEnd = props.getString("data.row.end", "ERROR_rbSummary_datarowend");
        this.summaryFooter = props.getString("footer", "ERROR_rbSummary_footer");
        // Closed before the same variable is reused for the rbKeyValue file.
        props.close();

        props = new utilProperties("rbKeyValue");
        this.keyValueTitle = props.getString("title", "ERROR_rbKeyValue_title");
        this.keyValueHeader = props.getString("header", "ERROR_rbKeyValue_header");
        this.keyValueData = props.getString("data", "ERROR_rbKeyValue_data");
        this.keyValueFooter = props.getString("footer", "ERROR_rbKeyValue_footer");
        props.close();

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(loggerName, "setup", "timer(" + timer.describe() + ")");
        }
    }

    /**
     * Return formatters that rely on the context of the ReportOptions and UserLookup.
     * @return the configured formatters
     */
    public FormatterRegistry2 getContentRenderer() {
        return this.contentRenderer;
    }


    /**
     * Read snippets of text, usually templates or css.
     *
     * @param resource Path to the resource file.
     * @return Text read from resource.
     * @throws IllegalArgumentException When requested resource does not exist.
     * @throws IOException When the resource cannot be read.
     */
    public String readResourceText(String resource) throws IllegalArgumentException, IOException {
        // Read data from the file
        return Resources.toString(Resources.getResource(resource), Charsets.UTF_8);
    }

    /**
     * Create HTML header
     *
     * @param title Title is used for title of the HTML page.
     * @param subTitle Subtitle is also added to document web page title.
     * @param reportTitle Report title placed in the header.
     * @param classifications Classification colors for the styles, may be null.
     * @param specialCss Optional extra header content.
     */
    public String buildHeader(String title, String subTitle, String reportTitle, ClassificationConfiguration classifications, Optional<String> specialCss) {
        String methodName = "createHeader";

        ElapsedTimer timer = new ElapsedTimer();
        // Eight slots filled in order and passed to render as a list. Which placeholder each slot
        // feeds is decided by the report.html.header template text.
        String[] formatInput = new String[8];
        StringBuffer buffer = new StringBuffer();
        String copyRight = ReportUtilities.resolveLabel(new ReportLabel("ERROR: rb:copyright", "copyright", "rb"));
        buffer.append(copyRight);

        //Initial inputs
        formatInput[0] = reportTitle;
        formatInput[1] = LocaleUtil.getLanguage();
        formatInput[2] = "UTF-8";
        // Worked example: title "Usage" and subTitle "Top Sites" give "Usage - Top Sites" here.
        // Slots 6 and 7 carry the same text split as "Usage - " and "Top Sites".
        formatInput[3] = title + " - " + subTitle;

        //append inline style block:
        StringBuilder l_sb_css = new StringBuilder();

        // If report.css is missing or unreadable, the error is logged and the header is built
        // without it.
        try {
            l_sb_css.append(readResourceText("include/report/styles/default/report.css"));
        } catch (IllegalArgumentException | IOException e) {
            if (AppLogger.getInstance().isReady()) {
                AppLogger.getInstance().error(loggerName, methodName, String.format("ERROR: Unable to add report.css to report. %s", e));
            }
        }

        // The report.css text read above sits ahead of this style element, exactly as read.
        l_sb_css.append("<style media=\"screen,print\" type=\"text/css\">\n");
        // When there is no configuration or it is customized, only the neutral classes are
        // emitted, with a fixed blue. Otherwise the acceptable, unacceptable and neutral classes
        // each take their color from the classification at that index, or its default.
        if (null == classifications || classifications.isCustomized()) {
            l_sb_css.append(".graphNeutral {background-color:").append("#3A5FCD").append(";}\n");
            l_sb_css.append(".adNeutral {border-left:5px solid ").append("#3A5FCD").append(";text-indent:5px;}\n");
        } else {
            int acceptableIndex = ClassificationIndexes.ACCEPTABLE.classificationIndexGet();
            String acceptableColor = classifications.getClassificationOrDefault(acceptableIndex).colorGet();
            l_sb_css.append(".graphAcceptable {background-color:").append(acceptableColor).append(";}\n");
            l_sb_css.append(".adAcceptable {border-left:5px solid ").append(acceptableColor).append(";text-indent:5px;}\n");
            int unacceptableIndex = ClassificationIndexes.UNACCEPTABLE.classificationIndexGet();
            String unacceptableColor = classifications.getClassificationOrDefault(unacceptableIndex).colorGet();
            l_sb_css.append(".graphUnacceptable {background-color:").append(unacceptableColor).append(";}\n");
            l_sb_css.append(".adUnacceptable {border-left:5px solid ").append(unacceptableColor).append(";text-indent:5px;}\n");
            int neutralIndex = ClassificationIndexes.NEUTRAL.classificationIndexGet();
            String neutralColor = classifications.getClassificationOrDefault(neutralIndex).colorGet();
            l_sb_css.append(".graphNeutral {background-color:").append(neutralColor).append(";}\n");
            l_sb_css.append(".adNeutral {border-left:5px solid ").append(neutralColor).append(";text-indent:5px;}\n");
        }
        l_sb_css.append("</style>");
        formatInput[4] = l_sb_css.toString();

        StringBuilder l_sb_headerCSS = new StringBuilder();
        // An empty Optional leaves slot 5 as an empty string, never null.
        specialCss.ifPresent(l_sb_headerCSS::append);
        formatInput[5] = l_sb_headerCSS.toString();

        formatInput[6] = title + " - ";
        formatInput[7] = subTitle;
        String formatRaw = ReportUtilities.resolveLabel(new ReportLabel("ERROR: rb:report.html.header", "report.html.header", "rb"));
        buffer.append(QueryTemplates.render(formatRaw, Arrays.asList(formatInput)));
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(loggerName, methodName, "timer(" + timer.describe() + ")");
        }
        return buffer.toString();
    }

    /**
     * Resolves report.footer from the rbSummary properties file, returning the ERROR_ label text
     * when the key or file is absent.
     */
    public String buildSummaryFooter() {
        return ReportUtilities.resolveLabel(new ReportLabel("ERROR: rbSummary:report.footer", "report.footer", "rbSummary"));
    }

    /**
     * Build a key/value table from the given entries.
     *
     * @param tableTitle Title of the table.
     * @param localeDateTimeRange Localized date/time range.
     * @param localeTimeZone Optional localized time zone, "none" if absent.
     * @param localeHeader Optional header row.
     * @param converted Rows of the table.
     * @return The table HTML.
     */
    public String buildKeyValueTable(String tableTitle, String localeDateTimeRange,
                                     Optional<String> localeTimeZone,
                                     Optional<Map.Entry<String,String>> localeHeader,
                                     Map<String,String> converted) {
        String methodName = "buildKeyValueTable";

        ElapsedTimer timer = new ElapsedTimer();
        StringBuilder builder = new StringBuilder("");
        // The time zone slot gets the literal "none" when absent, so the title template always
        // receives three values.
        builder.append( QueryTemplates.render(keyValueTitle, Arrays.asList(localeDateTimeRange,
                localeTimeZone.orElse("none"),
                tableTitle )));

        // The header row is rendered only when a header entry is supplied. Otherwise the table
        // goes straight from title to data rows.
        if ( localeHeader.isPresent() )
            builder.append( QueryTemplates.render( keyValueHeader,
                    Arrays.asList(localeHeader.get().getKey(), localeHeader.get().getValue())));

        // An AtomicInteger serves as a mutable counter the lambda can capture. Rows alternate
        // starting with DataOff: three entries give DataOff, DataOn, DataOff. The order is the
        // map's own iteration order.
        AtomicInteger counter = new AtomicInteger(0);
        converted.entrySet().stream().forEachOrdered(
                e -> builder.append(QueryTemplates.render( keyValueData,
                        Arrays.asList(
                                counter.getAndIncrement() % 2 == 0 ? "DataOff" : "DataOn",
                                e.getKey(),
                                e.getValue() ))));

        // The footer is appended without substitution. An empty map therefore yields just title,
        // optional header and footer.
        builder.append(keyValueFooter);
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(loggerName, methodName, "timer(" + timer.describe() + ")");
        }
        return builder.toString();
    }

    /**
     * The summary getters return what loadResourceStrings stored: an ERROR_ marker for a missing
     * key, or null if configure has not run.
     */
    public String getSummaryTitle() {
        return summaryTitle;
    }

    public String getSummaryHeader() {
        return summaryHeader;
    }

    public String getSummaryDataRowStart() {
        return summaryDataRowStart;
    }

    public String getSummaryData() {
        return summaryData;
    }

    public String getSummaryDataRowEnd() {
        return summaryDataRowEnd;
    }

    public String getSummaryFooter() {
        return summaryFooter;
    }

    public String getGlobalReportLabel() {
        // Returns the ERROR_ marker when the global strings failed to load or lack this key.
        return globalStrings.getOrDefault("global.report", "ERROR_global.report");
    }


    /**
     * An HTML character reference, meant to be written directly into markup.
     */
    public static final String DROPDOWN_ARROW = "&#x25bc;";

    public String buildFilterDropdown(String name, int column, String onChange, Collection<Map.Entry<String, String>> dimensions) {
        StringBuilder builder = new StringBuilder();
        // data-col carries the column number, and onChange is inserted as the handler text exactly
        // as given.
        builder.append("\n\t<select name=\"").append(name).append("\" class=\"filterDD\" data-col=\"").append(column).append("\" onchange=\"").append(onChange).append("\">");
        // Each entry's value becomes the option value and its key the visible text, in the
        // collection's iteration order.
        dimensions.stream().forEachOrdered((e) -> {
            builder.append("\n\t\t<option value=\"").append(e.getValue()).append("\">").append(e.getKey()).append("</option>");
        });
        builder.append("\n\t</select>");
        return builder.toString();
    }
}
