/*
 * Selects metric-server indices for deletion and deletes them one by one, returning a text report.
 * The selection predicate has three layers joined with and: a name-prefix test set up in the
 * constructor, optional caller filters from addFilter, and, added when call runs, a test that
 * accepts empty indices or indices whose date suffix falls before the cutoff. call fetches index
 * statistics, applies the predicate, issues one delete query per selected index, and reports a
 * percentage to an optional listener. Per-index delete failures go into the report, while failures
 * fetching statistics are logged and rethrown.
 */
package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.json.JSONException;

/**
 * Delete empty import indices, as well as any indices older than the cutoff date.
 */
public class ImportDataDeleter implements Callable<String> {
    private static final String loggerName = "DeleteImportDataCallableImpl";

    private final LocalDate cutoffDate;
    /**
     * Used only to resolve suffixes that could be read either as a monthly or as a weekly date.
     */
    private final RolloverPeriod indexType;

    // index name filter, starting with a match of the basic index patterns.
    private Predicate<IndexStatsParser.IndexInfo> filter;
    private Optional<Consumer<Integer>> progressListener = Optional.empty();

    public ImportDataDeleter(String initialIndexName, RolloverPeriod indexType, LocalDate cutoffDate) {
        this.indexType = indexType;
        this.cutoffDate = cutoffDate;
        final String needle = initialIndexName.replace("*/", "").replace("%s", "");
        final List<String> fullNeedles = List.of(
            needle,
            needle.replaceFirst("wc", "wco365"),
            needle.replaceFirst("wc", "wctraffic"),
            needle.replaceFirst("wc", "wcvpn"),
            needle.replaceFirst("wc", "wcvpnconn"),
            needle.replaceFirst("wc", "wcfortigate")
            );

        if (AppLogger.get().isInfoEnabled()) {
            AppLogger.get().info(loggerName, "constructor", String.format("Matching indices with %s pattern.", fullNeedles));
        }

        // An index passes when its name starts with any of these prefixes; the list is fixed at
        // construction.
        filter = i -> fullNeedles.stream().anyMatch(n -> i.getIndexName().startsWith(n));
    }

    /**
     * Add an additional filter, combined with the existing filter using Predicate.and(..).
     * 
     * @param pred Non-null filter
     * @return this
     */
    public ImportDataDeleter addFilter(Predicate<IndexStatsParser.IndexInfo> pred) {
        // Because and short-circuits, pred only sees indices whose names already match one of the
        // prefixes.
        this.filter = this.filter.and(pred);
        return this;
    }

    public ImportDataDeleter setProgressListener(Consumer<Integer> listener) {
        // Passing null removes the listener; every progress update goes through ifPresent.
        this.progressListener = Optional.ofNullable(listener);
        return this;
    }

    /**
     * Builds a map of DateTimeFormatter for each index type. Basically sets default for day of month, or default
     * for day of week (sunday)
     */
    private Map<RolloverPeriod, DateTimeFormatter> buildFormatters() {
        // LinkedHashMap keeps RolloverPeriod declaration order, which is the order suffix patterns
        // are tried in updateFilter. The first period whose pattern is accepted decides the date.
        final Map<RolloverPeriod, DateTimeFormatter> map = new LinkedHashMap<>();

        for (RolloverPeriod period : RolloverPeriod.values()) {
            switch (period) {
            // Parses a week-based year and a two-digit ISO week, with an optional 'w' after the
            // dash, and defaults the day to 7 (Sunday). "2024-w05" and "2024-05" both resolve to
            // Sunday 2024-02-04, the last day of ISO week 5.
            case Weekly -> map.put(period, new DateTimeFormatterBuilder()
                .appendValue(WeekFields.ISO.weekBasedYear(), 4)
                .appendLiteral('-')
                .optionalStart()
                .appendLiteral('w')
                .optionalEnd()
                .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2)
                .parseDefaulting(ChronoField.DAY_OF_WEEK, 7).toFormatter());

            // The day defaults to 31, and the formatter's default SMART resolver clamps it to the
            // month's last valid day, so "2023-02" gives 2023-02-28. An index therefore counts as
            // old only once the last day of its month is before the cutoff.
            case Monthly -> map.put(period, new DateTimeFormatterBuilder()
                .appendValue(ChronoField.YEAR, 4)
                .appendLiteral('-')
                .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                .parseDefaulting(ChronoField.DAY_OF_MONTH, 31)
                .toFormatter());

            // A four-digit year resolves to December 31 of that year.
            case Yearly -> map.put(period, new DateTimeFormatterBuilder()
                .appendValue(ChronoField.YEAR, 4)
                .parseDefaulting(ChronoField.MONTH_OF_YEAR, 12)
                .parseDefaulting(ChronoField.DAY_OF_MONTH, 31)
                .toFormatter());

            // Same as Monthly but with a dot separator, so "2023.11" gives 2023-11-30.
            case O365Monthly -> map.put(period, new DateTimeFormatterBuilder()
                .appendValue(ChronoField.YEAR, 4)
                .appendLiteral('.')
                .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                .parseDefaulting(ChronoField.DAY_OF_MONTH, 31)
                .toFormatter());

            // Other periods parse with the pattern string their enum value supplies, with no
            // defaulted fields.
            default -> map.put(period, DateTimeFormatter.ofPattern(period.getFormat()));            
            }
        }

