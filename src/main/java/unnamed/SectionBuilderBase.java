/*
 * Holds the template, report configuration and formatter context shared by the section builders.
 * It also turns report options and template filters into filters on a search query. Subclasses
 * call applyQueryFilters on a fresh query builder before adding fields, ordering and size. That
 * call picks the index from the report filter, limits the date range, and adds the option-driven
 * filters and then the template-driven ones.
 */
package unnamed;

import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilder;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Collectors;

import wc.config.adapter.common.reporttemplates.entity.SectionTemplate;

public abstract class SectionBuilderBase implements SectionBuilder {

    public final SectionTemplate template;
    public final ReportConfig context;
    public final ReportContext formatters;


    public SectionBuilderBase(SectionTemplate template, ReportConfig context,
            ReportContext formatters) {

        this.template = template;
        this.context = context;
        this.formatters = formatters;
    }

    /**
     * Rewrites the first "wc" of the configured index: vpn heatmap sections use "wcvpnconn", web
     * keeps the name, and other data types insert their type name with "paloaltotraffic" shortened
     * to "traffic". Every slash is then removed. For example, datatype "dns" turns "wc-logs" into
     * "wcdns-logs".
     */
    private static String buildIndexName(String sectionType, String datatype,
            String metricServerIndex) {
        String result = metricServerIndex;
        if ("vpn".equalsIgnoreCase(datatype) && "heatmap".equalsIgnoreCase(sectionType)) {
            result = metricServerIndex.replaceFirst("wc", "wcvpnconn");
        } else if (!"web".equalsIgnoreCase(datatype)) {
            result = metricServerIndex.replaceFirst("wc",
                    "wc" + datatype.replaceAll("paloaltotraffic", "traffic"));
        }
        return result.replaceAll("/", "");
    }

    /**
     * Escapes the markup characters of search results written into an HTML comment of the
     * report, so no value can close the comment.
     */
    protected static String escapeMarkup(String text) {
        // "&" is replaced first so the entities added for "<" and ">" are not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void applyQueryFilters(ReportSectionQueryBuilder builder) {
        ReportOptions options = context.getOptions();
        ZonedDateTime startDate = options.getStartDate();
        ZonedDateTime endDate = options.getEndDate();

        final boolean isWeb = "web".equalsIgnoreCase(template.getDatatype());
        final boolean isO365 = "o365".equalsIgnoreCase(template.getDatatype());

        // Without a report filter, no index is set on the builder.
        if (context.getReport().getFilter().isPresent()) {
            String index = buildIndexName(template.getType(), template.getDatatype(),
                    context.getReport().getFilter().get().getIndex());

            builder.setIndices(index);
        }

        // The end is pushed one second later, so 23:59:59 becomes midnight. Both ends keep their
        // wall-clock time but are relabelled as UTC rather than converted.
        builder.addDateRangeFilter(startDate.withZoneSameLocal(ZoneOffset.UTC),
                endDate.plusSeconds(1).withZoneSameLocal(ZoneOffset.UTC));
        // O365 data drops records whose user agent is "MSWAC" and reads user name and client IP
        // from O365-specific keys.
        if (isO365) {
            builder.addRawStringFilter("user_agent.original.keyword", Arrays.asList("MSWAC"),
                    false /* is inclusive*/);
            builder.setUsernameKeyword("user.name");
            builder.setIpKeyword("o365.audit.ClientIP.keyword");
        }

        // Each option list below is applied only when non-empty, with the inclusive flag fixed per
        // list.
        if (isWeb && !options.getSortFields().isEmpty()) {
            builder.addUrlsFilter(options.getSortFields(), true // Is inclusive
            );
        }

        if (!options.getFilters().isEmpty()) {
            builder.addCategoriesFilter(options.getFilters(), false // is inclusive
            );
        }

        if (!options.getHiddenFilters().isEmpty()) {
            builder.addCategoriesFilter(options.getHiddenFilters(), true);
        }

        if (!options.getDimensions().isEmpty()) {
            builder.addUserFilter(options.getDimensions(),
                    true // is inclusive
            );
        }

        // The enterprise name is dropped from the selected groups, so choosing only the enterprise
        // adds no group filter. Collecting to a set also removes duplicates.
        Collection<String> groups = options
            .getMetrics()
            .stream()
            .filter(group -> !GroupTree.getEnterpriseName().equals(group))
            .collect(Collectors.toSet());
        if (!groups.isEmpty()) {
            builder.addGroupFilter(groups, true // Is inclusive
            );
        }

        // Always exclude VIPs.
        builder.addGroupFilter(Arrays.asList(GroupTree.getVipName()), false // Is inclusive
        );

        if (!options.getSuppressedFields().isEmpty()) {
            builder.addNetworkFilter(options.getSuppressedFields(), true // Is inclusive
            );
        }
        // Visit, denied and log-file filters apply only to web data, and each only when its option
        // is present.
        if (isWeb) {
            options.getShowTotals().ifPresent(builder::addVisitFilter);
            options.getShowSubtotals().ifPresent(builder::addDeniedFilter);
            options
                .getSummary()
                .ifPresent(summary -> builder.addLogfileConfigFilter(Arrays.asList(summary)));
        }

        // Web sections that show any "session." field also require records to have session.start.
        if (isWeb
            && template.getFields().stream().anyMatch(f -> f.getKey().startsWith("session."))) {
            builder.addFieldExists("session.start", true);
        }


        // Template filters run in order after the option filters. A filter with a null key is
        // skipped, keys match ignoring case, and unknown keys add nothing.
        template.getFilters().stream().forEachOrdered(f -> {
            if (null == f.getKey()) {
                return;
            }
            switch (f.getKey().toLowerCase(Locale.ENGLISH)) {
                case "category":
                    builder.addCategoriesFilter(f.getFilters(), f.isInclusive());
                    break;
                case "event.provider":
                    builder.addProviderFilter(f.getFilters(), f.isInclusive());
                    break;
                case "session.duration":
                    if (!f.getFilters().isEmpty()) {
                        // Only the first value is used, read as minutes, so "5" becomes 300
                        // seconds. A non-numeric value throws NumberFormatException.
                        builder.addSessionDurationFilter(
                                Integer.parseInt(f.getFilters().get(0)) * 60, f.isInclusive());
                    }
                    break;
                case "denied":
                    if (!f.getFilters().isEmpty()) {
                        builder.addDeniedFilter(Boolean.parseBoolean(f.getFilters().get(0)));
                    }
                    break;
                case "network":
                    // A template network filter is dropped when the suppressed-fields option has
                    // already added a network filter.
                    if (options.getSuppressedFields().isEmpty()) {
                        builder.addNetworkFilter(f.getFilters(), f.isInclusive());
                    }
                    break;
            }
        });

    }
}
