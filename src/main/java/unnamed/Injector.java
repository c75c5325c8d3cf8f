package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import wc.utils.di.Injection;
import wc.utils.di.Provider;

/**
 * Builds objects from the bindings of a module. A type without a binding is built itself: through
 * its {@code @Injection} constructor, whose parameters are resolved the same way, else through
 * its no-argument constructor.
 */
public class Injector
{
	private final Module module;

	public Injector(Module module)
	{
		this.module = module;
	}

	/** The object bound to a type. */
	@SuppressWarnings("unchecked")
	public <T> T getInstance(Class<T> type)
	{
		Provider<?> provider = module.getProvider(type);
		if (provider != null) {
			return (T) provider.get(this);
		}
		return construct(type);
	}

	public <T> T getProvider(Class<T> type)
	{
		return getInstance(type);
	}

	/** A new object of a class, its {@code @Injection} constructor's parameters resolved. */
	@SuppressWarnings("unchecked")
	public <T> T construct(Class<T> type)
	{
		try {
			for (Constructor<?> c : type.getDeclaredConstructors()) {
				if (c.isAnnotationPresent(Injection.class)) {
					Class<?>[] types = c.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						if (types[i] == type) {
							throw new IllegalStateException("The constructor of " + type.getName() + " needs itself");
						}
						args[i] = getInstance(types[i]);
					}
					c.setAccessible(true);
					return (T) c.newInstance(args);
				}
			}
			Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Unable to build " + type.getName(), e);
		}
	}
}
