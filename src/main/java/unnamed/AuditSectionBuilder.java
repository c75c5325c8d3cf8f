package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import wc.reporter.reports.components.ReportColumnConfig;
import wc.reporter.reports.components.ReportLabel;
import wc.reporter.reports.components.ReportSection;

/**
 * Constructs an AuditSection based on the provided definition and data specified 
 * in the configuration.
 *
 */
public class AuditSectionBuilder implements SectionRenderer {

	private static final String builderName = "ReportAuditSectionBuilder";

	//Represents the total records returned and displayed for this section.
	private final AtomicInteger rowCount;
	private final ReportSection section;
	private final ReportRenderContext context;
	private final ReportConfig settings;
	private final PagedQueryClient esClient;
	private int maxRows;
	private JSONObject lastResponse = null;
	private final int sectionIndex;
	private final boolean urlSection;

	/**
	 * Instantiates an AuditSectionBuilder to build the html for a section with the
	 * definition represented in section, using the data in the context and
	 * settings. Constructed section display represents a table with the specified
	 * columns where the available data in context is formatted based on rules
	 * specified in formatter.
	 *
	 * @param settings The configuration of this report.
	 * @param context A report build context that provides for sharing state across
	 * the report build.
	 */
	public AuditSectionBuilder(ReportSection section, ReportConfig settings, ReportRenderContext context) {
		this.rowCount = new AtomicInteger(0);
		this.section = section;
		this.settings = settings;
		this.context = context;
		// Each section gets a distinct index, used in the filter element ids and script callbacks
		// of this section.
		this.sectionIndex = this.context.nextSequence();
		esClient = new PagedQueryClient(settings.getReport().getLayout(), settings.getReport().getFilter());
		this.maxRows = this.settings.getSettings().getRowLimit();
		// A positive section size can only lower the configured maximum. For example, size 50 with
		// maxRows 200 gives 50 rows. Size 0 keeps the configured maximum.
		if (section.sizeGet() > 0) {
			this.maxRows = Math.min(section.sizeGet(), this.settings.getSettings().getRowLimit());
		}
		String type = this.settings.getOptions().getSectionTitle();
		// In full and text reports, URL columns may wrap (see buildStyle).
		this.urlSection = (ReportOptions.isFullType(type) || ReportOptions.isTextType(type));
	}

	/**
	 * Each call fetches the next page from the paged client and stores the raw response in
	 * lastResponse. Returns null when the query or parsing fails.
	 */
	private Collection<JSONObject> queryServer() {
		String method = "queryServer";
		try {
			ReportSearchQuery query = ReportUtilities.buildSearchRequest(section.queryGet(), settings.getOptions(), settings.getReport());
			if (AppLogger.get().isTraceEnabled()) {
				AppLogger.get().trace(builderName, method, (String.format("Section Query:" + query.getBody())));
			}
			HitsParser hitParser = new HitsParser();
			lastResponse = new JSONObject(esClient.fetchPage(query));
			return hitParser.extractHits(lastResponse);
		} catch (QueryException | JSONException e) {
			if (AppLogger.get().isErrorEnabled()) {
				AppLogger.get().error(builderName, method, String.format("ERROR: Unable to query es server. " + e));
			}
			return null;
		}
	}

	/**
	 * Returns an empty string unless at least one column produced a filter control. Without that
	 * check, an empty filter row would be added.
	 */
	private String buildFilterRow(JSONObject data) {
		StringBuilder buffy = new StringBuilder();
		AtomicBoolean addFilters = new AtomicBoolean(false);
		buffy.append("<tr>\n");
		final AtomicInteger columnIndex = new AtomicInteger(0);
		section.fieldsGet().stream().forEachOrdered((ReportColumnConfig t) -> {
			int colIndex = columnIndex.getAndIncrement();
			buffy.append("<td class=\"Label\">");
			if (t.filterGet() == null) {
				buffy.append("&nbsp;");
			} else if (t.filterGet().keyGet() == null) {
				buffy.append("\n\t<input type=\"text\" name=\"").append(t.filterGet().nameGet()).
						append("\" class=\"filterTxt\" data-col=\"").append(colIndex).
						append("\" onkeyup=\"doneTyping(").append(sectionIndex).append(")\" onkeydown=\"isTyping()\"/>");
				addFilters.set(true);
			} else {
				SortedAggregationParser hitParser = new SortedAggregationParser(t.filterGet().keyGet());
				Collection<JSONObject> options = hitParser.extractHits(data);
				// With one option or none, filtering is pointless, so the cell is left empty.
				if (options.size() > 1) {
					Map<String, String> filterOptions = new LinkedHashMap<>();
					//Pre-populate with All
					filterOptions.put("All", "");
					Function<String, String> formatter = context.getFormatter().getContentRenderer().apply(t.formatterGet());
					//Add hits
					options.stream().filter(x -> !x.optString("key", "").isEmpty()).map((JSONObject x) -> x.optString("key")).map(formatter).forEachOrdered(x -> filterOptions.put(x, x));
					buffy.append(context.getFormatter().buildFilterDropdown(t.filterGet().nameGet(), colIndex, ("updateSectionFilter(" + sectionIndex + ")"), filterOptions.entrySet()));
					addFilters.set(true);
				}
			}
			buffy.append("</td>\n");
		});
		buffy.append("</tr>\n");
		if (addFilters.get()) {
			return buffy.toString();
		} else {
			return "";
		}
	}

