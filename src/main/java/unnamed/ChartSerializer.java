/*
 * Turns a dashboard chart request and its result data set, plus an optional comparison data set,
 * into a JSON string for a chart front end. toJson first picks the y-axis legend and, for byte
 * metrics, a unit scale that rescales both data sets. It then sets the subtitle and title and
 * dispatches on chart type: TOP charts go to fillStackedSeries when a subgrouping is present and
 * to fillTopSeries otherwise, while TREND charts go to fillTrendSeries. Top and stacked points
 * carry base64 URL-encoded drilldown parameters built by copying a shared base ReportParams and
 * narrowing it per point. toJson reassigns the dataSet, compareDataSet and valueScale fields, and
 * trend building can add placeholder series to a data set.
 */
package unnamed;

import com.google.common.util.concurrent.AtomicDouble;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAmount;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.utilBase64;

public class ChartSerializer
{
   private static final String SERIALIZER_NAME = "HighChartTopSerializer";
   private static final String NO_DATA_MESSAGE = "No data for this time period.";
   private static final String NONE_LABEL = "None";
   /**
    * Read once at class initialization with a default of 45; a non-numeric property value makes
    * Integer.parseInt throw, and class initialization fails.
    */
   private static final int MAX_TITLE_LENGTH = Integer.parseInt(System.getProperty("wc.reporter.dashboard.charts.title.maxsize", "45"));

   private final DashboardChartConfig request;
   /**
    * Not final because toJson replaces it with a scaled copy.
    */
   private DataSet dataSet;
   private Optional<DataSet> compareDataSet;

   /**
    * Divides every value by a fixed divisor; unit is the label toJson puts in the y legend.
    */
   private static final class ValueScale implements DataPoint.Scaler
   {
      private final String unit;
      private final long divisor;
      private final DashboardChartConfig.Metric metric;

      public ValueScale(final DashboardChartConfig.Metric metric, final String unit, final long divisor)
      {
         this.metric = metric;
         this.unit = unit;
         this.divisor = divisor;
      }

      @Override
      public Number apply(final Number value)
      {
         // Non-hit metrics divide as doubles; for example 20480 with divisor 1024 gives 20.0.
         // HITSVISITS uses long division, which truncates. pickScale only builds BYTES scales, so
         // its instances always take the double branch.
         if (metric != DashboardChartConfig.Metric.HITSVISITS) {
            return value.doubleValue() / divisor;
         }
         return value.longValue() / divisor;
      }

      /**
       * Scans the root value of every search result for the maximum. With no results the maximum
       * is absent and no scale is chosen.
       */
      public static Optional<ValueScale> pickScale(final DataSet ds)
      {
         final OptionalDouble max = ds.getSearchResults().stream().mapToDouble(x -> x.getRoot().getValue().doubleValue()).max();
         if (max.isPresent()) {
            // The larger threshold must be tested first, or every GB-sized maximum would also
            // match the MB test. For example, a maximum of 15000 is only above 10240, so values
            // are divided by 1024 and shown as MB. A maximum of 11000000 is above 10240000, so
            // values are divided by 1024000 and shown as GB.
            if (max.getAsDouble() > 10 * 1024.0 * 1000.0) {
               return Optional.of(new ValueScale(DashboardChartConfig.Metric.BYTES, "GB", 1024 * 1000L));
            }
            if (max.getAsDouble() > 10 * 1024.0) {
               return Optional.of(new ValueScale(DashboardChartConfig.Metric.BYTES, "MB", 1024L));
            }
         }
         return Optional.empty();
      }
   }

   /**
    * Holds the JSON object of drilldown parameters. Each chart point copies a base instance and
    * then narrows it with setTarget.
    */
   private static final class ReportParams
   {
      private final JSONObject params;

      public ReportParams(final ZonedDateTime start, final ZonedDateTime end)
      {
         params = new JSONObject();
         // withZoneSameLocal keeps the wall-clock time and only relabels the zone as UTC. A 09:00
         // start at +02:00 stays 09:00, not 07:00.
         putTimeframe(start.withZoneSameLocal(ZoneOffset.UTC), end.withZoneSameLocal(ZoneOffset.UTC));
      }

