package unnamed;

/**
 * How the console lists the authentication monitor's entries: the field to sort by (as the
 * entries' JSON names it) and whether the order is descending.
 */
public class MonitorInfoSort {

    private final String field;
    private final boolean descending;

    public MonitorInfoSort(String field, boolean descending) {
        this.field = field;
        this.descending = descending;
    }

    public String getField() {
        return field;
    }

    public boolean isDescending() {
        return descending;
    }
}
