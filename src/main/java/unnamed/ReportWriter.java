/*
 * Writes one report to the output; MetricReportWriter reads its three strings as group uid, group
 * type and filter.
 */
package unnamed;

import java.io.IOException;

public interface ReportWriter {

    void write(ReportOutput output, String uid, String alias, String userName) throws IOException;

}
