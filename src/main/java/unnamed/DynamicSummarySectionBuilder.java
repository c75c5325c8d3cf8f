/*
 * Renders one summary block per bucket of a parent aggregation. The constructor resolves the
 * configured filter labels into filterKeys. render pulls the parent buckets out of the search
 * result and keeps those that carry the data key and pass the filter. For each kept bucket it
 * builds a titled copy of the section (buildSection) and a narrowed query (buildQuery), which a
 * ReportSummaryRenderer turns into output. The blocks are then joined in case-insensitive key
 * order.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import wc.reporter.reports.components.DynamicSummarySection;
import wc.reporter.reports.components.ReportLabel;
import wc.reporter.reports.components.ReportSummarySection;

public class DynamicSummarySectionBuilder implements SectionRenderer {
  private static final String sectionName = DynamicSummarySectionBuilder.class.getSimpleName();
  private final DynamicSummarySection section;
  private final HtmlHelper2 formatter;
  private final ReportConfig context;
  private final ReportRenderContext renderState;
  private final AggregationParser parentParser;
  /**
   * Localized filter labels, compared with each bucket's "key"; when the set is empty, every
   * bucket passes.
   */
  private final Collection<String> filterKeys = new HashSet<>();

  public DynamicSummarySectionBuilder(DynamicSummarySection section, ReportConfig context, ReportRenderContext renderState) {
    this.section = section;
    this.context = context;
    this.renderState = renderState;
    this.formatter = renderState.getFormatter();
    // The parser reads the parent aggregation named by the section's parent key.
    this.parentParser = new AggregationParser(section.parentKeyGet());

    section.filtersGet().stream()
           .map(label -> ReportUtilities.resolveLocalizedLabel(label, context.getSettings()
                                                                             .getLocale()))
           .forEach(filterKeys::add);
  }


  /**
   * Makes a copy of the section whose title and drilldown parameters can refer to the bucket's own
   * fields. Every field except the data key becomes a "parent.<field>" replacement, so a bucket
   * {"key":"Finance","doc_count":12,...} gives parent.key=Finance and parent.doc_count=12.
   */
  private ReportSummarySection buildSection(JSONObject hit) {
    ReportSummarySection sectionConfig = section.cloneSection();
    Map<String, String> replacements = new HashMap<>();
    Iterator<String> jsonKeys = hit.keys();
    //store the bucket json response
    while (jsonKeys.hasNext()) {
      String key = jsonKeys.next();
      // The data key holds the nested aggregation rather than a scalar, so it is left out of the
      // replacements.
      if (!section.dataKeyGet().equals(key)) {
        replacements.put("parent." + key, hit.optString(key));
      }
    }

    sectionConfig.titleSet(new ReportLabel(QueryTemplates.replacePlaceholders(section.titleGet()
                                                                   .labelGet(), replacements)));

    // Drilldown parameters are copied only when a watermark is set and the parent drilldown has
    // parameters. Each such parameter is resolved against this bucket's replacements and put into
    // every field drilldown of the copy.
    if (context.getOptions().getWatermark() != null) {
      if (section.parentDrilldownGet() != null && !section.parentDrilldownGet()
                                                         .reportParamsGet()
                                                         .isEmpty()) {
        sectionConfig.fieldsGet()
                     .stream()
                     .filter(field -> field.drilldownGet() != null)
                     .map(field -> field.drilldownGet())
                     .forEach(drilldown -> {
                       section.parentDrilldownGet()
                              .reportParamsGet()
                              .entrySet()
                              .stream()
                              .forEach(entry -> drilldown.reportParamsPut(entry.getKey(),
                                                                          QueryTemplates.replacePlaceholders(entry.getValue(),
                                                                                           replacements

                                           )));
                     });
      }
    }

    return sectionConfig;
  }

  /**
   * Builds a result shaped like {"aggregations":{<dataKey>: <bucket's nested aggregation>}}, so
   * the summary renderer sees only this bucket's data.
   */
  private JSONObject buildQuery(JSONObject hit) {

    JSONObject query = new JSONObject();
    JSONObject aggs = new JSONObject();
    aggs.put(section.dataKeyGet(), hit.optJSONObject(section.dataKeyGet()));
    //if we have injected a classification id that should be used in this query
    JSONObject parentDataAgg = hit.optJSONObject(section.dataKeyGet());
    // When the parent bucket carries a "classification", each inner bucket without one gets
    // {"buckets":[{"key": <classification>}]}, and inner buckets that already have one keep
    // theirs. The inner buckets are changed in place inside the hit, and the query holds that same
    // nested object.
    if (parentDataAgg != null && hit.has("classification")) {
      JSONObject classificationFilters = new JSONObject();
      JSONArray classificationBuckets = new JSONArray();
      JSONObject classificationBucket = new JSONObject();
      classificationBucket.put("key", hit.opt("classification"));
      classificationBuckets.put(classificationBucket);
      classificationFilters.put("buckets", classificationBuckets);
      JSONArray buckets = parentDataAgg.optJSONArray("buckets");
      if (buckets != null) {
        for (int b = 0; b < buckets.length(); b++) {
          JSONObject bucket = buckets.getJSONObject(b);
          if (!bucket.has("classification")) {
            bucket.put("classification", classificationFilters);
          }
        }
      }
    }
    query.put("aggregations", aggs);
    return query;
  }

  @Override
  public String render(final JSONObject result) {

    // No parent buckets means no output at all, not even an empty wrapper.
    Collection<JSONObject> hits = parentParser.extractHits(result);
    if (hits.isEmpty()) {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    // Ordering ignores case, so keys that differ only by case share one entry, and the later
    // bucket's rendering replaces the earlier one.
    Map<String, String> summarySections = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    hits.stream()
        .filter(bucket -> bucket.has(section.dataKeyGet()))
        .filter(bucket -> filterKeys.isEmpty() || filterKeys.contains(bucket.optString("key")))
        .forEach(bucket -> {
          String key = bucket.optString("key");
          summarySections.put(key,
                              new ReportSummaryRenderer(buildSection(bucket), context, renderState)

                                  //add if we want to allow the user to drill down to this classification
                                  .addConsumer(optionBuilder -> {
                                    // The parent trend filter key decides how the bucket key is
                                    // passed on for drilldown; any value other than the three
                                    // listed adds nothing.
                                    switch (section.parentTrendFilterKeyGet()) {
                                      case "username":
                                        optionBuilder.addDimension(key);
                                        break;
                                      case "category":
                                        optionBuilder.addHiddenFilter(key);
                                        break;
                                      case "url":
                                        optionBuilder.addSortField(key);
                                        break;
                                    }
                                  }).render(buildQuery(bucket))

                             );
        });

    // Blocks come out in the map's key order, not in the order the search returned the buckets.
    summarySections.values().stream().forEachOrdered(builder::append);

    return builder.toString();
  }


}
