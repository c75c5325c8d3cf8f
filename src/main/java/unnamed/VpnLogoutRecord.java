/*
 * A VpnRecord subtype with two extra counters, timeOnline and bytes, which start at 0 and are set
 * without checks. Its record name is its simple class name, and toString lists both counters
 * before the parent's fields.
 */
package unnamed;

public class VpnLogoutRecord extends VpnRecord {

    private long timeOnline = 0L;
    private long bytes = 0L;

    private static final String RECORD_NAME = VpnLogoutRecord.class.getSimpleName();

    @Override
    public String getRecordName() {
        return RECORD_NAME;
    }

    public long getTimeOnline() {
        return timeOnline;
    }

    public void setTimeOnline(long timeOnline) {
        this.timeOnline = timeOnline;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        return "VpnLogoutRecord{timeonline=" + timeOnline + ", bytes=" + bytes + ", " + super.toString() + '}';
    }
}
