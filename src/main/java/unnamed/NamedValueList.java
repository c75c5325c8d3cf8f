package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NamedValueList {

    private String name="";
    private String owner="";
    private String comment="";

    private boolean enabled=true;
    private boolean visible=true;

    /**
     * Keeps insertion order and allows duplicates.
     */
    private final List<String> values = new ArrayList<>();

    public NamedValueList() {
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @param owner the owner to set
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addValue(String value) {
        values.add(value);
    }

    public void clearValues() {
        values.clear();
    }
    
    /**
     * Read-only view that still reflects later adds and removes.
     */
    public List<String> getValues() {
        return Collections.unmodifiableList(values);
    }

    /**
     * Removes only the first matching entry; a value that is not present is ignored.
     */
    public void removeValue(String value) {
        values.remove(value);
    }
    
    public boolean containsValue(String value) {
        return values.contains(value);
    }
    
}