      public ReportParams(final ReportParams other)
      {
         // The string round trip makes a deep copy, so arrays put into the copy never appear in
         // the base object it came from.
         params = new JSONObject(other.params.toString());
      }

      /**
       * Only these four groupings have a parameter key. For any other grouping, setTarget returns
       * without changing anything.
       */
      private static Optional<String> groupParamKey(final DashboardChartConfig.Grouping group)
      {
         if (group == DashboardChartConfig.Grouping.USER) {
            return Optional.of("ids");
         }
         if (group == DashboardChartConfig.Grouping.GROUP) {
            return Optional.of("groupnames");
         }
         if (group == DashboardChartConfig.Grouping.CATEGORY) {
            return Optional.of("catnames");
         }
         if (group == DashboardChartConfig.Grouping.DOMAIN) {
            return Optional.of("urls");
         }
         return Optional.empty();
      }

      /**
       * No report type, and so no drilldown, is given when the request has an index or when the
       * metric is a byte metric other than BYTES. USER and GROUP switch to the time-online report
       * only for the TIMEONLINE metric.
       */
      private static Optional<ReportType> reportTypeFor(final DashboardChartConfig.Grouping group, final DashboardChartConfig.Metric metric, final boolean ignoreDrilldown)
      {
         if (ignoreDrilldown) {
            return Optional.empty();
         }
         if (metric.isBytes() && metric != DashboardChartConfig.Metric.BYTES) {
            return Optional.empty();
         }

         if (group == DashboardChartConfig.Grouping.USER) {
            if (metric == DashboardChartConfig.Metric.TIMEONLINE) {
               return Optional.of(ReportType.TIME_ONLINE_ANALYSIS);
            }
            return Optional.of(ReportType.USER_AUDIT_DETAIL);
         }
         else if (group == DashboardChartConfig.Grouping.GROUP) {
            if (metric == DashboardChartConfig.Metric.TIMEONLINE) {
               return Optional.of(ReportType.TIME_ONLINE_ANALYSIS);
            }
            return Optional.of(ReportType.SITE_ANALYSIS);
         }
         else if (group == DashboardChartConfig.Grouping.CATEGORY) {
            return Optional.of(ReportType.CATEGORY_AUDIT_DETAIL);
         }
         else if (group == DashboardChartConfig.Grouping.DOMAIN) {
            return Optional.of(ReportType.SITE_AUDIT_DETAIL);
         }
         return Optional.empty();
      }

      /**
       * Parameters are encoded only once a report type has been stored, so points whose targets
       * produced no report type get no reportparams. A JSON failure is logged and also yields
       * empty.
       */
      public Optional<String> encodeParams()
      {
         try {
            if (params.has("reporttypeid")) {
               return Optional.of(utilBase64.base64EncodeUrl(params.toString()));
            }
         }
         catch(org.json.JSONException ex) {
            if (AppLogger.getInstance().isEnabled()) {
               AppLogger.getInstance().error(SERIALIZER_NAME, "buildFunction", String.format("ERROR: Building drilldown function. %s", ex));
            }
         }
         return Optional.empty();
      }

