package unnamed;

/**
 * One entry of the e-mail history: when, to whom, about what and of which type. submit stores it.
 */
public interface ConfigBuilder
{

    /**
     * Each set method returns a ConfigBuilder, so calls can be chained.
     */
    public ConfigBuilder setType(String type);

    public String getType();

    public ConfigBuilder setRecipient(String recipient);
    
    public String getRecipient();

    public ConfigBuilder setSubject(String subject);

    public String getSubject();

    public ConfigBuilder setTimestamp(long timestamp);

    public long getTimestamp();

    public void submit();

    // The senders name the same fields in other forms.
    public default ConfigBuilder setUser(String recipient) { return setRecipient(recipient); }

    public default ConfigBuilder recipient(String recipient) { return setRecipient(recipient); }

    public default ConfigBuilder setAction(String subject) { return setSubject(subject); }

    public default ConfigBuilder subject(String subject) { return setSubject(subject); }

    public default ConfigBuilder setKey(String type) { return setType(type); }

    public default ConfigBuilder eventKey(String type) { return setType(type); }

    public default ConfigBuilder timestamp(long timestamp) { return setTimestamp(timestamp); }

    public default void record() { submit(); }
}
