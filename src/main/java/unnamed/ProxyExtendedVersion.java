package unnamed;

/**
 * CyBlock Proxy VM: the CyBlock proxy on a virtual appliance.
 */
public class ProxyExtendedVersion extends ProxyVersion {

	@Override
	public boolean isAppliance() {
		return true;
	}

	@Override
	public boolean isVirtualMachine() {
		return true;
	}
}
