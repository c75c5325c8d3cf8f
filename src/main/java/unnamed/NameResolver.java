/*
 * Finds a settings import task by search term and resolves names.
 */
package unnamed;

public interface NameResolver {
	SettingsImportTask findGroup(String searchTerm);
	String resolveName(String name);
}
