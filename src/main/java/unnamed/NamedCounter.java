/*
 * Carries a name, an integer count and a millisecond timestamp. The timestamp defaults to the
 * wall-clock time when the object is created, and setCount never refreshes it.
 */
package unnamed;

public class NamedCounter {
    private String name="";
    private int count=0;
    private long timestamp=System.currentTimeMillis();

    public NamedCounter() {        
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
