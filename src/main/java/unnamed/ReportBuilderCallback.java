package unnamed;

import java.time.ZonedDateTime;

/**
 * Tells a chart builder whether clicking a chart element opens a drill-down report, and builds
 * the encoded request of that report.
 */
public interface ReportBuilderCallback {

    boolean isDrilldown();

    String buildDrilldownUrl(String name, ZonedDateTime startDate, ZonedDateTime endDate);
}
