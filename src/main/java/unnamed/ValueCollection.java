package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Keeps an ordered list that allows duplicates next to a sorted set that ignores case, and turns
 * both into a PAC file.
 */
public class ValueCollection {
    /**
     * Holds the values in the list in the order they should appear.
     */
    private List<String> orderedValues = new ArrayList<>();
    
    /**
     * Holds an ordered set of unique values.
     */
    private final Collection<String>uniqueValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * ReadOnly and writable are separate flags; neither blocks any of the mutators here.
     */
    private boolean readOnly;
    private boolean writable = true;
    
    private String title;

    /**
     * Add the specified value to the end of the list.
     */
    public boolean addValue(String value) {
        return orderedValues.add(value);
    }
    
    public void insertValue(int position, String value) {
        orderedValues.add(position, value);
    }

    /**
     * Keeps the caller's list itself, so later changes on either side are shared, and an
     * unmodifiable list makes add, insert, remove and clear throw.
     */
    public void setOrderedValues(List<String> values) {
        this.orderedValues=values;
    }
    
    public void clearOrderedValues() {
        orderedValues.clear();
    }
    
    public boolean removeValue(String value) {
        // Removes only the first exact match; case matters here, unlike in the unique set.
        return orderedValues.remove(value);
    }
    
    /**
     * Returns the live list, not a copy.
     */
    public Collection<String> getOrderedValues() {
        return orderedValues;
    }

    /**
     * @param values the unique values to set
     */
    public void setUniqueValues(List<String> values) {
        // Values that differ only in case collapse to the first one added, and iteration follows
        // case-insensitive alphabetical order.
        this.uniqueValues.clear();
        this.uniqueValues.addAll(values);
    }
    
    /**
     * Returns false when a value equal ignoring case is already present.
     */
    public boolean addUniqueValue(String value) {
        return uniqueValues.add(value);
    }
    
    public boolean removeUniqueValue(String value) {
        return uniqueValues.remove(value);
    }
    
    public void clearUniqueValues() {
        uniqueValues.clear();
    }

    /**
     * @return the uniqueValues
     */
    public Collection<String> getUniqueValues() {
        return uniqueValues;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
    
    public boolean isWritable() {
        return writable;
    }
    
    public void setWritable(boolean writable) {
        this.writable=writable;
    }
    
    public String serialize() throws IOException {
       // Output is built from the current collections and both flags at the time of the call.
       return PacFileGenerator.generatePac(orderedValues, uniqueValues, readOnly, writable);
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
}
