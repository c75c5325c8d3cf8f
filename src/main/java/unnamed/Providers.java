package unnamed;

import java.lang.reflect.Method;

import wc.utils.di.Provider;

/**
 * Static factories for the three provider kinds AbstractModule binds: by class, by annotated
 * method and by existing instance.
 */
public class Providers
{
  /**
   * Provides instances of a class that was known at compile time.
   *
   * @param clazz the class to instantiate
   * @return a provider that will give instances of clazz.
   */
  public static <T> Provider<T> classProvider(Class<T> clazz)
  {
    return new TypeProvider<>(clazz);
  }

  /**
   * Provides an object from a method annotated
   * with <code>@ProvidesObject</code> bound to a
   * specific module.
   * @param method the method to use as a provider.
   * @return a provider.
   */
  public static <T> Provider<T> methodProvider(Method method)
  {
    // T is inferred at the call site and is not checked against the method's return type.
    return new MethodProvider<>(method);
  }

  /**
   * Provides an explicitly defined, already existing, instance.
   * @param instance the instance to provides.
   * @return a provider.
   */
  public static <T> Provider<T> instanceProvider(T instance)
  {
    return new InstanceProvider<>(instance);
  }
}
