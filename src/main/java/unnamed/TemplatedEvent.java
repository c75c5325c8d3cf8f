/*
 * Conversion-report email event that carries the name of its report, fixed at construction.
 */
package unnamed;

import wc.utils.event.WCEvent;

public class TemplatedEvent extends PasswordEmailEvent implements WCEvent
{
	private final String reportName;
	
	public TemplatedEvent(String reportName)
	{
		super(EmailType.CONVERSION_REPORT);
		this.reportName = reportName;
	}
	
	public String getReportName()
	{
		return reportName;
	}
}
