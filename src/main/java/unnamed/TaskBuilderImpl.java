/*
 * A chainable builder whose setters store a type, a subject, a recipient and a long value, each
 * returning the same instance. submit hands that instance to the registry given at construction.
 * Unset strings stay null and the long stays 0.
 */
package unnamed;

public class TaskBuilderImpl implements ConfigBuilder {

    private final ProxyRegistry dispatcher;
    private String name;
    private String description;
    private String owner;
    private long timeout;

    public TaskBuilderImpl(ProxyRegistry dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public ConfigBuilder setType(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getType() {
        return this.name;
    }

    @Override
    public ConfigBuilder setSubject(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String getSubject() {
        return this.description;
    }

    @Override
    public ConfigBuilder setRecipient(String ownerToken) {
        this.owner = ownerToken;
        return this;
    }

    @Override
    public String getRecipient() {
        return this.owner;
    }

    @Override
    public ConfigBuilder setTimestamp(long timeoutMillis) {
        this.timeout = timeoutMillis;
        return this;
    }

    @Override
    public long getTimestamp() {
        return this.timeout;
    }

    @Override
    public void submit() {
        // Passes this object itself rather than a snapshot, so all values should be set before
        // this call.
        dispatcher.submit(this);
    }

}
