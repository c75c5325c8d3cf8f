/*
 * Mutable holder for one parsed log entry: time, byte count, URL, user, client address, outcome,
 * and request details such as user agent, referer and content type. The nested Result enum pairs
 * each outcome with a two-character notation. Alias accessors (setDatetime,
 * getResultCode/setResultCode, setUserAgent, getUsername/setUsername) read or write the same
 * fields as the main accessors. equals and hashCode cover the same sixteen fields, leaving out
 * method and count.
 */
package wc.reporter.parser;

import java.util.Date;
import java.util.Objects;

import unnamed.StringUtils;

public class LogRecord {

    /**
     * Each notation is two characters. SUCCESS uses two spaces, so it lines up with the
     * letter-dash forms.
     */
    public static final String NOTATION_SUCCESS = "  ";
    public static final String NOTATION_DENIED = "D-";
    public static final String NOTATION_FAILED = "F-";
    public static final String NOTATION_UNKNOWN = "U-";
    public static final String UNKNOWN_LABEL = "UNKNOWN";

    public static enum Result {
        SUCCESS(NOTATION_SUCCESS), DENIED(NOTATION_DENIED), FAILED(NOTATION_FAILED), UNKNOWN(NOTATION_UNKNOWN),
        /**
         * SKIP shares UNKNOWN's notation, so printed output cannot tell them apart; compare the
         * enum constants instead.
         */
        SKIP(NOTATION_UNKNOWN);

        private final String notation;

        private Result(String val) {
            notation = val;
        }

        public String getNotation() {
            return notation;
        }
    }

    private Date date;
    /**
     * Defaults to 0 until a byte count is set.
     */
    private long bytes = 0L;
    private String url;
    private String user;
    private String ipAddress;
    private Result result;
    private String protocol;
    private String resultCodeRaw;
    private String useragent;
    private String referer;
    private String contentType;
    private String source;
    private String identity;
    private String category;
    private String application;
    private String tag;
    /**
     * method and count are not used by equals, hashCode or toString, so records that differ only
     * in these still compare equal.
     */
    private String method;
    private int count;

    public Date getDate() {
        return date;
    }

    public void setDate(Date value) {
        date = value;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String value) {
        ipAddress = value;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long value) {
        bytes = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        // A non-null user goes through StringUtils.decodePercentEncoding, so the stored value can
        // differ from the argument. Passing getUser() back in runs it through again. Null is
        // stored unchanged.
        user = (value != null) ? StringUtils.decodePercentEncoding(value) : value;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String value) {
        protocol = value;
    }

    public String getResultCodeRaw() {
        return resultCodeRaw;
    }

    public void setResultCodeRaw(String value) {
        resultCodeRaw = value;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String value) {
        useragent = value;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String value) {
        referer = value;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        contentType = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        source = value;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        category = value;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String value) {
        application = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        tag = value;
    }

    /**
     * Same as setDate and writes the same field.
     */
    public void setDatetime(Date value) {
        setDate(value);
    }

    /**
     * Alias for getResultCodeRaw, reading the same field.
     */
    public String getResultCode() {
        return resultCodeRaw;
    }

    public void setResultCode(String value) {
        resultCodeRaw = value;
    }

    /**
     * Writes the same field as setUseragent.
     */
    public void setUserAgent(String value) {
        useragent = value;
    }

    public String getUsername() {
        return user;
    }

    /**
     * Unlike setUser, stores the value without percent-decoding. The same input can therefore
     * leave different stored values depending on which setter was used, and the records would then
     * compare unequal.
     */
    public void setUsername(String value) {
        user = value;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        method = value;
    }

    /**
     * No getter reads count back out.
     */
    public void setCount(int value) {
        count = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // Exact class match, so a subclass instance never equals a plain LogRecord.
        if (getClass() != o.getClass()) {
            return false;
        }

        LogRecord other = (LogRecord) o;

        // Objects.equals lets two null dates match; Date.equals compares millisecond times.
        if (!Objects.equals(date, other.date)) {
            return false;
        }

        if (bytes != other.bytes) {
            return false;
        }

        if (!Objects.equals(url, other.url)) {
            return false;
        }

        if (!Objects.equals(ipAddress, other.ipAddress)) {
            return false;
        }

        if (!Objects.equals(user, other.user)) {
            return false;
        }

        // Enum constants are singletons, so identity comparison is enough.
        if (result != other.result) {
            return false;
        }

        if (!Objects.equals(protocol, other.protocol)) {
            return false;
        }

        if (!Objects.equals(resultCodeRaw, other.resultCodeRaw)) {
            return false;
        }

        if (!Objects.equals(useragent, other.useragent)) {
            return false;
        }

        if (!Objects.equals(referer, other.referer)) {
            return false;
        }

        if (!Objects.equals(contentType, other.contentType)) {
            return false;
        }

        if (!Objects.equals(source, other.source)) {
            return false;
        }

        if (!Objects.equals(application, other.application)) {
            return false;
        }

        if (!Objects.equals(category, other.category)) {
            return false;
        }

        if (!Objects.equals(tag, other.tag)) {
            return false;
        }

        return Objects.equals(identity, other.identity);
    }

    @Override
    public int hashCode() {
        int hash;

        // Starts at 5, and each field folds in as 83 * hash + fieldHash. A null date gives 415
        // after the first step. Integer overflow wraps silently and is harmless for hashing.
        hash = 5;
        hash = 83 * hash + Objects.hashCode(date);
        // The long's high and low 32 bits are XORed before the cast. For example, 2^32 + 1 folds
        // to 1 XOR 2^32 + 1 = 2^32, and the int cast gives 0.
        hash = 83 * hash + (int) (bytes ^ (bytes >>> 32));
        hash = 83 * hash + Objects.hashCode(url);
        hash = 83 * hash + Objects.hashCode(user);
        hash = 83 * hash + Objects.hashCode(ipAddress);
        hash = 83 * hash + Objects.hashCode(result);
        hash = 83 * hash + Objects.hashCode(protocol);
        hash = 83 * hash + Objects.hashCode(resultCodeRaw);
        hash = 83 * hash + Objects.hashCode(useragent);
        hash = 83 * hash + Objects.hashCode(referer);
        hash = 83 * hash + Objects.hashCode(contentType);
        hash = 83 * hash + Objects.hashCode(source);
        hash = 83 * hash + Objects.hashCode(category);
        hash = 83 * hash + Objects.hashCode(application);
        hash = 83 * hash + Objects.hashCode(tag);
        // Must list the same fields equals compares, so that equal records always produce equal
        // hashes.
        hash = 83 * hash + Objects.hashCode(identity);

        return hash;
    }

    @Override
    public String toString() {
        // tag, method and count are omitted from this text.
        return "LogRecord{" + "date=" + date + ", bytes=" + bytes + ", url=" + url + ", user=" + user + ", ipAddress="
                + ipAddress + ", result=" + result + ", protocol=" + protocol + ", resultCodeRaw=" + resultCodeRaw
                + ", useragent=" + useragent + ", referer=" + referer + ", contentType=" + contentType + ", source="
                + source + ", identity=" + identity + ", category=" + category + ", application=" + application + '}';
    }
}
