package unnamed;

/**
 * Returned by newImportOperation; it adds nothing to Provider.
 */
public interface TertiaryProvider extends Provider {
}
