package unnamed;

import com.google.common.util.concurrent.AtomicDouble;
import com.wc.reporter.metric.client.builders.formatters.CsvTableBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import wc.reporter.reports.components.ReportColumnConfig;
import wc.reporter.reports.components.ReportComputedField;
import wc.reporter.reports.components.ReportQueryConfig;
import wc.reporter.reports.components.ReportSummarySection;

/**
 * Builds a string representing an html table including one column per supplied field and one row per each selected dataSection.
 *
 * The header of the field the table is ordered by is marked with an arrow. The table contains value of
 * each field for each row. In addition if totals are required extra row is provided containing the totals.
 */
public class ReportSummaryRenderer implements SectionRenderer {
    private static final String loggerName = "ReportSummarySectionBuilder";

    //declared fields
    private final ReportSummarySection section;         //What does this section should look like
    private final HtmlHelper2 formatter;                //Representation of the html template for the section
    private final int rowLimit;                         //Limit on the number of rows to show
    private final ReportConfig reportConfig;
    private final ReportRenderContext renderContext;
    private final AggregationParser aggregationParser;
    /**
     * Applied to the trend query options in insertion order, before the trend query is issued.
     */
    private final List<Consumer<ReportOptions.ReportOptionsBuilder>> consumers = new ArrayList<>();

    /**
     * Create a new dataSection renderer for the summary sections.
     *
     * @param section Defines the json search request used to generate the dataSection
     * @param reportConfig Renderer configuration (css style, html template, formatters, etc)
     */
    public ReportSummaryRenderer (ReportSummarySection section, ReportConfig reportConfig, ReportRenderContext renderContext) {
        this.section = section;
        this.reportConfig = reportConfig;
        this.renderContext = renderContext;
        // A positive section size can only raise the limit: global 20 with section size 50 gives
        // 50, and section size 10 keeps 20.
        if( section.sizeGet() > 0) {
            // If the limit on just this section is bigger then the global limit apply it
            // otherwise the global limit is bigger so use that
            this.rowLimit = Math.max(reportConfig.getSettings().getRowLimit(), section.sizeGet());
        } else {
            this.rowLimit = reportConfig.getSettings().getRowLimit();
        }
        this.formatter = renderContext.getFormatter();
        this.aggregationParser = new AggregationParser(section.dataKeyGet());
    }

    public ReportSummaryRenderer addConsumer(Consumer<ReportOptions.ReportOptionsBuilder> consumer) {
        this.consumers.add(consumer);
        return this;
    }

    /**
     * Filter out rows with all values set to zero (trivial report sections)
     * @param rows List of all aggregation hits (rows) of the dataSection
     * @return Subset of the hits with at least one non zero value
     */
    private Collection<JSONObject> filterNonZero(Collection<JSONObject> rows) {
        // A row survives when any configured field is strictly positive. Missing or non-numeric
        // fields count as 0.0, so rows holding only negatives are dropped too.
        Collection<JSONObject> result = rows.stream()
                .filter(  value -> {
                    return section.fieldsGet()
                            .stream()
                            .map(field -> value.optDouble(field.keyGet(), 0.0))
                            .filter(number -> number > 0.0)
                            .findAny()
                            .isPresent();
                        }
                ).collect(Collectors.toList());
        // When nothing survives but the section has a trend key, all rows are kept unfiltered.
        if(result.isEmpty() && section.trendFilterKeyGet() != null) {
            return rows;         // section has trend present so do not filter
        } else {
            return result;
        }
    }

    /**
     * Limits the number of rows to the max size of the dataSection.  If the configuration has an "others" label the remaining
     * rows are merged into an "other" row.  Otherwise no "other" row present
     *
     * @param values List of all aggregation hits
     * @return list of first "rowLimit" hits + 1 summary element
     */
    private Collection<JSONObject> limitRows(Collection<JSONObject> values) {
        // Example: 12 rows with limit 10 and an others label give 10 rows plus one others row
        // merging the numbers of rows 11 and 12. Without the label, rows 11 and 12 are dropped.
        if( values.size() <= rowLimit) {
            return values;
        } else {
            if( section.othersGet() == null) {
                return values.stream().limit(rowLimit).collect(Collectors.toList());
            } else {
                JSONObject others = new JSONObject();
                values.stream().skip(rowLimit).forEach(row -> aggregationParser.mergeNumbers(others, row));
                // The others row takes the localized label as its key, which resolveExcludedKeys
                // uses to keep it out of computed fields.
                others.put("key", ReportUtilities.resolveLocalizedLabel(section.othersGet(), reportConfig.getSettings().getLocale()));
                Collection<JSONObject> limitedRows = values.stream().limit(rowLimit).collect(Collectors.toList());
                limitedRows.add(others);
                return limitedRows;
            }
        }
    }

