/*
 * Extends a report section with summary settings: a hash set of computed fields, labels for the
 * others and totals rows, a trend filter key, a minimum size, and order-by and group-by strings.
 * The constructor fixes the inherited type to TYPE. cloneSection copies the title, the anchor and
 * each column through their copy constructors. It reuses the query, the others and totals labels
 * and each computed field as the same objects. equals checks this class's fields and then defers
 * to ReportSection.equals.
 */
package wc.reporter.reports.components;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public class ReportSummarySection extends ReportSection {

    public static final String TYPE = "Report Summary Section";

    /**
     * A HashSet, so computed fields that are equal collapse into one and iteration order is
     * unspecified. cloneSection's forEachOrdered therefore copies them in whatever order the set
     * yields.
     */
    private final Collection<ReportComputedField> computedFields = new HashSet<>();
    private ReportLabel others;
    private ReportLabel totals;
    private String trendFilterKey;
    /**
     * Stays 0 until minimumSizeToBuildSet is called.
     */
    private int minimumSizeToBuild;
    private String orderBy;
    private String groupBy;

    /**
     * Every new instance reports TYPE from typeGet until someone calls the public typeSet.
     */
    public ReportSummarySection() {
        super.typeSet(ReportSummarySection.TYPE);
    }

    /**
     * The copy gets its own column list and computed-field set, so adding to either section leaves
     * the other alone. The query object, the others and totals labels and each computed field are
     * the same objects in both sections. type is never copied: the copy's constructor sets TYPE,
     * so a type changed on this section is not carried over.
     */
    public ReportSummarySection cloneSection() {
        ReportSummarySection copy = new ReportSummarySection();
        // ReportLabel's copy constructor runs only on a non-null label, so a null title or anchor
        // stays null on the copy.
        if (null != super.titleGet()) {
            copy.titleSet(new ReportLabel(super.titleGet()));
        }
        if (null != super.anchorGet()) {
            copy.anchorSet(new ReportLabel(super.anchorGet()));
        }
        copy.dataKeySet(super.dataKeyGet());
        // Each column is duplicated through ReportColumnConfig's copy constructor, in the source
        // list's order.
        super.fieldsGet().stream().forEachOrdered((field) -> {
            copy.fieldsAdd(new ReportColumnConfig(field));
        });
        copy.querySet(super.queryGet());
        copy.sizeSet(super.sizeGet());
        computedFieldsGet().stream().forEachOrdered((circledField) -> {
            copy.computedFieldsAdd(circledField);
        });
        copy.othersSet(othersGet());
        copy.totalsSet(totalsGet());
        copy.trendFilterKeySet(trendFilterKeyGet());
        copy.minimumSizeToBuildSet(minimumSizeToBuildGet());
        copy.orderBySet(orderByGet());
        copy.groupBySet(groupByGet());
        return copy;
    }

    public ReportLabel othersGet() {
        return others;
    }

    public void othersSet(ReportLabel others) {
        this.others = others;
    }

    public ReportLabel totalsGet() {
        return totals;
    }

    public void totalsSet(ReportLabel totals) {
        this.totals = totals;
    }

    public Collection<ReportComputedField> computedFieldsGet() {
        return computedFields;
    }

    public void computedFieldsAdd(ReportComputedField fields) {
        computedFields.add(fields);
    }

    public String trendFilterKeyGet() {
        return trendFilterKey;
    }

    public void trendFilterKeySet(String trendFilterKey) {
        this.trendFilterKey = trendFilterKey;
    }

    public int minimumSizeToBuildGet() {
        return minimumSizeToBuild;
    }

    public void minimumSizeToBuildSet(int minimumSizeToBuild) {
        this.minimumSizeToBuild = minimumSizeToBuild;
    }

    public String orderByGet() {
        return orderBy;
    }

    public void orderBySet(String orderBy) {
        this.orderBy = orderBy;
    }

    public String groupByGet() {
        return groupBy;
    }

    public void groupBySet(String groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * Hashes only this class's seven fields, seed 7 and multiplier 71, and leaves out inherited
     * ones. This stays consistent with equals, because equal objects must also match on these
     * fields.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.computedFields);
        hash = 71 * hash + Objects.hashCode(this.others);
        hash = 71 * hash + Objects.hashCode(this.totals);
        hash = 71 * hash + Objects.hashCode(this.trendFilterKey);
        hash = 71 * hash + Objects.hashCode(this.minimumSizeToBuild);
        hash = 71 * hash + Objects.hashCode(this.orderBy);
        hash = 71 * hash + Objects.hashCode(this.groupBy);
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ReportSummarySection other = (ReportSummarySection) obj;
        if (!Objects.equals(this.computedFields, other.computedFields)) {
            return false;
        }
        if (!Objects.equals(this.others, other.others)) {
            return false;
        }
        if (!Objects.equals(this.totals, other.totals)) {
            return false;
        }
        if (!Objects.equals(this.trendFilterKey, other.trendFilterKey)) {
            return false;
        }
        if (!Objects.equals(this.minimumSizeToBuild, other.minimumSizeToBuild)) {
            return false;
        }
        if (!Objects.equals(this.orderBy, other.orderBy)) {
            return false;
        }
        if (!Objects.equals(this.groupBy, other.groupBy)) {
            return false;
        }
        // The superclass check runs last. Its getClass comparison always passes here, because this
        // method already required matching classes.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "ReportSummarySection{" + "computedFields=" + computedFields + ", others=" + others + ", totals=" + totals + ", trendFilterKey=" + trendFilterKey + ", minimumSizeToBuild=" + minimumSizeToBuild + ", groupBy=" + groupBy + ", orderBy=" + orderBy + ", " + super.toString() + '}';
    }

}
