/*
 * A VpnRecord subtype with no extra fields, named by its simple class name, whose toString wraps
 * the parent's text.
 */
package unnamed;

public class VpnLoginRecord extends VpnRecord {
    private static final String RECORD_NAME = VpnLoginRecord.class.getSimpleName();

    @Override
    public String getRecordName() {
        return RECORD_NAME;
    }

    @Override
    public String toString() {
        return "VpnLoginRecord{" + super.toString() + "}";
    }
}