    private Collection<String> resolveExcludedKeys(Collection<String> keys) {
        Collection<String> excludedSet = keys.stream().map(key -> {
            // A key written as $name$ is replaced by the report parameter name; if that parameter
            // is absent the key is kept literally, dollars included.
            if( key.startsWith("$") && key.endsWith("$")) {
                return renderContext.getReportParams().getOrDefault(key.substring(1, key.length() -1), key);
            } else {
                return key;
            }
        }).collect(Collectors.toSet());
        // The others row is always excluded from computed fields.
        if(section.othersGet() != null) {
            excludedSet.add(ReportUtilities.resolveLocalizedLabel(section.othersGet(), reportConfig.getSettings().getLocale()));
        }
        return excludedSet;
    }

    /**
     * Stores value, percent of total, highest value and optional style for each positive,
     * non-excluded row. Example: values 30 and 50 plus an others row of 20 give 30% and 50%, and
     * the others row keeps its raw data. Non-excluded rows with zero or missing value are dropped
     * from the result.
     */
    private Collection<JSONObject> computePercentages(Collection<JSONObject> values, ReportComputedField field) {
        // Total and highest are taken over all rows, excluded ones included, so the shown
        // percentages can add up to less than 100.
        final AtomicDouble total = new AtomicDouble(0.0);
        final AtomicDouble highest = new AtomicDouble(0.0);
        values.stream().forEach(value -> {
            final double rowValue = value.optDouble(field.dataKeyGet(), 0.0);
            total.addAndGet(rowValue);
            highest.set(Math.max(highest.get(), rowValue));
        });

        //Resolve any parameters in the excluded key list
        Collection<String> excludedSet = resolveExcludedKeys(field.excludedKeysGet());
        // Excluded rows are appended after the computed rows, in their original order.
        final Collection<JSONObject> others = values.stream()
                .filter(value -> excludedSet.contains(value.optString(field.labelKeyGet(), "")))
                .collect(Collectors.toList());
        Collection<JSONObject> result = new ArrayList<>();
        values.stream()
                .filter(value -> value.optDouble(field.dataKeyGet(), 0.0) > 0.0)
                .filter(value -> !excludedSet.contains(value.optString(field.labelKeyGet(), "")))
                .forEach(value -> {
                    final double rowValue = value.getDouble(field.dataKeyGet());
                    final double percent = (rowValue * 100.0 / total.get());
                    final JSONObject percentData = new JSONObject();
                    percentData.put("highest", highest.get());
                    percentData.put("percent", percent);
                    percentData.put("value", rowValue);
                    if(field.styleKeyGet() != null) {
                        percentData.put("style", value.optString(field.styleKeyGet(), null));
                    }
                    // The input row is modified in place; the computed object goes under the field
                    // key, which may differ from the data key.
                    value.put(field.keyGet(), percentData);
                    result.add(value);
                });
        result.addAll(others);
        return result;
    }

