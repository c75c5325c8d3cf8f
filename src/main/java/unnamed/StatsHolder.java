/*
 * Mutable holder for a name, four long values and a creation time in epoch milliseconds. It has
 * only getters and setters, with no checks and no locking.
 */
package unnamed;

public class StatsHolder
{
    private String name = "";
    /**
     * The primary to quaternary accessors map to value1 through value4 in that order.
     */
    private long value1 = 0;
    private long value2 = 0;
    private long value3 = 0; 
    private long value4 = 0;
    /**
     * Set from System.currentTimeMillis when the object is constructed, and can be overwritten
     * with setCreatedTime.
     */
    private long created = System.currentTimeMillis();

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setPrimaryValue(long value)
    {
        this.value1 = value;
    }

    public long getPrimaryValue()
    {
        return this.value1;
    }

    public void setSecondaryValue(long value)
    {
        this.value2 = value;
    }

    public long getSecondaryValue()
    {
        return this.value2;
    }

    public void setTertiaryValue(long value)
    {
        this.value3 = value;
    }

    public long getTertiaryValue()
    {
        return this.value3;
    }

    public void setQuaternaryValue(long value)
    {
        this.value4 = value;
    }

    public long getQuaternaryValue()
    {
        return this.value4;
    }

    public void setCreatedTime(long value)
    {
        this.created = value;
    }

    public long getCreatedTime()
    {
        return this.created;
    }
}
