package wc.utils.proxySettings;

import java.util.ArrayList;

/**
 * One named set of proxy settings for the PAC file: the proxies to use and the URLs and IP
 * addresses that go direct. It is written to and read from proxy.xml as an object script.
 */
public class proxySettingsData {

	private String name = "default";
	private final ArrayList<String> proxys = new ArrayList<>();
	private final ArrayList<String> bypassUrls = new ArrayList<>();
	private final ArrayList<String> bypassIps = new ArrayList<>();

	public String nameGet() {
		return name;
	}

	public void nameSet(String name) {
		this.name = name;
	}

	public void proxyAdd(String proxy) {
		proxys.add(proxy);
	}

	public ArrayList<String> proxysGet() {
		return proxys;
	}

	public void proxysReset() {
		proxys.clear();
	}

	public void bypassUrlAdd(String url) {
		bypassUrls.add(url);
	}

	public ArrayList<String> bypassUrlsGet() {
		return bypassUrls;
	}

	public void bypassUrlsReset() {
		bypassUrls.clear();
	}

	public void bypassIpAdd(String ip) {
		bypassIps.add(ip);
	}

	public ArrayList<String> bypassIpsGet() {
		return bypassIps;
	}

	public void bypassIpsReset() {
		bypassIps.clear();
	}

	/**
	 * The settings as a PAC function: bypassed hosts go direct, the rest through the proxies in
	 * order, then direct.
	 */
	public String toPac() {
		StringBuilder pac = new StringBuilder("function FindProxyForURL(url, host) {\n");
		for (String url : bypassUrls) {
			pac.append("\tif (shExpMatch(host, \"").append(url).append("\")) return \"DIRECT\";\n");
		}
		for (String ip : bypassIps) {
			pac.append("\tif (shExpMatch(host, \"").append(ip).append("\")) return \"DIRECT\";\n");
		}
		pac.append("\treturn \"");
		for (String proxy : proxys) {
			pac.append("PROXY ").append(proxy).append("; ");
		}
		pac.append("DIRECT\";\n}\n");
		return pac.toString();
	}

	/**
	 * The settings as an object script that the settings reader builds them back from.
	 */
	public String toXml() {
		StringBuilder xml = new StringBuilder();
		xml.append("\t<new class=\"").append(getClass().getName()).append("\">\n");
		xml.append("\t\t<set name=\"").append(escape(name)).append("\"/>\n");
		for (String proxy : proxys) {
			xml.append("\t\t<add proxy=\"").append(escape(proxy)).append("\"/>\n");
		}
		for (String url : bypassUrls) {
			xml.append("\t\t<add bypassUrl=\"").append(escape(url)).append("\"/>\n");
		}
		for (String ip : bypassIps) {
			xml.append("\t\t<add bypassIp=\"").append(escape(ip)).append("\"/>\n");
		}
		xml.append("\t</new>\n");
		return xml.toString();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String toString() {
		return "proxySettingsData{name=" + name + ", proxys=" + proxys + ", bypassUrls=" + bypassUrls + ", bypassIps=" + bypassIps + "}";
	}
}
