/*
 * A network segment that adds a text label to the id, network and policy kept by
 * NetworkSegmentBase, and includes that label in copying, equality, hashing and the string form.
 */
package unnamed;

import java.util.Objects;

public class NetworkSegment extends NetworkSegmentBase {
    
    private final String label;
    
    public NetworkSegment(String label,int network,IpSpec policy){
        // With no id given, -1 is passed to the base as the id.
        super(-1, network, policy);
        this.label = label;
    }
    
    public NetworkSegment(String label,int id,int network,IpSpec policy){
        super(id, network, policy);
        this.label = label;
    }
    
    public String getLabel(){
        return this.label;
    }

    public Object copy() {
        return new NetworkSegment(label,getId(),getNetwork(),getPolicy());  
    }
    
    
    @Override
    public String toString(){
        return "NetworkSegment{" + "label=" + label + ", " + super.toString() + '}';
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the label's hash, where a null label hashes as 0, to match
        // equals, which compares both.
        return 71 * super.hashCode() + Objects.hashCode(this.label);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses an exact class match rather than instanceof, so a subclass instance never equals a
        // NetworkSegment.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NetworkSegment other = (NetworkSegment) obj;
        if (!Objects.equals(this.label, other.label)) {
            return false;
        }
        return super.equals(obj);
    }
    
    



}
