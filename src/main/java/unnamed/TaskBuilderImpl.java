package unnamed;

/**
 * Fluent builder that collects task fields and hands itself to the dispatcher on submit.
 */
public class TaskBuilderImpl implements ConfigBuilder {

    private final ProxyRegistry dispatcher;
    private String name;
    private String description;
    private String owner;
    /**
     * Stays 0 until withTimeout is called; the value is in milliseconds.
     */
    private long timeout;

    public TaskBuilderImpl(ProxyRegistry dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public ConfigBuilder withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ConfigBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public ConfigBuilder withOwner(String ownerToken) {
        this.owner = ownerToken;
        return this;
    }

    @Override
    public String getOwner() {
        return this.owner;
    }

    @Override
    public ConfigBuilder withTimeout(long timeoutMillis) {
        this.timeout = timeoutMillis;
        return this;
    }

    @Override
    public long getTimeout() {
        return this.timeout;
    }

    /**
     * Passes this builder itself, not a copy, so later with calls change what the dispatcher sees
     * if it keeps the reference.
     */
    @Override
    public void submit() {
        dispatcher.submit(this);
    }

}
