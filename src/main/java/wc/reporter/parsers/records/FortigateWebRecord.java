package wc.reporter.parsers.records;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import wc.reporter.parsers.configuration.tokens.BaseToken;

/**
 * A web request of a FortiGate web filter log.
 */
public class FortigateWebRecord extends FortigateBaseRecord
{
    private static final String CURRENT_CLASS_NAME = "FortigateWebRecord";

    private String category;
    @JsonProperty("src.port")
    private Integer sourceport;
    private String url;
    private String domain;
    private String method;
    private String contenttype;
    private String referrer;
    private String useragent;
    private String resultcode;
    private BaseToken.Outcome result;
    @JsonProperty("bytes.received")
    private Long rcvdbytes;

    @JsonIgnore
    @Override
    public String getRecordName()
    {
        return CURRENT_CLASS_NAME;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public Integer getSourceport()
    {
        return sourceport;
    }

    public void setSourceport(Integer sourceport)
    {
        this.sourceport = sourceport;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getMethod()
    {
        return method;
    }

    public String getContenttype()
    {
        return contenttype;
    }

    public String getReferrer()
    {
        return referrer;
    }

    public String getUseragent()
    {
        return useragent;
    }

    public String getResultcode()
    {
        return resultcode;
    }

    public void setResultcode(String resultcode)
    {
        this.resultcode = resultcode;
    }

    public BaseToken.Outcome getResult()
    {
        return result;
    }

    public void setResult(BaseToken.Outcome result)
    {
        this.result = result;
    }

    public Long getRcvdbytes()
    {
        return rcvdbytes;
    }

    public void setRcvdbytes(Long rcvdbytes)
    {
        this.rcvdbytes = rcvdbytes;
    }

    @Override
    public String toString()
    {
        return "FortigateWebRecord{"
                + "category=" + category
                + ", sourceport=" + sourceport
                + ", url=" + url
                + ", domain=" + domain
                + ", resultcode=" + resultcode
                + ", result=" + result
                + ", rcvdbytes=" + rcvdbytes
                + ", " + super.toString() + '}';
    }
}
