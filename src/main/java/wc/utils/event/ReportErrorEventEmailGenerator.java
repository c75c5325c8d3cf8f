/*
 * Turns a ReportErrorEvent into the administrator email for a failed report run, using the
 * configured administrator and sender addresses. The event given to setEvent backs both subject
 * and body, so it must be set first.
 */
package wc.utils.event;

import unnamed.CfsData;

public class ReportErrorEventEmailGenerator implements WCEmailEventGeneratorInterface<ReportErrorEvent> {

    private ReportErrorEvent event;

	@Override
	public void setEvent(ReportErrorEvent event) {
		this.event = event;
	}

	@Override
	public String getDisplayName() {
		return "Reporting Error";
	}

	@Override
	public String getSubject() {
		return "Error generating report: " + event.getReportName();
	}

	@Override
	public String getBody() {
        StringBuilder sb = new StringBuilder(512);
        // The file and the outcome are dereferenced directly, so an event lacking either throws
        // here instead of producing a body.
        sb.append("There was an error generating a ").append(event.getReportName())
                .append(" for file: ").append(event.getFile().getPath()).append(".");
        sb.append("\n\n");
        sb.append("The following error occurred: ").append(event.getOutcome().getMessage()).append(" ");
        sb.append("\n\nReport information is as follows: ").append(event.getReportEmailBody());
        return sb.toString();
	}

	@Override
	public String getToAddress() {
		return CfsData.cfsConfig.emailAddressAdministratorToGet();
	}

	public String getFromAddress() {
		return CfsData.cfsConfig.emailAddressFromGet();
	}

	@Override
	public String getAttachment() {
		return null;
	}
}
