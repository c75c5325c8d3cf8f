/*
 * Admin report-exception email event whose parameters also carry every metadata entry of the job
 * results.
 */
package unnamed;

import wc.utils.event.WCEvent;

public class ReportAdminExceptionEvent extends ReportEvent implements WCEvent {

    public ReportAdminExceptionEvent(ProductConfigState source, ReportJobResults results) {
        super(EmailType.REPORT_ADMIN_EXCEPTION, source, results.getJob());
        getParameters().putAll(results.getMetadata());
    }

}
