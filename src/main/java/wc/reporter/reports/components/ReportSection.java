/*
 * Describes one report section: a type string, title and anchor labels, a data key, an ordered
 * list of column configs, an optional query and an integer size. Columns accumulate through
 * fieldsAdd into a list created with the object and never replaced. equals and hashCode cover all
 * seven fields, and toXmlScript gives the whole object to XmlCommandSerializer.
 * ReportSummarySection builds on this class and fixes the type in its constructor.
 */
package wc.reporter.reports.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.XmlCommandSerializer;

public class ReportSection {

    private String type;
    private ReportLabel title;
    private ReportLabel anchor;
    private String dataKey;
    /**
     * Final and created eagerly, so fieldsGet never returns null. The getter hands out this live
     * list, so adding or removing through it changes this section and its equality and hash.
     */
    private final List<ReportColumnConfig> fields = new ArrayList<>();
    private ReportQueryConfig query;
    private int size;

    public String typeGet() {
        return type;
    }

    /**
     * Declared final, so the call from ReportSummarySection's constructor always runs this body
     * and cannot reach an override.
     */
    public final void typeSet(String type) {
        this.type = type;
    }

    public ReportLabel titleGet() {
        return title;
    }

    public final void titleSet(ReportLabel title) {
        this.title = title;
    }

    public ReportLabel anchorGet() {
        return anchor;
    }

    public void anchorSet(ReportLabel anchor) {
        this.anchor = anchor;
    }

    public String dataKeyGet() {
        return dataKey;
    }

    public void dataKeySet(String dataKey) {
        this.dataKey = dataKey;
    }

    public List<ReportColumnConfig> fieldsGet() {
        return fields;
    }

    /**
     * Appends in call order, and ArrayList keeps duplicates and nulls, so the same column can
     * appear twice.
     */
    public void fieldsAdd(ReportColumnConfig column) {
        fields.add(column);
    }

    public ReportQueryConfig queryGet() {
        return query;
    }

    public void querySet(ReportQueryConfig query) {
        this.query = query;
    }

    public int sizeGet() {
        return size;
    }

    public void sizeSet(int size) {
        this.size = size;
    }

    /**
     * Uses seed 5 and multiplier 71 over the seven fields in declaration order. size is boxed to
     * an Integer, whose hash is its own int value.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(this.type);
        hash = 71 * hash + Objects.hashCode(this.title);
        hash = 71 * hash + Objects.hashCode(this.anchor);
        hash = 71 * hash + Objects.hashCode(this.dataKey);
        hash = 71 * hash + Objects.hashCode(this.fields);
        hash = 71 * hash + Objects.hashCode(this.query);
        hash = 71 * hash + Objects.hashCode(this.size);
        return hash;
    }

    /**
     * Compares exact runtime classes, so a ReportSection never equals a ReportSummarySection.
     * fields are compared element by element in order, so the same columns in a different order
     * make two sections unequal.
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
        final ReportSection other = (ReportSection) obj;
        if (!Objects.equals(this.dataKey, other.dataKey)) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.title, other.title)) {
            return false;
        }
        if (!Objects.equals(this.anchor, other.anchor)) {
            return false;
        }
        if (!Objects.equals(this.fields, other.fields)) {
            return false;
        }
        if (!Objects.equals(this.size, other.size)) {
            return false;
        }
        if (!Objects.equals(this.query, other.query)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ReportSection{" + "type=" + type + ", title=" + title + ", anchor=" + anchor + ", dataKey=" + dataKey + ", fields=" + fields + ", size=" + size + ", query=" + query + '}';
    }

    /**
     * The indent is passed straight through, and XmlCommandSerializer builds the XML from this
     * object.
     */
    public String toXmlScript(String indent) {
        return XmlCommandSerializer.buildObjectXml(this, indent);
    }

}