    /**
     * Trend percent is (current - previous) * 100 / previous: current 150 against previous 100
     * gives 50. Rows where either value is not positive get no computed entry but stay in the
     * result. Excluded rows go last.
     */
    private Collection<JSONObject> computeTrends(Collection<JSONObject> values, ReportComputedField field) {
        //Resolve any parameters in the excluded key list
        Collection<String> excludedSet = resolveExcludedKeys(field.excludedKeysGet());
        final Collection<JSONObject> others = values.stream()
                .filter(value -> excludedSet.contains(value.optString(field.labelKeyGet(), "")))
                .collect(Collectors.toList());

        Collection<JSONObject> result = new ArrayList<>();
        // Starts at zero, so when every trend is negative the reported highest is 0.
        final AtomicDouble highest = new AtomicDouble(0.0);
        values.stream()
                .filter(value -> ! excludedSet.contains(value.optString(field.labelKeyGet(), "")))
                .forEach(value -> {
                    double rowValue = value.optDouble(field.dataKeyGet(), 0.0);
                    double trendRowValue = value.optDouble("trend." + field.dataKeyGet(), 0.0);
                    if(rowValue > 0 && trendRowValue > 0) {
                        double percentTrend = ((rowValue - trendRowValue) * 100.0 / trendRowValue);
                        highest.set(Math.max(percentTrend, highest.get()));
                        final JSONObject percentData = new JSONObject();
                        percentData.put("percent", percentTrend);
                        percentData.put("value", percentTrend);     //ease with the generic content render to have sort value in both percent and value
                        if(field.styleKeyGet() != null) {
                            percentData.put("style", value.optString(field.styleKeyGet(), null));
                        }
                        value.put(field.keyGet(), percentData);
                    }
                    result.add(value);
        });
        // Highest is known only after the full pass, so it is written afterwards into every row
        // that carries the field key.
        values.stream()
                .filter(value -> value.has(field.keyGet()))
                .map(value -> value.getJSONObject(field.keyGet()))
                .forEach(percent -> percent.put("highest", highest.get()));
        result.addAll(others);
        return result;
    }

    /**
     * Returns an empty JSON object when the aggregation is not found, the query fails or the
     * response cannot be parsed, so no exception reaches the caller.
     */
    private JSONObject queryServer(ReportQueryConfig queryConfig, ReportOptions options) {
        final String methodName = "queryServer";
        try {
            ReportSearchQuery searchQuery = ReportUtilities.buildSearchRequest(queryConfig, options, reportConfig.getReport());
            Optional<String> trendQuery = rebuildAggregations(section.dataKeyGet(), searchQuery.getBody());
            if( ! trendQuery.isPresent()) {
                if( AppLogger.getInstance().isErrorEnabled()) AppLogger.getInstance().error(loggerName, methodName, String.format("ERROR: Unable to extract trend query for %s from %s.", section.dataKeyGet(), searchQuery.getBody()));
                return new JSONObject();
            } else {
                // The trend query carries only this section's aggregation.
                RestRequest request = new ServerSearchQuery(searchQuery.getMethod(), searchQuery.getPath(), trendQuery.get());
                if (AppLogger.getInstance().isDebugEnabled()) AppLogger.getInstance().debug(loggerName, methodName, String.format("Report Query:" + request.getBody()));      //Debug only
                String response = reportConfig.getReport().getLayout()
                        .create(reportConfig.getReport().getFilter())
                        .execute(request);
                return new JSONObject(response);
            }
        } catch(QueryException | JSONException e) {
            if( AppLogger.getInstance().isErrorEnabled()) AppLogger.getInstance().error(loggerName, methodName, String.format("ERROR: Unable to query es server. " + e));
            return new JSONObject();
        }
    }


