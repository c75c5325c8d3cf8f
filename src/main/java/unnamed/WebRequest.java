/*
 * Holds the HTTP details of one proxied request as mutable fields with plain getters and setters,
 * and derives its string form, hash and equality from the stored values. The hashCode and equals
 * methods read the same ten fields, so objects that compare equal also hash equal. The
 * refererDomain field is left out of all three methods, and requestHeader is also left out of
 * toString.
 */
package unnamed;

import java.util.Objects;

/**
 * Stores details about the HTTP request being made.
 */
public class WebRequest {
    private static final String CLASS_NAME = "WebRequest";
    /**
     * The full request header provided in the request.
     */
    private String requestHeader;
    /**
     * The URL being requested.
     */
    private String url;
    /**
     * The user agent header of the client making the request.
     */
    private String useragent;
    /**
     * The referer header of the request.
     */
    private String referer;
    /**
     * The HTTP response code the server returned to the proxy server.
     */
    private String resultCode;
    /**
     * The domain being requested.
     */
    private String domain;
    /**
     * The domain of the referer; since equals and hashCode ignore it, two requests that differ
     * only here compare equal and hash alike.
     */
    private String refererDomain;
    /**
     * Whether the request is for an interface URL.
     */
    private boolean interfaceUrl = false;
    /**
     * The method of the request.
     */
    private String method;
    /**
     * The content type of the request.
     */
    private String contentType;
    /**
     * The number of bytes returned to the proxy.
     */
    private long bytes = 0L;

    public String getUrl() {
        return url;
    }

    /**
     * The parameter is named host, but its value is stored unchanged as the url.
     */
    public void setUrl(String host) {
        this.url = host;
    }

    
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(String requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getRefererDomain() {
        return refererDomain;
    }

    public void setRefererDomain(String refererDomain) {
        this.refererDomain = refererDomain;
    }

    public boolean isInterfaceUrl() {
        return interfaceUrl;
    }

    public void setInterfaceUrl(boolean interfaceUrl) {
        this.interfaceUrl = interfaceUrl;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
    
    
    
    @Override
    public String toString() {
        // Leaves out requestHeader and refererDomain, so the full header text never appears in
        // this string.
        return "WebRequest{" + "domain=" + domain + ", url=" + url + ", resultCode=" + resultCode + ", useragent=" + useragent + ", referer=" + referer + ", contenttype=" + contentType + ", interfaceUrl=" + interfaceUrl + ", bytes=" + bytes + ", method=" + method + '}';
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Objects.hashCode gives 0 for a null field, so unset strings still add a fixed term to
        // the running hash.
        hash = 67 * hash + Objects.hashCode(this.domain);
        hash = 67 * hash + Objects.hashCode(this.url);
        hash = 67 * hash + Objects.hashCode(this.resultCode);
        hash = 67 * hash + Objects.hashCode(this.useragent);
        hash = 67 * hash + Objects.hashCode(this.referer);
        hash = 67 * hash + Objects.hashCode(this.requestHeader);
        hash = 67 * hash + Objects.hashCode(this.contentType);
        hash = 67 * hash + Objects.hashCode(this.method);
        // The boolean adds 1 or 0, so flipping interfaceUrl changes the hash.
        hash = 67 * hash + (this.interfaceUrl ? 1 : 0);
        // Folds the 64-bit count into an int by XORing its high half into its low half; for bytes
        // = 4294967301 (2^32 + 5), the XOR gives 4294967300, and the int cast keeps the low 32
        // bits, 4.
        hash = 67 * hash + (int) (this.bytes ^ (this.bytes >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses exact class comparison rather than instanceof, so an instance of a subclass never
        // equals a plain WebRequest.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WebRequest other = (WebRequest) obj;
        // The primitive fields are compared first because they are cheapest; after that,
        // Objects.equals treats two null strings as equal.
        if (this.interfaceUrl != other.interfaceUrl) {
            return false;
        }
        if (this.bytes != other.bytes) {
            return false;
        }
        if (!Objects.equals(this.domain, other.domain)) {
            return false;
        }
        if (!Objects.equals(this.url, other.url)) {
            return false;
        }
        if (!Objects.equals(this.resultCode, other.resultCode)) {
            return false;
        }
        if (!Objects.equals(this.useragent, other.useragent)) {
            return false;
        }
        if (!Objects.equals(this.referer, other.referer)) {
            return false;
        }
        if (!Objects.equals(this.requestHeader, other.requestHeader)) {
            return false;
        }
        if (!Objects.equals(this.method, other.method)) {
            return false;
        }
        // The fields checked here are the same ones hashed above, so changing one method's field
        // set without the other breaks hash-based collections.
        return Objects.equals(this.contentType, other.contentType);
    }
    
}
