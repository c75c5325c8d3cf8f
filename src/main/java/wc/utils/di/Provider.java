package wc.utils.di;

import unnamed.Injector;

/**
 * Makes the objects bound to one type in a module.
 */
public interface Provider<T>
{
	/** An object of the bound type; its dependencies come from the injector. */
	T get(Injector injector);
}
