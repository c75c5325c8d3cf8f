package unnamed;

/**
 * Wraps one MessageResult that cannot be replaced after construction.
 */
public class ResultHolder
{
    private final MessageResult value;

    public ResultHolder(final MessageResult value)
    {
        this.value = value;
    }

    public MessageResult getValue()
    {
        return this.value;
    }
}
