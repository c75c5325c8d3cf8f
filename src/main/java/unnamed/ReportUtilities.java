package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

import wc.reporter.reports.components.ReportLabel;
import wc.reporter.reports.components.ReportQueryConfig;

/**
 * Static helpers that build the search query, the template variables and the resolved label text
 * for reports.
 */
public class ReportUtilities {
    private static final String loggerName = "ReportUtilities";

    /**
     * Build the search query for the report's date range and filters.
     */
    public static ReportSearchQuery buildSearchRequest(ReportQueryConfig queryConfig, ReportOptions options, ReportParams reportOptions) throws QueryException {
        ZonedDateTime start = options.getStartDate();
        ZonedDateTime end = options.getEndDate();
        ReportSearchQuery reportQuery = new ReportSearchQuery(queryConfig, start, end);
        Map<String,String> resolvers = new HashMap<>();
        // The "path" resolver maps to the query's own path with a parameter asking for the total
        // hit count as a plain integer.
        resolvers.put("path", reportQuery.getPath() + "?rest_total_hits_as_int=true");
        reportQuery.resolvePath(resolvers);

        // Add groups
        Collection<String> groups = options.getSortFields();
        // Each filter below is applied only when its set is non-empty. An empty set makes no
        // filter call at all.
        if (!groups.isEmpty())
            reportQuery.filterDomains(groups);

        // Add exclude terms
        Collection<String> excludeTerms = options.getFilters();
        if (!excludeTerms.isEmpty())
            reportQuery.excludeCategories(excludeTerms);

        // Add hidden include terms
        Collection<String> includeTerms = options.getHiddenFilters();
        if (!includeTerms.isEmpty())
            reportQuery.filterCategories(includeTerms);

        //Variable number of includes
        Collection<String> dimensions = options.getDimensions();
        if (!dimensions.isEmpty()) {
            // A single value uses the one-value filter; two or more use the set form.
            if ( 1 == dimensions.size() ) // a single value gets its own filter
                reportQuery.filterUserOrIp(dimensions.iterator().next());
            else // several values
                reportQuery.filterUsersOrIps(dimensions);
        }

        // The directory tree's root name is dropped. If it was the only metric, no group filter is
        // added.
        Set<String> metrics = options.getMetrics().stream()
                .filter(m -> !GroupTree.getEnterpriseName().equals(m))
                .collect(Collectors.toSet());
        if (!metrics.isEmpty())
            reportQuery.filterGroups(metrics);

        // Each of these three filters is added only when its Optional holds a value.
        options.getShowTotals().ifPresent(reportQuery::filterVisit);
        options.getShowSubtotals().ifPresent(reportQuery::filterBlocked);
        options.getSummary().ifPresent(reportQuery::filterIdentity);

        //Field suppressions
        Collection<String> suppressions = options.getSuppressedFields();
        if (!suppressions.isEmpty())
            reportQuery.filterNetworks(suppressions);

        return reportQuery;
    }

    /**
     * Build the replacement variables for report templates.
     */
    public static Map<String, String> buildReportVariables(ReportConfig config) {
        Map<String, String> replacementsMap = new HashMap<>();

        //Request
        ReportDefinitionJsonConverter definitionConverter = new ReportDefinitionJsonConverter();
        JSONObject request = definitionConverter.toJson(config.getOptions());
        // Keys are prefixed "requestInfo."; a number or boolean value is taken as its text.
        request.keys().forEachRemaining(k -> replacementsMap.put("requestInfo." + k, String.valueOf(request.get(k.toString()))));

        //System settings
        SystemSettingsJsonConverter settingsConverter = new SystemSettingsJsonConverter();
        JSONObject productInfo = settingsConverter.toJson(config.getSettings());
        // The license is taken out here so the flat loop below skips it. Its fields are added
        // under "productConfig.license." instead.
        productInfo.remove("license"); //license is peeled out and handled later

        //Linear key mapping
        productInfo.keys().forEachRemaining(k -> replacementsMap.put("productConfig." + k, String.valueOf(productInfo.get(k.toString()))));
        //License
        LicenseJsonConverter licenseConverter = new LicenseJsonConverter();
        JSONObject licenseInfo = licenseConverter.toJson(config.getSettings().getLicense());
        licenseInfo.keys().forEachRemaining(k -> replacementsMap.put("productConfig.license." + k, String.valueOf(licenseInfo.get(k.toString()))));

        // The timestamp uses the zone from the settings, not the JVM default zone.
        replacementsMap.put("currentDateTime", LocalDateTime.now(config.getSettings().getZone()).format(LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT));

        replacementsMap.put("local.defaultCategoryName", GroupTree.getUngroupedUidText());
        replacementsMap.put("local.topNodeUid", Long.toString(GroupTree.getUngroupedUid()));

        return replacementsMap;
    }



