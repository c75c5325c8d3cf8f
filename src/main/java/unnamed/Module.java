package unnamed;

import wc.utils.di.Provider;

/**
 * A set of bindings from types to the providers of their objects.
 */
public interface Module
{
	/** Makes the module's bindings. */
	void configure();

	/** Binds the return type of each public {@code @ProvidesObject} method to that method. */
	void bindDefaults();

	/** The provider bound to a type, or null. */
	Provider<?> getProvider(Class<?> type);
}
