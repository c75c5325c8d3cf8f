package unnamed;

/**
 * Returned by createSimpleRequest; it adds nothing to Provider.
 */
public interface SecondaryProvider extends Provider {

}
