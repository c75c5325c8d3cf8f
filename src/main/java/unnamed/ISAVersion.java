package unnamed;

/**
 * CyBlock ISA: the CyBlock filter as a plug-in of an ISA server.
 */
public class ISAVersion extends ProxyVersion {

	@Override
	public boolean isCyBlockIsa() {
		return true;
	}
}
