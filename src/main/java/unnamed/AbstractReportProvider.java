package unnamed;

/**
 * Base of the cloud adapters that keep one customer's data: the customer they serve.
 */
public abstract class AbstractReportProvider {

	protected final DeviceAddress identityKey;

	protected AbstractReportProvider(DeviceAddress identityKey) {
		this.identityKey = identityKey;
	}

	public DeviceAddress getIdentityKey() {
		return identityKey;
	}
}
