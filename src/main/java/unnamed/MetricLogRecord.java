package unnamed;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Contains the information about the requests processed by the proxy
 * server, and the subinformation about the client who made the request,
 * timing information, classifications, and the host resource being requested.
 */
public class MetricLogRecord {
    private static final String CLASS_NAME = "MetricLogRecord";
    /**
     * The ZonedDateTime when the request was received.
     */
    private ZonedDateTime dateTime;
    /**
     * An optional source for the record.
     */
    private Optional<String> source = Optional.empty();
    /**
     * Collects information about the client that initiated the request.
     */
    private final User userInfo;
    /**
     * Collects information about the bandwidth usage of the request.
     */
    private final BandwidthUsage bandwidth;
    /**
     * Collects information about the URL being requested.
     */
    private final WebRequest request;
    /**
     * The computed metrics for the request.
     */
    private final WebRequestMetric metrics;
    /**
     * Information about the proxy server that processed the request.
     */
    private final CompanyInfo info;
    /**
     * Information about the browser the client used.
     */
    private final BrowserInfo browserInfo;
    /**
     * Generic extra information. This can be used if a field does
     * not map to the other objects and so can be included without
     * requiring changing the core structures.
     */
    private final Map<String, String> extras;
    /**
     * Whether this request should be published.
     */
    private boolean publish;

    /**
     * Every sub-object and the extras map exist from construction, so their getters never return
     * null. publish starts as true, while dateTime stays null until set.
     */
    public MetricLogRecord() {
        this.userInfo = new User();
        this.bandwidth = new BandwidthUsage();
        this.request = new WebRequest();
        this.metrics = new WebRequestMetric();
        this.info = new CompanyInfo();
        this.browserInfo = new BrowserInfo();
        this.extras = new HashMap<>();
        this.publish = true;
    }
    
    
    
    public void setDateTime(ZonedDateTime dt) {
        dateTime = dt;
    }
    
    public ZonedDateTime getDateTime() {
        return dateTime;
    }
    
    public Optional<String> getSource() {
        return source;
    }

    /**
     * Passing null leaves the source empty rather than holding null.
     */
    public void setSource(String source) {
        this.source = Optional.ofNullable(source);
    }
    
    public User getUserInfo() {
        return userInfo;
    }
    
    public BandwidthUsage getBandwidth() {
        return bandwidth;
    }
    
    public WebRequest getRequest() {
        return request;
    }
    
    public WebRequestMetric getMetrics() {
        return metrics;
    }
    
    public CompanyInfo getInfo() {
        return info;
    }

    public BrowserInfo getBrowserInfo() {
        return browserInfo;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }



    /**
     * Returns the live map, so additions through it change this record.
     */
    public Map<String, String> getExtras() {
        return extras;
    }
    
    @Override
    public String toString() {
        // Leaves out browserInfo and extras.
        return "MetricLogRecord{" + "dateTime=" + dateTime + ", source=" + source + ", userInfo=" + userInfo + ", bandwidth=" + bandwidth + ", request=" + request + ", metrics=" + metrics + ", info=" + info + ", publish=" + publish + '}';
    }



    /**
     * browserInfo, extras and publish are not part of the hash. Keep this in step with equals.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.dateTime);
        hash = 89 * hash + Objects.hashCode(this.source);
        hash = 89 * hash + Objects.hashCode(this.userInfo);
        hash = 89 * hash + Objects.hashCode(this.bandwidth);
        hash = 89 * hash + Objects.hashCode(this.request);
        hash = 89 * hash + Objects.hashCode(this.metrics);
        hash = 89 * hash + Objects.hashCode(this.info);
        return hash;
    }

    /**
     * Two records are equal even when their browserInfo, extras or publish differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MetricLogRecord other = (MetricLogRecord) obj;
        if (!Objects.equals(this.dateTime, other.dateTime)) {
            return false;
        }
        if (!Objects.equals(this.source, other.source)) {
            return false;
        }
        if (!Objects.equals(this.userInfo, other.userInfo)) {
            return false;
        }
        if (!Objects.equals(this.bandwidth, other.bandwidth)) {
            return false;
        }
        if (!Objects.equals(this.request, other.request)) {
            return false;
        }
        if (!Objects.equals(this.metrics, other.metrics)) {
            return false;
        }
        return Objects.equals(this.info, other.info);
    }
    
    
    
    
}