    /**
     *
     * @param name The requested name of the aggregation key
     * @param object Json request to searth the aggregation key
     * @return Optional of the matching aggregation json object (eg {name: {terms: {'field': xxxxx}}} or an empty optional if the aggregation is not found
     */
    private static Optional<JSONObject> findAggregation(String name, JSONObject object) {
        // Depth-first: for each key in iteration order, a name match is returned; otherwise the
        // search descends into that key's nested aggregations before trying the next key. A deep
        // match under an earlier key therefore wins over a top-level match under a later key.
        Iterator<String> itrKeys = object.keys();
        while(itrKeys.hasNext()) {
            String key = itrKeys.next();
            if(name.equals(key)) {
                return Optional.ofNullable(object.optJSONObject(name));
            } else {
                JSONObject newObject = object.optJSONObject(key);
                if(newObject != null) {
                    JSONObject aggregations = newObject.optJSONObject("aggregations");
                    if( aggregations != null) {
                        Optional<JSONObject> result = findAggregation(name, aggregations);
                        if( result.isPresent()) {
                            return result;
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Keep just the named aggregation in the query and filter out secondary table aggregations if any
     * @param query Full query json object
     * @param name Name of the aggregation to extract
     * @return  Query with just the named aggregation, or empty if the aggregation is not found
     */
    private static Optional<String> rebuildAggregations(String name, String query) {
        // A body that is not a JSON object throws JSONException, which queryServer catches.
        JSONObject queryJson = new JSONObject(query);
        JSONObject aggregations = queryJson.optJSONObject("aggregations");
        JSONObject universal = new JSONObject();
        if( aggregations != null) {
            // Every original aggregation is removed; only the named one is put back, at the top
            // level, even when it was nested.
            queryJson.remove("aggregations");
            findAggregation(name, aggregations)
                    .ifPresent(json -> {
                        // Table names are collected first and removed afterwards, so the key
                        // iterator is not changed while it runs.
                        Set<String> tables = new HashSet<>();
                        final JSONObject newAgg = json.optJSONObject("aggregations");
                        if( newAgg != null) {
                            //scan for tables
                            newAgg.keys().forEachRemaining(key -> {
                                String currKey = key.toString();
                                // Sub-aggregations whose name ends in _table are removed from the
                                // named aggregation before it is queried.
                                if( currKey.endsWith("_table")) {
                                    tables.add(currKey);
                                }
                            });
                            tables.stream().forEach(newAgg::remove);      //Remove any requests for tables from report section
                        }
                        universal.put(name, json);
                        queryJson.put("aggregations", universal);
                    });
        }
        // An empty holder means the query had no aggregations object or the name was not found.
        return universal.length() > 0 ? Optional.of(queryJson.toString()) : Optional.empty();
    }

    /**
     * Queries the report over the trend period, restricted to the keys of the shown rows. It then
     * copies every field of the matching trend row onto the shown row as trend.<field>.
     */
    private Collection<JSONObject> applyTrendData(Collection<JSONObject> rows) {

        //build new options for trend data
        ReportOptions.ReportOptionsBuilder options = ReportOptions.builderFrom(reportConfig.getOptions())
                .setStartDate(renderContext.getTrendStart())
                .setEndDate(renderContext.getTrendEnd());

        //Filters to just the rows shown on the report
        consumers.add(op -> {
            // Only reached when trendFilterKeyGet is non-null; switching on a null string would
            // throw NullPointerException.
            switch (section.trendFilterKeyGet()) {
                case "group" : op.setMetrics(rows.stream().map(row -> row.optString("key")).collect(Collectors.toSet()));
                    break;
                case "username" : op.setDimensions(rows.stream().map(row -> row.optString("key")).collect(Collectors.toSet()));
                    break;
                case "category" : op.setHiddenFilters(rows.stream().map(row -> row.optString("key")).collect(Collectors.toSet()));
                    break;
                // url keys go through the domain filter, the same as domain.
                case "url" :
                case "domain" : op.setSortFields(rows.stream().map(row -> row.optString("key")).collect(Collectors.toSet()));
                    break;
                default:                        //do not filter anything
            }
        });

        //Apply any trend query options that may have been set
        consumers.stream().forEach(c -> c.accept(options));

        //Issue query
        JSONObject queryResults = queryServer(renderContext.getReport().queryGet(), options.build());
        Collection<JSONObject> trendRows = aggregationParser.extractHits(queryResults);
        // With no trend results, the rows are returned without any trend fields.
        if( trendRows.isEmpty()) {
            return rows;
        }
        // Trend rows must have distinct keys; toMap throws IllegalStateException on a duplicate.
        Map<String, JSONObject> trendMap = trendRows.stream().collect(Collectors.toMap(row -> row.optString("key"), row -> row));

        rows.stream()
                .forEach(row -> {
                    // A row with no trend counterpart gets no trend fields.
                    JSONObject trendRow = trendMap.getOrDefault(row.optString("key"), new JSONObject());
                    Iterator<String> keys = trendRow.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        // Stored under a flat key containing a dot, which computeTrends reads back
                        // as trend.<dataKey>.
                        row.put("trend." + key, trendRow.get(key));
                    }
                });
        return rows;
    }

    /**
     * Computed fields run in configuration order, each on the previous output. Rows excluded by
     * one field are moved to the end for all later fields.
     */
    private Collection<JSONObject> applyComputedFields(Collection<JSONObject> rows, Collection<ReportComputedField> computedFields) {
        Collection<JSONObject> result = rows;
        for(ReportComputedField computedField : computedFields) {
            // Any computation other than PERCENTAGE is treated as a trend.
            if( computedField.computationGet() == ReportComputedField.COMPUTATION.PERCENTAGE) {
                result = computePercentages(result,  computedField);
            } else {
                result = computeTrends(result, computedField);
            }
        }
        return result;
    }

    /**
     * Transforms data rows into presentable rows
     *
     * @param results Aggregation results
     * @return collection of hits with trend data, computed fields and the totals row if required
     */
    private Collection<JSONObject> prepareRows(Collection<JSONObject> results) {
        // Filtering runs before limiting, so the limit counts only non-zero rows and the others
        // row merges only non-zero rows.
        Collection<JSONObject> rows = limitRows(filterNonZero(results));

        // The minimum is compared with the limited rows, including any others row.
        if( section.minimumSizeToBuildGet() > 0 && rows.size() < section.minimumSizeToBuildGet()) {
            if( AppLogger.getInstance().isDebugEnabled()) AppLogger.getInstance().debug(loggerName, "supplementReportData",
                    String.format("Do not show section for data %s because number of entries %d less than minimum required %d",
                            section.dataKeyGet(), rows.size(), section.minimumSizeToBuildGet() ));
            return Collections.emptyList();
        }
        // The totals row is created here but filled after trend and computed fields are applied,
        // so it merges the rows as they stand then.
        final Optional<JSONObject> totals;
        if( section.totalsGet() != null) {
            JSONObject totalRow = new JSONObject();
            totalRow.put("key", ReportUtilities.resolveLocalizedLabel(section.totalsGet(), reportConfig.getSettings().getLocale()));
            totals = Optional.of(totalRow);
        } else {
            totals = Optional.empty();
        }

        //Apply any trend data to rows
        if( section.trendFilterKeyGet() != null) {
            rows = applyTrendData(rows);
        }

        //Apply and percentage or trend calculations if any
        rows = applyComputedFields(rows, section.computedFieldsGet());

        // Rows are numbered from 1 in display order; the totals row gets no count.
        final AtomicInteger rowIdx = new AtomicInteger(0);
        rows.stream()
                .forEachOrdered(row -> {
                    totals.ifPresent(total -> aggregationParser.mergeNumbers(total, row));
                    row.put("count", rowIdx.incrementAndGet());
                });

        // An empty table gets no totals row.
        if( ! rows.isEmpty()) {
            totals.ifPresent(rows::add);
        }
        return rows;
    }

    /**
     * Formats a cell value for display on the customer report.
     *
     * @param field Field configuration for the cell being rendered
     * @param formattedData Cell value taken from one of the aggregated rows
     * @return Formatted cell value.
     */
    private String formatCell(ReportColumnConfig field, String formattedData) {
        String content = formatter.getContentRenderer().apply(field.formatterGet()).apply(formattedData);
        // A drill-down link is added only when a watermark is set, and never to a cell whose text
        // equals the rendered totals or others label.
        if( reportConfig.getOptions().getWatermark() != null && field.drilldownGet() != null
                && ! formattedData.equals(ReportUtilities.resolveLocalizedLabel(section.totalsGet(), reportConfig.getSettings().getLocale()))
                && ! formattedData.equals(ReportUtilities.resolveLocalizedLabel(section.othersGet(), reportConfig.getSettings().getLocale()))) {
            Map<String, String> values = new HashMap<>();
            values.put("key", formattedData);
            // The key placeholder is filled inside the JSON text of the drill-down parameters.
            String rptParams = new JSONObject(field.drilldownGet().reportParamsGet()).toString();
            rptParams = QueryTemplates.fillTemplate(rptParams, values);
            // Base64 keeps the quotes and brackets of the JSON out of the HTML attribute.
            rptParams = Base64.getEncoder().encodeToString(rptParams.getBytes(StandardCharsets.UTF_8));
            content = String.format("<a class=\"rptLink\" data-rptdata=\"%s\" href=\"#\">%s</a>",
                    rptParams, content);
        }
        return content;
    }

    /**
     * Only the column whose key equals the order-by key gets the down arrow.
     */
    private String sortIndicator(ReportColumnConfig column, String sortedBy) {
        if( column == null || null == sortedBy ) {
            return "";
        } else if( sortedBy.equals(column.keyGet())) {
            return "&#x25bc;";           //down arrow
        } else {
            return "";
        }
    }

    /**
     * The section as delimited text (a CSV report): its title, the column labels and a line a row,
     * each cell as its field's formatter gives it.
     */
    private String renderText(Collection<JSONObject> rows) {
        if( rows.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        CsvTableBuilder table = new CsvTableBuilder(text::append);
        table.setTableTitle(ReportUtilities.resolveLocalizedLabel(section.titleGet(), reportConfig.getSettings().getLocale()));
        section.fieldsGet().forEach(field -> table.addField(field.keyGet(),
                ReportUtilities.resolveLocalizedLabel(field.labelGet(), reportConfig.getSettings().getLocale()),
                value -> formatter.getContentRenderer().apply(field.formatterGet()).apply((String) value)));
        table.start();
        rows.forEach(row -> table.accept(row.keySet().stream().collect(Collectors.toMap(key -> key, row::optString))));
        table.stop(Optional.empty());
        return text.toString();
    }

    @Override
    public String render(JSONObject results) {
        // Nothing is rendered, not even the header, when there are no hits or when preparing them
        // leaves no rows.
        Collection<JSONObject> rows = aggregationParser.extractHits(results);
        if( rows.isEmpty()) {
            return "";
        }
        if( reportConfig.getOptions().isHideEmpty()) {
            return renderText(prepareRows(rows));
        }

        //Build table headers
        StringBuilder sectionBuilder = new StringBuilder();
        // Takes a sequence number from the shared context for the section id.
        sectionBuilder.append(
                QueryTemplates.fillTemplate(formatter.getSummaryTitle(),
                        Arrays.asList(
                                ReportUtilities.resolveLocalizedLabel(section.titleGet(), reportConfig.getSettings().getLocale()),
                                section.anchorGet() != null ? ReportUtilities.resolveLocalizedLabel(section.anchorGet(), reportConfig.getSettings().getLocale()) : "",
                                "filterSection" + renderContext.nextSequence()
                        )));
        sectionBuilder.append("<tr>\n");
        section.fieldsGet()
                .stream()
                .forEachOrdered(field -> sectionBuilder.append(
                        QueryTemplates.fillTemplate(formatter.getSummaryHeader(),
                                Arrays.asList(
                                        field.styleGet(),
                                        ReportUtilities.buildLabelWithTooltip(field.labelGet(), Optional.ofNullable(field.hoverGet()), reportConfig.getSettings().getLocale()) + sortIndicator(field, section.orderByGet())))));
        sectionBuilder.append("</tr>\n");

        //build the rows of the table
        final Collection<JSONObject> preparedRows = prepareRows(rows);
        if( preparedRows.isEmpty()) {
            return "";
        }
        final AtomicInteger rowIdx = new AtomicInteger(0);
        preparedRows.stream()
                .forEachOrdered(row -> {
                    StringBuilder rowBuilder = new StringBuilder();
                    // Parity counts from 1: the first row is DataOff and the second is DataOn.
                    String rowStyle = rowIdx.incrementAndGet() % 2 == 0 ? "DataOn" : "DataOff";
                    rowBuilder.append(QueryTemplates.fillTemplate(formatter.getSummaryDataRowStart(), Collections.singletonList(rowStyle)));

                    // Any style containing right gives a right-aligned cell; a null style counts
                    // as empty.
                    section.fieldsGet()
                            .stream()
                            .forEachOrdered(field -> rowBuilder.append(
                                    QueryTemplates.fillTemplate(formatter.getSummaryData(),
                                            Arrays.asList(
                                                    Optional.ofNullable(field.styleGet()).orElse("").contains("right") ? "align=\"right\"" : "",
                                                    formatCell(field, row.optString(field.keyGet(), ""))))));

                    rowBuilder.append(QueryTemplates.fillTemplate(formatter.getSummaryDataRowEnd(), Collections.emptyList()));
                    sectionBuilder.append(rowBuilder);
                });
        sectionBuilder.append(formatter.getSummaryFooter());
        return sectionBuilder.toString();
    }
}
