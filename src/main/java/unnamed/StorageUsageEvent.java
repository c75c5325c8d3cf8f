/*
 * Storage usage notification; usage starts as "0" and unit as an empty string until the setters
 * replace them.
 */
package unnamed;

public class StorageUsageEvent extends NotificationEvent {
    private String usage = "0";
    private String unit = "";

    public StorageUsageEvent() {
        super(EmailType.STORAGE_USAGE);
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }
}
