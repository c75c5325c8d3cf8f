/*
 * Builds browser-side connection handlers that share one device address and one ProxyConfig. Each
 * call to create gives the new handler the name most recently passed to setName, plus whatever
 * selector getOpenSelector returns at that moment.
 */
package unnamed;

//=====================================================================================================================
public final class ConnectionHandlerFactory2 {

	//-----------------------------------------------------------------------------------------------------------------
	private static final String logSource = "proxyRunnableInterfaceFactory";

	private final DeviceAddress deviceAddress;
	private final ProxyConfig selectorPool;
	/**
	 * Stays null until setName is called. create passes the current value at each call, so
	 * handlers created before setName get a null name.
	 */
	private String name;

	//-----------------------------------------------------------------------------------------------------------------
	public ConnectionHandlerFactory2(final DeviceAddress deviceAddress, final ProxyConfig selectorPool) {
		this.deviceAddress = deviceAddress;
		this.selectorPool = selectorPool;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public ConnectionRequest create() {
		return new BrowserConnection(deviceAddress, name, selectorPool.getOpenSelector());
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public void setName(final String name) {
		this.name = name;
	}
}
