/*
 * Mutable holder for a sort field name and a descending flag; the no-argument constructor leaves
 * the field null and the order ascending until the setters fill them.
 */
package unnamed;

public class BypassSortConfig {
    private static final String loggerName = "BypassConfigSort";
    private String sortField;
    private boolean descending = false;
    public BypassSortConfig(String sortField, boolean descending) {
        this.sortField = sortField;
        this.descending = descending;
    }
    public BypassSortConfig() {
    }
    public String getSortField() {
        return sortField;
    }
    public void setSortField(String sortField) {
        this.sortField = sortField;
    }
    public boolean getDescending() {
        return descending;
    }
    public void setDescending(boolean descending) {
        this.descending = descending;
    }
}
