package unnamed;

public interface ConfigBuilder
{

    /**
     * Each with method returns a ConfigBuilder, so calls can be chained.
     */
    public ConfigBuilder withName(String name);

    public String getName();

    public ConfigBuilder withOwner(String desc);
    
    public String getOwner();

    public ConfigBuilder withComment(String name);

    public String getComment();

    public ConfigBuilder withTimeout(long timeout);

    public long getTimeout();

    public void reset();

}
