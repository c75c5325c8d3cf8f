/*
 * Each implementation writes its own section of the report through the given output, using the
 * client for any data.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;

public interface SectionBuilder {

    void buildSection(ReportOutput writer, ReportClient client);

}
