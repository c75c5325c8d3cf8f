package unnamed;

/**
 * Wraps one Response2 that cannot be replaced after construction.
 */
public class ResultHolder
{
    private final Response2 value;

    public ResultHolder(final Response2 value)
    {
        this.value = value;
    }

    public Response2 getValue()
    {
        return this.value;
    }
}
