/*
 * Admin email event for an invalid-key report failure, with every metadata entry of the results
 * added as parameters.
 */
package unnamed;

import wc.utils.event.WCEvent;

public class ReportAdminInvalidKeyEvent extends ReportEvent implements WCEvent {

    public ReportAdminInvalidKeyEvent(ProductConfigState source, ReportJobResults results) {
        super(EmailType.REPORT_ADMIN_INVALID_KEY, source, results.getJob());
        getParameters().putAll(results.getMetadata());
    }

}