      /**
       * Records displayName as the single-element value for the grouping's key, then decides
       * whether the report type changes. The steps run in a fixed order: key lookup, the
       * USER/GROUP interplay, the key write, then the report type choice.
       */
      public void setTarget(final DashboardChartConfig.Grouping group, final String displayName, final DashboardChartConfig request)
      {
         final Optional<String> pkey = groupParamKey(group);
         if (pkey.isPresent() == false) {
            return;
         }

         //Slight optimization.  If there's already a USER parameter, clicking on a GROUP doesn't change anything
         final JSONArray keysJsonArray = new JSONArray();
         keysJsonArray.put(displayName);

         //If User is the previously selected grouping, and we are selecting a group, then there is no
         //change to the params
         if (params.has(groupParamKey(DashboardChartConfig.Grouping.USER).orElse("")) && group == DashboardChartConfig.Grouping.GROUP) {
            return;
         }

         //If group is the previously selected grouping, and we are selecting a user...
         if (params.has(groupParamKey(DashboardChartConfig.Grouping.GROUP).orElse("")) && group == DashboardChartConfig.Grouping.USER) {
            params.remove(groupParamKey(DashboardChartConfig.Grouping.GROUP).orElse(""));
         }

         // put replaces any earlier value for this key, so each grouping keeps one target. This
         // write happens before the report type checks, so the target stays recorded even when the
         // type is left unchanged below.
         params.put(pkey.get(), keysJsonArray);

         // request.getIndex().isPresent() is passed as the ignore-drilldown flag, so any indexed
         // request gets no report type here.
         final Optional<ReportType> rtype = reportTypeFor(group, request.getMetric(), request.getIndex().isPresent());
         if (rtype.isPresent() == false) {
            return;
         }
         // An existing report type wins in three cases. An existing SITE_AUDIT_DETAIL is never
         // replaced, SITE_ANALYSIS is never written over an existing type, and USER_AUDIT_DETAIL
         // does not replace CATEGORY_AUDIT_DETAIL. For example, a CATEGORY grouping then USER
         // subgrouping keeps the category report but adds the user ids.
         if (params.has("reporttypeid")) {
            final ReportType existType = ReportType.fromIndex(params.getInt("reporttypeid"));
            if (existType == ReportType.SITE_AUDIT_DETAIL ||
                rtype.get() == ReportType.SITE_ANALYSIS ||
                rtype.get() == ReportType.USER_AUDIT_DETAIL && existType == ReportType.CATEGORY_AUDIT_DETAIL) {
               return;
            }
         }

         //This sets hitsvisits
         if (rtype.get().getOptions().isDetailHitsVisits()) {
            // An absent visit-only flag counts as false here, as in the legend, and yields "all";
            // only an explicit true yields "visits".
            params.put("hitsvisits", !request.getVisitOnly().orElse(false).booleanValue() ? "all" : "visits");
         }
         else {
            params.remove("hitsvisits");
         }

         // The ordinal is stored as an integer and read back through ReportType.fromIndex on a
         // later setTarget call, so that lookup has to accept ordinals.
         params.put("reporttypeid", rtype.get().ordinal());
      }

      private void putTimeframe(final ZonedDateTime start, final ZonedDateTime end)
      {
         params.put("timeframe", "customtimeframe");

         // The English locale keeps month abbreviations the same whatever the JVM default locale
         // is. Hours are sent separately as 0 to 23 integers.
         final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH);

         params.put("startdate", start.format(fmt));
         params.put("starthr", start.getHour());

