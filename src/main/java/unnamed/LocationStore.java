package unnamed;

/**
 * A store of one account's configuration that the service locator hands out.
 */
public interface LocationStore
{
}
