package unnamed;

/**
 * CyBlock SA in a cloud installation.
 */
public class CloudVersion extends ProxyVersion {

	@Override
	public boolean isCloud() {
		return true;
	}
}
