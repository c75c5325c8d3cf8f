package unnamed;

import java.util.Objects;

/**
 * Stores the information about the request received based on various metric
 * information and classifications.
 */
public class WebRequestMetric {
    private static final String CLASS_NAME = "WebRequestMetric";
    /**
     * Whether the request was allowed to complete without being blocked
     * by the proxy server.
     */
    private boolean visit = false;
    /**
     * Whether the request was blocked by the proxy server.
     */
    private boolean blocked = false;
    /**
     * Whether the proxy server blocked the content for this host.
     */
    private boolean blockedContent = false;
    /**
     * How long it took for the proxy server to process this request.
     */
    private int time = 0;
    /**
     * What category was assigned to this host by the proxy server.
     */
    private String category;
    /**
     * If the host is a search engine, what the user queried.
     */
    private String searchTerms;
    /**
     * The network segment of the request.
     */
    private String networkSegment;
    /**
     * A supplemental category for the request.
     */
    private String supplementalCategory;
    /**
     * What application category this resource falls under.
     */
    private String appsite;
    /**
     * The classification being used.
     */
    private String classification = "None";
    /**
     * Whether this is a log entry.
     */
    private boolean logged = false;
    /**
     * Whether the record repeats one already imported (it carries a document id).
     */
    private boolean duplicate = false;

    /**
     * Whether the record was made for the real-time monitor; only a filter set to rtmOnly asks.
     */
    private boolean rtm = false;

    public boolean isRtm() {
        return rtm;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public boolean isVisit() {
        return visit;
    }

    public void setVisit(boolean visit) {
        this.visit = visit;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSearchTerms() {
        return searchTerms;
    }

    public void setSearchTerms(String searchterms) {
        this.searchTerms = searchterms;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getAppSite() {
        return appsite;
    }

    public void setAppSite(String appsite) {
        this.appsite = appsite;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlockedContent() {
        return blockedContent;
    }

    public void setBlockedContent(boolean blockedContent) {
        this.blockedContent = blockedContent;
    }

    public String getSupplementalCategory() {
        return supplementalCategory;
    }

    public void setSupplementalCategory(String supplementalCategory) {
        this.supplementalCategory = supplementalCategory;
    }

    /**
     * These accessors read and write the networkSegment field.
     */
    public String getNetwork() {
        return networkSegment;
    }

    public void setNetwork(String network) {
        this.networkSegment = network;
    }
    
    
    /**
     * logged is not included here, nor in equals or hashCode.
     */
    @Override
    public String toString() {
        return "WebRequestMetric{" + "visit=" + visit + ", blocked=" + blocked + ", blockedContent=" + blockedContent + ", time=" + time + ", category=" + category + ", appsite=" + appsite + ", supplementalCategory=" + supplementalCategory + ", classification=" + classification + ", network=" + networkSegment + ", searchterms=" + searchTerms + '}';
    }

    /**
     * time is added as is. logged is excluded, so two metrics that differ only in logged hash
     * alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + (this.visit ? 1 : 0);
        hash = 37 * hash + (this.blocked ? 1 : 0);
        hash = 37 * hash + (this.blockedContent ? 1 : 0);
        hash = 37 * hash + this.time;
        hash = 37 * hash + Objects.hashCode(this.category);
        hash = 37 * hash + Objects.hashCode(this.appsite);
        hash = 37 * hash + Objects.hashCode(this.supplementalCategory);
        hash = 37 * hash + Objects.hashCode(this.classification);
        hash = 37 * hash + Objects.hashCode(this.networkSegment);
        hash = 37 * hash + Objects.hashCode(this.searchTerms);
        return hash;
    }

    /**
     * Compares every field except logged, the same set hashCode uses. Two metrics that differ only
     * in logged are equal.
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
        final WebRequestMetric other = (WebRequestMetric) obj;
        if (this.visit != other.visit) {
            return false;
        }
        if (this.blocked != other.blocked) {
            return false;
        }
        if (this.blockedContent != other.blockedContent) {
            return false;
        }
        if (this.time != other.time) {
            return false;
        }
        if (!Objects.equals(this.category, other.category)) {
            return false;
        }
        if (!Objects.equals(this.appsite, other.appsite)) {
            return false;
        }
        if (!Objects.equals(this.supplementalCategory, other.supplementalCategory)) {
            return false;
        }
        if (!Objects.equals(this.classification, other.classification)) {
            return false;
        }
        if (!Objects.equals(this.searchTerms, other.searchTerms)) {
            return false;
        }
        return Objects.equals(this.networkSegment, other.networkSegment);
    }

    
}
