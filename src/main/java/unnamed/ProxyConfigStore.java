/*
 * Key-value store that also holds the proxy configuration and returns PAC text.
 */
package unnamed;

public interface ProxyConfigStore extends KeyValueStore {
	void setProxyConfig(ValueCollection config);
	ValueCollection getProxyConfig();
	String getPacFile();
}
