package unnamed;

import wc.utils.di.Provider;

/**
 * Provides one existing object.
 */
public class InstanceProvider<T> implements Provider<T>
{
	private final T instance;

	public InstanceProvider(T instance)
	{
		this.instance = instance;
	}

	@Override
	public T get(Injector injector)
	{
		return instance;
	}
}
