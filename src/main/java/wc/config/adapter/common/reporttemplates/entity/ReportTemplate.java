package wc.config.adapter.common.reporttemplates.entity;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A report template: its name and the sections that a templated report is built from, in order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportTemplate {

    private Long id;
    private String name;
    private List<SectionTemplate> sections = new ArrayList<>();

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

    public List<SectionTemplate> getSections() {
        return sections;
    }

    public void setSections(List<SectionTemplate> sections) {
        this.sections = sections;
    }
}