        return map;
    }

    private void updateFilter() {
        final String method = "updateFilterPredicate";
        final Map<RolloverPeriod, DateTimeFormatter> formatters = buildFormatters();

        // The formatters are built once per call, and the date test is appended to the existing
        // predicate. Because and short-circuits, this test runs only for indices that passed the
        // name and caller filters.
        filter = filter.and(i -> {
            final String idxName = i.getIndexName();

            // An index with zero documents is deleted whatever its date, even when its name
            // carries no date suffix.
            if (i.getDocsCount() == 0) {
                if (AppLogger.get().isInfoEnabled()) {
                    AppLogger.get().info(loggerName, method, String.format("Delete empty index %s", idxName));
                }
                AuditLog.getInstance().info("System", AuditLog.Category.GENERAL, String.format("Delete empty index %s", idxName));
                return true;
            }

            for (Map.Entry<RolloverPeriod, DateTimeFormatter> dateEntry : formatters.entrySet()) {
                // Group 1 of each period's suffix pattern must hold the date text that the paired
                // formatter parses.
                Matcher matcher = dateEntry.getKey().getSuffixPattern().matcher(idxName);
                if (matcher.matches()) {
                    // When the job handles weekly indices, or the name starts with "wctraffic-", a
                    // Monthly match is ignored and later periods are tried. The Weekly formatter
                    // accepts text like "2024-05", which has the same shape as a month.
                    if (RolloverPeriod.Monthly == dateEntry.getKey()
                        && (RolloverPeriod.Weekly == indexType 
                                || idxName.startsWith("wctraffic-"))) {
                        // a weekly index might match the monthly pattern; skip this match.
                        if (AppLogger.get().isDebugEnabled()) {
                            AppLogger.get().info(loggerName, method, String.format("Invalid matched %s index: %s", dateEntry.getKey().name(), idxName));
                        }
                        continue;
                    }
                    // For monthly jobs, a Weekly match is ignored when its date text has no 'w'
                    // and the name also matches the Monthly pattern, unless the name starts with
                    // "wctraffic-". Date text containing 'w' always counts as weekly here.
                    if (RolloverPeriod.Weekly == dateEntry.getKey()
                        && RolloverPeriod.Monthly == indexType
                        && !idxName.startsWith("wctraffic-")
                        && !matcher.group(1).contains("w")
                        && RolloverPeriod.Monthly.getSuffixPattern().asMatchPredicate().test(idxName)) {
                        // a monthly index might match the weekly (week-number) pattern; skip this match.
                        if (AppLogger.get().isDebugEnabled()) {
                            AppLogger.get().info(loggerName, method, String.format("Invalid matched %s index: %s", dateEntry.getKey().name(), idxName));
                        }
                        continue;
                    }
                    if (AppLogger.get().isDebugEnabled()) {
                        AppLogger.get().info(loggerName, method, String.format("Index %s matches %s pattern with %s", idxName, dateEntry.getKey().name(), matcher.group(1)));
                    }
                    // Date text that the formatter rejects throws DateTimeParseException out of
                    // the predicate. That exception is not caught in call and ends it before any
                    // deletion.
                    final LocalDate date = LocalDate.parse(matcher.group(1), dateEntry.getValue());
                    // The comparison is strict, so an index dated exactly on the cutoff is kept.
                    // Either branch returns, so later periods are not tried once one match is
                    // accepted.
                    if (date.isBefore(cutoffDate)) {
                        if (AppLogger.get().isInfoEnabled()) {
                            AppLogger.get().info(loggerName, method, String.format("Delete (%s) index %s with date %s", dateEntry.getKey().name(), idxName, date));
                        }
                        AuditLog.getInstance().info("System", AuditLog.Category.GENERAL, String.format("Delete (%s) index %s with date %s", dateEntry.getKey().name(), idxName, date));
                        return true;
                    }
                    if (AppLogger.get().isDebugEnabled()) {
                        AppLogger.get().debug(loggerName, method, String.format("Keep (%s)index %s with date %s", dateEntry.getKey().name(), idxName, date));
                    }
                    return false;
                }
                if (AppLogger.get().isDebugEnabled()) {
                    AppLogger.get().debug(loggerName, method, String.format("Unmatched index %s: %s", dateEntry.getKey().name(), idxName));
                }
            }

            // No basic match.
            return false;
        });
    }

    @Override
    public String call() throws Exception {
        final String method = "call";
        if (AppLogger.get().isInfoEnabled()) {
            AppLogger.get().info(loggerName, method, String.format("Removing metric server data older than %s", cutoffDate));
        }

        updateFilter();

        // For progress, assume determining index list takes roughly 25% time
        // individual record removal takes the other 75%
        progressListener.ifPresent(p -> p.accept(5));

        final Optional<MetricServerConfiguration> server = ServiceLocator.createMetricReporter("");
        if (!server.isPresent()) {
            // not configured to publish to metric server.
            if (AppLogger.get().isInfoEnabled()) {
                AppLogger.get().info(loggerName, method, String.format("No metric server configuration to delete data prior to %s from.", cutoffDate));
            }
            return "ERROR: No metric configuration";
        }
        server.get().setIndex("");
        final EsClient client = new EsClient(server);

        try {
            final Query itq = new IndexStatsQuery();
            final IndexStatsParser istp = new IndexStatsParser();
            istp.parse(client.execute(itq));

            progressListener.ifPresent(p -> p.accept(10));

            // indices to delete
            final List<String> indices = istp.getIndexInfos().stream()
                .filter(filter)
                .map(IndexStatsParser.IndexInfo::getIndexName)
                .collect(Collectors.toList());

            // Selection has finished at this point, so any exception from the date test has
            // already surfaced before the first index is deleted.
            progressListener.ifPresent(p -> p.accept(20));

            StringBuilder sb = new StringBuilder();
            AtomicInteger progressCount = new AtomicInteger(0);
            final int count = indices.size();

            indices.forEach(index -> {
                // Each index is deleted independently. An EsException is written into the report,
                // and the loop continues with the next index.
                try {
                    final Query dq = new DeleteIndexQuery(index);
                    if (AppLogger.get().isDebugEnabled()) {
                        AppLogger.get().debug(loggerName, method, String.format("Running Query Path:" + dq.getPath()));
                    }
                    final String response = client.execute(dq);
                    if (AppLogger.get().isDebugEnabled()) {
                        AppLogger.get().debug(loggerName, method, String.format("Delete Log Config Response:" + response));
                    }
                    sb.append("Deleting ").append(index).append(": ").append(response).append("\n");
                }
                catch (EsException es) {
                    sb.append(String.format("ERROR: While removing index %s. %s\n", index, es));
                }

                // Maps the deletions onto the range 20 to 95. The cast applies to 75.0 × n and
                // integer division by count follows, so with 4 indices the steps are 38, 57, 76
                // and 95. With no indices this never runs, so count is never zero here.
                progressListener.ifPresent(p -> p.accept(20 + ((int) (75.0d * progressCount.incrementAndGet()) / count)));
            });

            progressListener.ifPresent(p -> p.accept(99));

            return sb.toString();
        }
        catch (EsException | JSONException ex) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(loggerName, method, String.format("ERROR: Unable to delete data es server. " + ex));
            }
            // Statistics and parse failures are logged and rethrown unchanged to the caller of
            // call().
            throw ex;
        }
    }
}