         params.put("stopdate", end.format(fmt));
         params.put("stophr", end.getHour());
      }
   }

   /**
    * Set only in toJson for byte metrics. For other metrics it stays empty and no data set is
    * transformed.
    */
   private Optional<ValueScale> valueScale = Optional.empty();

   public ChartSerializer(final DashboardChartConfig request, final DataSet dataSet, final Optional<DataSet> compareDataSet)
   {
      this.request = request;
      this.dataSet = dataSet;
      this.compareDataSet = compareDataSet;
   }

   /**
    * Build a full title for the chart based on the request.
    *
    * @return The full chart title.
    */
   private String buildTitle(){
      // The title is the chart type word plus the grouping title, then a subtitle for trend charts
      // only, then the selected group in parentheses.
      final StringBuilder title = new StringBuilder();

      title.append(request.getType() == DashboardChartConfig.ChartType.TOP ? "Top " : "Trend ");
      title.append(request.getGrouping().getTitle());

      if (request.getType() == DashboardChartConfig.ChartType.TREND) {
         String subTitle = "";

         if(null != request.getGrouping()) {
            switch (request.getGrouping()) {
               case USER:
                  // An absent selection falls back to "Top", and the sentinel value is replaced by
                  // readable text. IP below uses the same pattern.
                  subTitle = request.getUsername().isPresent() ? request.getUsername().get() : "Top";
                  if ("nouserselected".equalsIgnoreCase(subTitle)) {
                     subTitle = "No User Selected";
                  }
                  break;

               case IP:
                  subTitle = request.getIp().isPresent() ? request.getIp().get() : "Top";
                  if ("noipselected".equalsIgnoreCase(subTitle)) {
                     subTitle = "No IP Selected";
                  }
                  break;

               case NOGROUP:
                  subTitle = "Enterprise";
                  break;

               case GROUP:
                  subTitle = request.getGroup().isPresent() ? request.getGrouping().format(request.getGroup().get()) : "Top";
                  break;

               case CATEGORY:
                  subTitle = request.getCategory().isPresent() ? request.getCategory().get() : "Top";
                  break;

               case CLASSIFICATION:
                  // Without a classification the subtitle stays empty, so no " - " separator is
                  // appended.
                  subTitle = request.getClassification().isPresent() ? request.getClassification().get() : "";
                  break;

               case DENIED:
                  // DENIED only gets a subtitle in comparison mode; an absent denied flag reads as
                  // "Allowed".
                  if (request.getSecondaryTimes().isPresent()) {
                     subTitle = request.getDeniedOnly().orElse(false) ? "Denied" : "Allowed";
                  }
                  break;

               case APPSITE:
                  subTitle = request.getAppsite().isPresent() ? request.getAppsite().get() : "Top";
                  break;

               case NETWORK:
                  subTitle = request.getNetworkSegment().isPresent() ? request.getNetworkSegment().get() : "Top";

                  break;

               case APPLICATION:
                  subTitle = request.getApplication().isPresent() ? request.getApplication().get() : "Top";
                  break;

               case ACTION:
                  subTitle = request.getAction().isPresent() ? request.getAction().get() : "Top";
                  break;

               case PROTOCOL:
                  subTitle = request.getProtocol().isPresent() ? request.getProtocol().get() : "Top";
                  break;

               case COUNTRY:
                  subTitle = request.getCountry().isPresent() ? request.getCountry().get() : "Top";
                  break;

               default:
                  subTitle = "";
            }

         }

         if( ! subTitle.isEmpty()){
            int length;
            length = subTitle.length();
            title.append(" - ");
            // Keeps the tail of long subtitles. With a limit of 45, a 60-character subtitle
            // becomes "..." followed by characters 15 through 59.
            if (length > MAX_TITLE_LENGTH) {
               title.append("...").append(subTitle.substring(length - MAX_TITLE_LENGTH, length));
            } else {
               title.append(subTitle);
            }
         }
      }

      if(null != request.getGrouping()) {
         // GROUP groupings are skipped here because their trend subtitle already shows the group
         // name.
         if (request.getGrouping() != DashboardChartConfig.Grouping.GROUP) {
            final String group = request.getGroup().isPresent() ? DashboardChartConfig.Grouping.GROUP.format(request.getGroup().get()) : "";
            if (!group.isEmpty()) {
               title.append(" (").append(group).append(")");
            }
         }
      }

      return title.toString();
   }

   /**
    * Builds one point per search result with a positive root value, in result order. The category
    * set is a LinkedHashSet, so a repeated formatted name adds only one category but still adds
    * its own point.
    */
   private void fillTopSeries(final JSONObject destination)
   {
      final Set<String> catSet = new LinkedHashSet<>();
      final JSONArray pointArray = new JSONArray();
      final ReportParams baseParams = new ReportParams(request.getTimes().getStart(), request.getTimes().getEnd());

      if (request.getGroup().isPresent()) {
         baseParams.setTarget(DashboardChartConfig.Grouping.GROUP, request.getGroup().get(), request);
      }

      // HITSVISITS values are compared as longs, so a fractional value such as 0.5 counts as 0 and
      // is dropped. Other metrics compare as doubles.
      dataSet.getSearchResults().stream().map(t -> t.getRoot()).filter(k -> request.getMetric() != DashboardChartConfig.Metric.HITSVISITS ?
         (k.getValue().doubleValue() > 0 ) :
         k.getValue().longValue() > 0).forEachOrdered(k -> {
            catSet.add(request.getGrouping().format(k.getDisplayName()));
            final JSONObject jPoint = buildPoint(request.getGrouping(), k.getDisplayName(), Optional.of(k.getValue()));

            final ReportParams params = new ReportParams(baseParams);
            params.setTarget(request.getGrouping(), k.getDisplayName(), request);
            final Optional<String> params64 = params.encodeParams();
            if(params64.isPresent()) jPoint.put("reportparams", params64.get());

            pointArray.put(jPoint);
         }
      );

      // Length of the longest formatted category label. Zero is written for an empty set because
      // max() has no value on an empty stream.
      destination.put("maxlabel", catSet.isEmpty() ? 0 : catSet.stream().mapToInt(x -> x.length()).max().getAsInt() );

      destination.put("categories", catSet );
      destination.put("data", pointArray);
   }

   /**
    * y is set only when a value is given, so trend series names carry no y. The classification
    * lookup for CATEGORY uses the raw display name, not the formatted one.
    */
   private JSONObject buildPoint(final DashboardChartConfig.Grouping gtype, final String displayName, final Optional<Number> value)
   {
      final JSONObject point = new JSONObject();

      point.put("name", gtype.format(displayName));
      if (value.isPresent()) {
         point.put("y", value.get());
      }
      //Special case for category
      if (gtype == DashboardChartConfig.Grouping.CATEGORY) {
         final Optional<Categories.Category> catinfo = dataSet.getMetrics().find(displayName);
         if (catinfo.isPresent()) point.put("classification", catinfo.get().getClassification());
      }
      else if (gtype == DashboardChartConfig.Grouping.CLASSIFICATION) {
         point.put("classification", displayName.toLowerCase(Locale.ENGLISH));
      }
      return point;
   }


   /**
    * Maps each time bucket's English-locale label to its default-locale label, in time order. The
    * English key is what series entries are matched against in buildTrendSeries.
    */
   private Map<String, String> buildTimeLabels(final DashboardChartConfig.TimeRange times)
   {
      final DashboardChartConfig.TimeRange.TimeBucket gran = times.getGranularity();
      final DateTimeFormatter shortDtf = DateTimeFormatter.ofPattern(gran.getPattern());
      final DateTimeFormatter longDtf = DateTimeFormatter.ofPattern(gran.getPattern()).withLocale(Locale.ENGLISH);
      // The start is truncated to the hour and buckets run while before the end, so the end is
      // exclusive. For a 10:30 start, a 13:00 end and a one-hour step, the buckets are 10:00,
      // 11:00 and 12:00.
      ZonedDateTime current = times.getStart().withNano(0).withSecond(0).withMinute(0);
      final TemporalAmount step = gran.getStep();

      final Map<String, String> categories = new LinkedHashMap<>();

      while(current.isBefore(times.getEnd())) {
         // Two buckets that format to the same key collapse into one map entry.
         categories.put(current.format(longDtf), current.format(shortDtf));
         current = current.plus(step);
      }

      return categories;
   }

   /**
    * Produces one series per search result, with one y per time bucket in bucket order; a bucket
    * with no matching entry gets 0.
    */
   private JSONObject buildTrendSeries(final DashboardChartConfig.TimeRange times, final DataSet dataSet)
   {
      final JSONObject data = new JSONObject();
      final JSONArray pointArray = new JSONArray();
      final Map<String, String> categories = buildTimeLabels(times);

      //If we didn't get anything back, pre-populate the expected series
      if (dataSet.getSearchResults().isEmpty()) {
         // Placeholder series named from the request are added to the given data set, which may be
         // the comparison set. A chart with no results then still shows its expected series as
         // zero lines.
         addTrendPoints(dataSet);
      }

      dataSet.getSearchResults().stream().forEachOrdered(v -> {
         final JSONObject point = buildPoint(request.getGrouping(), v.getRoot().getDisplayName(), Optional.empty());
         if (request.getSecondaryTimes().isPresent()) {
            //Make the series name unique
            point.put("name", times.toString());
         }

         final JSONArray pointValues = new JSONArray();
         categories.keySet().stream().forEachOrdered(k -> {
            final JSONObject pobj = new JSONObject();
            final Optional<DataPoint> entry = v.findEntry(k);
            if (entry.isPresent()) {
               pobj.put("y", entry.get().getValue());
            }
            else {
               pobj.put("y", 0);
            }
            pointValues.put(pobj);
         });
         //Add the data
         point.put("data", pointValues);
         pointArray.put(point);
      });



      final DashboardChartConfig.TimeRange.TimeBucket gran = times.getGranularity();
      // The categories are the default-locale labels passed through the bucket's own formatting;
      // the English keys are not emitted.
      data.put("categories", categories.values().stream().map(t -> gran.format(t)).collect(Collectors.toList()));
      data.put("data", pointArray);

      return data;
   }

   /**
    * Primary series come first. Comparison series are appended to the same array, with their own
    * time labels under comparecategories.
    */
   private void fillTrendSeries(final JSONObject destination)
   {
      final JSONObject primaryData = buildTrendSeries(request.getTimes(), dataSet);
      destination.put("categories", primaryData.getJSONArray("categories"));
      final JSONArray newPointArray = primaryData.getJSONArray("data");

      // Comparison needs both secondary times and a comparison data set; if either is missing,
      // only primary data is written.
      if(request.getSecondaryTimes().isPresent() && compareDataSet.isPresent()) {
         final JSONObject secondaryData = buildTrendSeries(request.getSecondaryTimes().get(), compareDataSet.get());
         destination.put("comparecategories", secondaryData.getJSONArray("categories"));
         final JSONArray comparePointArray = secondaryData.getJSONArray("data");
         for(int idx = 0; idx < comparePointArray.length(); ++idx) {
            newPointArray.put(comparePointArray.getJSONObject(idx));
         }

         if( ! dataSet.getSearchResults().isEmpty()){
            // Overrides the time-range x legend that toJson set, replacing it with the first
            // primary series' formatted name.
            destination.put("xlegend", request.getGrouping().format(dataSet.getSearchResults().get(0).getRoot().getDisplayName()));
         }
      }

      destination.put("data", newPointArray);
   }

   /**
    * Collects every distinct sub-entry name across all results and gives each an empty map, to be
    * filled with values keyed by root name. distinct runs before collecting, so toMap never sees a
    * duplicate key.
    */
   private Map<String, Map<String, Number>> groupSeriesByName()
   {
      return dataSet.getSearchResults().stream().flatMap(h -> h.getEntries().stream())
                                               .map(entry -> entry.getDisplayName())
                                               .sorted(String.CASE_INSENSITIVE_ORDER)
                                               .distinct()
                                               .collect(Collectors.toMap(k -> k,  v -> new LinkedHashMap<>()));
   }

   /**
    * Stacked top chart: categories are the positive-valued roots, and each sub-entry name becomes
    * a series across those categories. Whatever part of a root's total its positive sub-entries
    * don't cover becomes a "Remainder" series.
    */
   private void fillStackedSeries(final JSONObject destination)
   {
      destination.put("stacked", true);
      final Set<String> catSet = new LinkedHashSet<>();
      final JSONArray pointArray = new JSONArray();

      final Map<String, Map<String, Number>> groupings = groupSeriesByName();
      final Map<String, Number> otherEntries = new LinkedHashMap<>();

      dataSet.getSearchResults().stream().filter(k -> request.getMetric() != DashboardChartConfig.Metric.HITSVISITS ?
                                                       k.getRoot().getValue().doubleValue() > 0 :
                                                       k.getRoot().getValue().longValue() > 0).forEachOrdered(searchResult -> {
         catSet.add(searchResult.getRoot().getDisplayName());

         // AtomicDouble serves as a mutable accumulator inside the lambda, since a plain local
         // cannot be reassigned there.
         final AtomicDouble sum = new AtomicDouble();
         searchResult.getEntries().stream().filter(k -> request.getMetric() != DashboardChartConfig.Metric.HITSVISITS ?
                                           k.getValue().doubleValue() > 0 :
                                           k.getValue().longValue() > 0)
                             .forEach(k -> {
                                final Map<String, Number> group = groupings.get(k.getDisplayName());
                                if (group != null) {
                                   group.put(searchResult.getRoot().getDisplayName(), k.getValue());
                                   sum.addAndGet(request.getMetric() != DashboardChartConfig.Metric.HITSVISITS ? k.getValue().doubleValue() : k.getValue().longValue());
                                }
                             });

         final Number total = searchResult.getRoot().getValue();
         // For example, a root total of 100 with sub-entries of 60 and 30 leaves a remainder of
         // 10. A remainder of zero or less adds no Remainder value for that root.
         final Number remainder = request.getMetric() != DashboardChartConfig.Metric.HITSVISITS ?
                                                            total.doubleValue() - sum.doubleValue() :
                                                            total.longValue() - sum.longValue();
         if (remainder.doubleValue() > 0) {
            otherEntries.put(searchResult.getRoot().getDisplayName(), remainder);
         }
      });
      // Added after all roots are scanned, so it comes after the named series; a sub-entry
      // actually named "Remainder" would be replaced.
      groupings.put("Remainder", otherEntries);

      final ReportParams baseParams = new ReportParams(request.getTimes().getStart(), request.getTimes().getEnd());
      if (request.getGroup().isPresent()) {
         baseParams.setTarget(DashboardChartConfig.Grouping.GROUP, request.getGroup().get(), request);
      }

      //We want to order by entry first for stacked
      groupings.entrySet().stream().forEachOrdered(h -> {
         final Map<String, Number> entries = h.getValue();
         // Calling get() here depends on toJson choosing this path only when a subgrouping is
         // present.
         final JSONObject jPoint = buildPoint(request.getSubgrouping().get(), h.getKey(), Optional.empty());

         final JSONArray jData = new JSONArray();
         catSet.stream().forEachOrdered(floop -> {
            final JSONObject p = new JSONObject();
            // Categories where this series has no value get a JSON null y instead of 0.
            if (entries.containsKey(floop)) {
               p.put("y", entries.get(floop));
               final ReportParams params = new ReportParams(baseParams);
               params.setTarget(request.getGrouping(), floop, request);
               // Remainder values are not tied to one sub-entry, so their drilldown narrows only
               // to the root target.
               if(!h.getKey().equals("Remainder")) {
                  params.setTarget(request.getSubgrouping().get(), h.getKey(), request);
               }
               final Optional<String> params64 = params.encodeParams();
               if (params64.isPresent()) p.put("reportparams", params64.get());
            }
            else {
               p.put("y", JSONObject.NULL);
            }
            jData.put(p);
         });
         jPoint.put("data", jData);
         pointArray.put(jPoint);
      });


      //Convert all of the keys to grouping names
      destination.put("categories", catSet.stream().map(i -> request.getGrouping().format(i)).collect(Collectors.toList()));
      destination.put("maxlabel", catSet.isEmpty() ? 0 : catSet.stream().mapToInt(x -> x.length()).max().getAsInt() );
      destination.put("data", pointArray);
   }


   /**
    * Add trend points.
    *
    * This pre-populates the data set with the names of the series expected
    * for the request.
    * @param ds the data set to fill
    */
   private void addTrendPoints(final DataSet ds)
   {
      // Only trend charts get placeholders. Each placeholder is a series whose root holds just a
      // name.
      if(request.getType() == DashboardChartConfig.ChartType.TREND) {
         final Set<String> series = new LinkedHashSet<>();
         if(null != request.getGrouping()) {
            switch (request.getGrouping()) {
               case USER:
                  series.add(request.getUsername().orElse(NONE_LABEL));
                  break;

               case IP:
                  series.add(request.getIp().orElse(NONE_LABEL));
                  break;

               case NOGROUP:
                  series.add("Enterprise");
                  break;

               case GROUP:
                  series.add(request.getGroup().orElse(NONE_LABEL));
                  break;

               case CATEGORY:
                  series.add(request.getCategory().orElse(NONE_LABEL));
                  break;

               case CLASSIFICATION:
                  // Without comparison, all three classification series, or both denied states,
                  // are expected. With comparison only the selected value is used, matching the
                  // single-series naming.
                  if (!request.getSecondaryTimes().isPresent()) {
                     series.add("Acceptable");
                     series.add("Unacceptable");
                     series.add("Neutral");
                  }
                  else {
                     series.add(request.getClassification().orElse(NONE_LABEL));
                  }
                  break;

               case DENIED:
                  if (!request.getSecondaryTimes().isPresent()) {
                     series.add("false");
                     series.add("true");
                  }
                  else {
                     series.add(request.getDeniedOnly().orElse(false).toString());
                  }
                  break;

               case APPLICATION:
                  series.add(request.getApplication().orElse(NONE_LABEL));
                  break;

               case ACTION:
                  series.add(request.getAction().orElse(NONE_LABEL));
                  break;

               case PROTOCOL:
                  series.add(request.getProtocol().orElse(NONE_LABEL));
                  break;

               case COUNTRY:
                  series.add(request.getCountry().orElse(NONE_LABEL));
                  break;

               // Groupings not listed, such as APPSITE and NETWORK, add no placeholder series.
               default:

            }
         }
         series.stream().forEachOrdered(s -> ds.addSearchResult(new Series(new DataPoint(s))));
      }
   }

   /**
    * The order matters: the legend and scale come first so that the data sets are already rescaled
    * before the subtitle, title and series are built from them.
    */
   public String toJson()
   {
      final JSONObject destination = new JSONObject();
      destination.put("xlegend", request.getTimes().toString());

      if( request.getMetric() == DashboardChartConfig.Metric.HITSVISITS ) {
         // "Denied " and "Visits" each appear only for an explicit true; an absent flag reads as
         // false.
         destination.put("ylegend", String.format("%s%s",
            ((request.getDeniedOnly().isPresent() && request.getDeniedOnly().get()) ? "Denied " : ""),
            request.getVisitOnly().orElse(false) ? "Visits" : "Hits"));
      }

      else if( request.getMetric() == DashboardChartConfig.Metric.TIMEONLINE ) {
         destination.put("ylegend", String.format("%s (Hours)", request.getMetric().getTitle()));
      }

      else if( request.getMetric().isBytes() ) {
         valueScale = ValueScale.pickScale(dataSet);
         // With no scale chosen, values stay as they are and are labelled KB.
         destination.put("ylegend", String.format("%s (%s)", request.getMetric().getTitle(), valueScale.isPresent() ? valueScale.get().unit : "KB"));
      }

      if (valueScale.isPresent()) {
         // Both data sets use the scale chosen from the primary set, so the two periods share one
         // unit.
         dataSet = dataSet.transform(valueScale.get());
         if (compareDataSet.isPresent()) {
            compareDataSet = Optional.ofNullable(compareDataSet.get().transform(valueScale.get()));
         }
      }

      // This check runs before trend building adds any placeholders, so an empty result still gets
      // the no-data subtitle. A data set title, if present, overrides it.
      if( dataSet.getSearchResults().isEmpty() ) {
         destination.put("subtitle", NO_DATA_MESSAGE);
      }
      if( dataSet.getTitle().isPresent() ) {
         destination.put("subtitle", dataSet.getTitle().get());
      }

      destination.put("title", buildTitle());
      if(request.getType() == DashboardChartConfig.ChartType.TOP) {
         if( request.getSubgrouping().isPresent()) {
            fillStackedSeries(destination);
         }
         else {
            fillTopSeries(destination);
         }
      }
      else {
         fillTrendSeries(destination);
      }

      // Always true once serialization reaches this point; failures thrown earlier leave no JSON.
      destination.put("success", true);

      return destination.toString();
   }
}
