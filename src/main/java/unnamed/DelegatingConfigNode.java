/*
 * Wraps a ProfileRecord and forwards each overridden getter and setter to it, so label, owner,
 * JSON, id and owner checks read and change the wrapped record rather than this object's own
 * inherited state. Only the tag lives on the wrapper itself.
 */
package unnamed;

public class DelegatingConfigNode extends ProfileRecord{
    private final ProfileRecord delegate;
    /**
     * Held only here and never passed to the delegate, so another wrapper around the same record
     * sees its own tag.
     */
    private String tag;
    
    public DelegatingConfigNode(ProfileRecord node){
        delegate = node;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    @Override
    public boolean hasOwner() {
        return delegate.hasOwner(); 
    }
    @Override
    public void setLabel(String label) {
        delegate.setLabel(label);
    }
    @Override
    public String getLabel() {
        return delegate.getLabel(); 
    }
    
    @Override
    public void setOwner(ScheduleItem owner) {
        delegate.setOwner(owner);
    }
    @Override
    public ScheduleItem getOwner() {
        return delegate.getOwner(); 
    }

    @Override
    public void setJson(String json) {
        delegate.setJson(json);
    }

    @Override
    public String getJson() {
        return delegate.getJson();
    }

    @Override
    public void setId(int id) {
        delegate.setId(id);
    }

    @Override
    public int getId() {
        return delegate.getId();
    }
    
    
    
}
