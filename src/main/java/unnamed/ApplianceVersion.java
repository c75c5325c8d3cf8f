package unnamed;

/**
 * CyBlock AP: the CyBlock proxy on a hardware appliance.
 */
public class ApplianceVersion extends ProxyVersion {

	@Override
	public boolean isAppliance() {
		return true;
	}
}
