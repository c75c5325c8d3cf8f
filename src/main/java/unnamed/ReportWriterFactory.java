/*
 * Creates a new MetricReportWriter for each report job, with no caching or reuse.
 */
package unnamed;

public class ReportWriterFactory implements QueryFactory<ReportJob, ReportWriter> {

    @Override
    public ReportWriter create(ReportJob request) {
        return new MetricReportWriter(request);
    }

}
