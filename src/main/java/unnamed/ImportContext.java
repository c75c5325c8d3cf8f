package unnamed;

/**
 * What an import runs for: the request that asked for it (its logfile and owner) and the
 * configuration state of the customer it runs under.
 */
public interface ImportContext {
	ReportRequest getResult();

	ProductConfigState getOwner();
}
