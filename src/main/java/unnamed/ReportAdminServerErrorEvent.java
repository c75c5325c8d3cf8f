/*
 * Admin email event for a report server error, with every metadata entry of the results added as
 * parameters.
 */
package unnamed;

import wc.utils.event.WCEvent;

public class ReportAdminServerErrorEvent extends ReportEvent implements WCEvent {

    public ReportAdminServerErrorEvent(ProductConfigState source, ReportJobResults results) {
        super(EmailType.REPORT_ADMIN_SERVER_ERROR, source, results.getJob());
        getParameters().putAll(results.getMetadata());
    }

}