    /**
     * Get the string for the specified ReportLabel from its properties file.
     *
     * @param arg The report label to resolve.
     * @return The property value, or the provided label if it cannot be found; null if arg is null.
     */
    public static String resolveLabel(ReportLabel arg) {
        // The file is reread on every call. For example, propertyFile "rb" gives
        // "wc/utils/props/rb.properties" from the context class loader. It is read as UTF-8, and a
        // missing keyword falls back to labelGet.
        if (arg == null) return null;
        if (arg.propertyFileGet() != null && arg.propertyKeywordGet() != null) {
            final String propsFilePath = String.format("%s.properties", "wc/utils/props/" + arg.propertyFileGet());
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try (InputStream in = loader.getResourceAsStream(propsFilePath)) {
                // A missing file is only logged, and the plain label is returned below.
                if (in != null) {
                    Properties prop = new Properties();
                    prop.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    return prop.getProperty(arg.propertyKeywordGet(), arg.labelGet());
                } else if (AppLogger.getInstance().isReady()) {
                    AppLogger.getInstance().error(loggerName, "getLabel", String.format("ERROR: Unable to find prop file %s.", propsFilePath));
                }
            } catch (IOException e) {
                if (AppLogger.getInstance().isReady()) {
                    AppLogger.getInstance().error(loggerName, "getLabel", String.format("ERROR: Unable to load prop file %s. %s", propsFilePath, e));
                }
            }
        }
        return arg.labelGet();
    }

    /**
     * Get a localized string with an optional title tag (tooltip).
     *
     * @param arg The ReportLabel
     * @param title Optional tooltip
     * @param locale The locale
     * @return Localized ReportLabel string w/ optional title tooltip
     */
    public static String buildLabelWithTooltip(ReportLabel arg, Optional<ReportLabel> title, Locale locale) {
        if ( title.isPresent() )
            return String.format("<span style=\"cursor:help;\" title=\"%s\">%s</span>",
                    resolveLocalizedLabel(title.get(), locale), resolveLocalizedLabel(arg, locale));
        else
            return resolveLocalizedLabel(arg, locale);
    }


    /**
     * Get the localized value for the ReportLabel locale.
     *
     * @param arg The ReportLabel
     * @param locale The locale
     * @return Localized ReportLabel string
     */
    public static String resolveLocalizedLabel(ReportLabel arg, Locale locale) {
        // newBundle loads only the file for exactly this locale, e.g. "wc.utils.props.rb" with
        // fr_CA gives rb_fr_CA, with no fallback to rb_fr. A miss falls through to resolveLabel
        // and the base file. Unlike resolveLabel, this uses the system class loader.
        if (arg == null) return null;
        if (arg.propertyFileGet() != null && arg.propertyKeywordGet() != null) {

            ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
            ClassLoader loader = ClassLoader.getSystemClassLoader();

            String propertyFilePath = String.format("wc.utils.props.%s", arg.propertyFileGet());
            try {
                ResourceBundle bundle =
                        control.newBundle(propertyFilePath, locale, "java.properties", loader, true);
                // A bundle that lacks the key also falls back to the base file.
                if (bundle != null && bundle.containsKey(arg.propertyKeywordGet())) {
                    return bundle.getString(arg.propertyKeywordGet());
                }
            } catch (MissingResourceException | IllegalAccessException | InstantiationException | IOException e) {
                if (AppLogger.getInstance().isReady()) {
                    AppLogger.getInstance().error(loggerName, "getLocaleLabel", String.format("ERROR: Unable to load prop file %s. %s", propertyFilePath, e));
                }
            }
        }
        // Just fallback to the default label
        return resolveLabel(arg);
    }


}