	/**
	 * Renders an AuditSection populated with the provided data and appended to an
	 * buffer.
	 *
	 * @param data query response data
	 */
	@Override
	public String render(JSONObject data) {
		// If the first query fails, data stays as lastResponse and is used for the filter row and
		// the hit total.
		lastResponse = data;
		StringBuilder buffy = new StringBuilder();
		buffy.append(QueryTemplates.format(ReportUtilities.resolveLabel(new ReportLabel("", "title", "rbAudit")), Arrays.asList(ReportUtilities.resolveLocalizedLabel(section.titleGet(), settings.getSettings().getLocale()),
				(section.anchorGet() != null) ? ReportUtilities.resolveLocalizedLabel(section.anchorGet(), settings.getSettings().getLocale()) : "", "filterSection" + sectionIndex)));
		//Display columns
		buffy.append("<tr>\n");
		section.fieldsGet().stream().forEachOrdered(t -> {
			buffy.append(QueryTemplates.format(this.context.getFormatter().getSummaryHeader(), Arrays.asList(t.styleGet(), ReportUtilities.buildLabelWithTooltip(t.labelGet(), Optional.ofNullable(t.hoverGet()), settings.getSettings().getLocale()))));
		});
		buffy.append("</tr>\n");
		//Build section rows;
		Collection<JSONObject> sectionData = this.queryServer();
		buffy.append(this.buildFilterRow(this.lastResponse));
		//A failed query yields null and ends the rows.
		while (sectionData != null && sectionData.size() > 0) {
			buffy.append(this.buildDataRows(section.fieldsGet(), sectionData));
			if (rowCount.get() >= maxRows) {
				break;
			}
			sectionData = queryServer();
		}
		//Add end rows when not all hits are shown
		JSONObject hitsObject = this.lastResponse.optJSONObject("hits");
		// The end rows are added only when fewer rows were rendered than the response's hit total.
		if (hitsObject != null && rowCount.get() < hitsObject.optLong("total", 0L)) {
			buffy.append(this.buildEndRows());
		}
		esClient.close();
		buffy.append(this.context.getFormatter().getSummaryFooter());
		// Publishes the rendered row count as a report parameter for use elsewhere in the report.
		context.getReportParams().put("results.totalUrlsInReport", Integer.toString(rowCount.get()));
		return buffy.toString();
	}

	/**
	 * Every cell is nowrap, except the url column in a URL section. Right alignment is added when
	 * the column style mentions "right". With no style, an empty string is returned.
	 */
	private static String buildStyle(ReportColumnConfig columnConfig, boolean urlSection) {
		StringBuilder styleBuffy = new StringBuilder();
		if (!columnConfig.keyGet().equals("url") || !urlSection) {
			styleBuffy.append("white-space: nowrap;");
		}
		styleBuffy.append((Optional.ofNullable(columnConfig.styleGet()).orElse("")).contains("right") ? "align: right;" : "");
		return (styleBuffy.length() == 0) ? "" : "style=\"" + styleBuffy.toString() + "\"";
	}

	/**
	 * Constructs the rows of the section for the provided data.
	 *
	 * @param columns the columns of the section
	 * @param data the hits to render as rows
	 * @return the rendered rows
	 */
	private StringBuilder buildDataRows(Collection<ReportColumnConfig> columns, Collection<JSONObject> data) {
		StringBuilder rows = new StringBuilder();
		// The limit spans pages. With maxRows 100 and 90 rows already rendered, only 10 rows of
		// this page are used.
		data.stream().limit(maxRows - rowCount.get()).forEachOrdered(t -> {
			// Each hit is numbered from 1 under "count". Rows alternate DataOff, DataOn, DataOff
			// for counts 1, 2, 3.
			t.put("count", rowCount.incrementAndGet());
			StringBuilder buffy = new StringBuilder();
			String rowStyle = rowCount.get() % 2 == 0 ? "DataOn" : "DataOff";
			buffy.append(QueryTemplates.format(this.context.getFormatter().getSummaryDataRowStart(), Arrays.asList(rowStyle)));
			section.fieldsGet().stream().forEachOrdered(column -> {
				buffy.append(QueryTemplates.format(this.context.getFormatter().getSummaryData(), Arrays.asList(buildStyle(column, urlSection), (context.getFormatter().getContentRenderer().apply(column.formatterGet())).apply(t.optString(column.keyGet(), "")))));
			});
			buffy.append(QueryTemplates.format(this.context.getFormatter().getSummaryDataRowEnd(), Collections.emptyList()));
			rows.append(buffy);
		});
		return rows;
	}

	private StringBuilder buildEndRows() {
		StringBuilder buffy = new StringBuilder();
		buffy.append("<tr class=\"DataEndRow noResults\" style=\"display:none\">");
		buffy.append("<td>&nbsp;</td><td>No matching results</td>");
		buffy.append("</tr>\n");
		buffy.append("<tr class=\"DataEndRow maxReached\">");
		buffy.append("<td>&nbsp;</td><td>URL limit reached</td>");
		buffy.append("</tr>\n");
		return buffy;
	}

}
