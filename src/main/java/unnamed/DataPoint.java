/*
 * A named numeric value with an optional display label; transform returns a scaled copy and leaves
 * this point unchanged.
 */
package unnamed;

import java.util.Optional;

public class DataPoint {
    private final static String entryTypeName = "SearchResultEntry";
    private final String name;
    private Optional<String> label = Optional.empty();
    private Number value;

    public DataPoint(String name) {
        this.name = name;
    }

    public Optional<String> getLabel() {
        return label;
    }
    /**
     * Uses Optional.of, so passing null throws NullPointerException; once a label is set, it
     * cannot be cleared.
     */
    public void setLabel(String label) {
        this.label = Optional.of(label);
    }
    public Number getValue() {
        return value;
    }
    public void setValue(Number value) {
        this.value = value;
    }
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return label.isPresent() ? label.get() : name;
    }

    /**
     * The copy keeps the same label and applies the scaler to the value, which is still null if
     * setValue was never called.
     */
    public DataPoint transform(Scaler scaler) {
        DataPoint output = new DataPoint(name);
        output.label = label;
        output.value = scaler.apply(value);
        return output;
    }

    @Override
    public String toString() {
        if(label.isPresent()) {
            return String.format("%s(%s) -> %s", label.get(), name, value);
        } else {
            return String.format("%s -> %s", name, value);
        }
    }

    public static interface Scaler {
        Number apply(Number x);
    }
}
