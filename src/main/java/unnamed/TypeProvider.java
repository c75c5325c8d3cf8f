package unnamed;

import wc.utils.di.Provider;

/**
 * Provides a new object of a class, built by the injector.
 */
public class TypeProvider<T> implements Provider<T>
{
	private final Class<T> type;

	public TypeProvider(Class<T> type)
	{
		this.type = type;
	}

	@Override
	public T get(Injector injector)
	{
		return injector.construct(type);
	}
}
