package wc.config.adapter.common.reporttemplates.entity;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One section of a report template: its type (top, audit, keyvalue or heatmap), the data it
 * reads, its grouping, ordering and row count, and the fields and filters it uses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SectionTemplate {

    /**
     * A filter of a section: the values of one key that records must (inclusive) or must not have.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FilterTemplate {
        private String key;
        private List<String> filters = new ArrayList<>();
        private boolean inclusive = true;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public List<String> getFilters() {
            return filters;
        }

        public void setFilters(List<String> filters) {
            this.filters = filters;
        }

        public boolean isInclusive() {
            return inclusive;
        }

        public void setInclusive(boolean inclusive) {
            this.inclusive = inclusive;
        }
    }

    private String name;
    private String type;
    private String datatype;
    private Integer size;
    private String groupby;
    private String orderby;
    private List<FieldTemplate> fields = new ArrayList<>();
    private List<FilterTemplate> filters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getGroupby() {
        return groupby;
    }

    public void setGroupby(String groupby) {
        this.groupby = groupby;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public List<FieldTemplate> getFields() {
        return fields;
    }

    public void setFields(List<FieldTemplate> fields) {
        this.fields = fields;
    }

    public List<FilterTemplate> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterTemplate> filters) {
        this.filters = filters;
    }
}
