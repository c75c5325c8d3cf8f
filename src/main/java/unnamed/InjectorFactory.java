package unnamed;

/**
 * Makes injectors.
 */
public final class InjectorFactory
{
	private InjectorFactory()
	{
	}

	/** Configures the module and returns an injector over its bindings. */
	public static Injector createInjector(Module module)
	{
		module.configure();
		return new Injector(module);
	}
}
