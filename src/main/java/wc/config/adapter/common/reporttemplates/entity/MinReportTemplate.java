package wc.config.adapter.common.reporttemplates.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The short view of a report template that the template service lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MinReportTemplate {

    private Long id;
    private String name;
    private boolean locked;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
