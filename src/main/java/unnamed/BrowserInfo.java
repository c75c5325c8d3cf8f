package unnamed;

import eu.bitwalker.useragentutils.Browser;

/**
 * The information about the client's browser and the addresses involved.
 */
public class BrowserInfo {
    /**
     * The browser used by the client.
     */
    private Browser browser;
    /**
     * The lookup result for the client address.
     */
    private CategoryLookup.CategoryLookupResult clientAddress;
    /**
     * The lookup result for the server address.
     */
    private CategoryLookup.CategoryLookupResult serverAddress;

    public Browser getBrowser() {
        return browser;
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public CategoryLookup.CategoryLookupResult getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(CategoryLookup.CategoryLookupResult clientAddress) {
        this.clientAddress = clientAddress;
    }

    public CategoryLookup.CategoryLookupResult getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(CategoryLookup.CategoryLookupResult serverAddress) {
        this.serverAddress = serverAddress;
    }
    
}
