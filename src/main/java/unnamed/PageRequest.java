package unnamed;

/**
 * A request for one page of another appliance's console (its path with the query), and the
 * content that the page answered, filled in by CommMessengerNonArray.
 */
public class PageRequest {
	private final String path;
	private boolean secure;
	private String host;
	private String pageContent = "";

	public PageRequest(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPageContent() {
		return pageContent;
	}

	void setPageContent(String pageContent) {
		this.pageContent = pageContent;
	}
}
