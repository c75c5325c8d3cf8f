package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import wc.utils.di.Provider;

/**
 * Provides the result of a {@code @ProvidesObject} method of a module; its parameters come from
 * the injector. An instance method runs on a new object of the module's class.
 */
public class MethodProvider<T> implements Provider<T>
{
	private final Method method;

	public MethodProvider(Method method)
	{
		this.method = method;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(Injector injector)
	{
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = injector.getInstance(types[i]);
		}
		Object target = Modifier.isStatic(method.getModifiers()) ? null : injector.construct(method.getDeclaringClass());
		try {
			return (T) method.invoke(target, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Unable to provide " + method.getReturnType().getName() + " by " + method, e);
		}
	}
}
