package unnamed;

/**
 * One run of a report request: the configuration state of the customer it runs for (its owner,
 * also the source of its groups and ids), the request being run and the scheduled report that
 * it belongs to.
 */
public class ReportJob implements ImportContext {
	private final ProductConfigState owner;
	private ReportRequest result;
	private ProfileRecord header;

	public ReportJob(ProductConfigState owner) {
		this.owner = owner;
	}

	@Override
	public ProductConfigState getOwner() {
		return owner;
	}

	@Override
	public ReportRequest getResult() {
		return result;
	}

	public void setResult(ReportRequest result) {
		this.result = result;
	}

	public ProfileRecord getHeader() {
		return header;
	}

	public void setReportConfig(ProfileRecord header) {
		this.header = header;
	}
}
