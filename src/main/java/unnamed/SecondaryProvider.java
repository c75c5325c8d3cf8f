package unnamed;

/**
 * Returned by newDeleteOperation; it adds nothing to Provider.
 */
public interface SecondaryProvider extends Provider {

}
