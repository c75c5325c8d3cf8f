package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wc.utils.di.Provider;
import wc.utils.di.ProvidesObject;

/**
 * Provides foundational implementation of various use cases potentially
 * applicable to any number of type of module implementations.
 */
public abstract class AbstractModule implements Module
{
  /**
   * There is one provider per type, and a later binding for the same type replaces the earlier
   * one.
   */
  private Map<Class<?>, Provider<?>> bindings = new HashMap<>();

  /**
   * Performs the modules bindings, via {@link #bind(Class, Class)} and
   * {@link Module#bindDefaults()}.
   */
  @Override
  public abstract void configure();
  
  /**
   * Register an explicit binding.
   * @param <T> Binding type
   * @param type Class type used for module binding resolutions.
   * @param impl Specific implementation class to perform the binding.
   */
  public final <T> void bind(Class<T> type, Class<? extends T> impl)
  {
    // An implementation not assignable to the type is dropped without a binding or an error.
    if (type.isAssignableFrom(impl)) 
    {
      bindings.put(type, Providers.classProvider(impl));
    }
  }  
  
  /**
   * Register an explicit binding using a implementing
   * class' fully qualified name.
   * @param <T> Binding type
   * @param type Binding type.
   * @param impl Fully qualified implementation class name.
   * @param defl Class to instantiate when implementation is not found. 
   */
  public final <T> void bindByName(Class<T> type, String impl, Class<? extends T> defl)
  {
    if(impl == null)
    {
      bind(type, defl);
    }
    else
    {
      try 
      {
        // Class.forName loads and initializes the named class. A missing class, a null name or a
        // class of the wrong type all fall back to defl.
        Class<T> deflT = (Class<T>) Class.forName(impl);
        if (!type.isAssignableFrom(deflT)) 
        {
          bind(type, defl);
        }
        else 
        {
          bind(type, deflT);
        }
      }
      catch(ClassNotFoundException nlce)
      {
        bind(type, defl);
      } 
    }
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  public Provider<?> getProvider(Class<?> type)
  {
    return bindings.get(type);
  }

  /**
   * Finds the public {@code @ProvidesObject} methods declared on the current class.
   * 
   * @return a non-{@code null} list of methods.
   */
  private List<Method> findAnnotatedMethods() 
  {
    List<Method> methods = new ArrayList<>();
    
    // getDeclaredMethods covers only the runtime subclass itself, not methods inherited from
    // superclasses, and returns them in no fixed order.
    Method[] declaredMethods  = getClass().getDeclaredMethods();
    
    for (Method method : declaredMethods) 
    {
      int modifiers = method.getModifiers();
      if (Modifier.isPublic(method.getModifiers()) 
          && method.isAnnotationPresent(ProvidesObject.class)) 
      {
        methods.add(method);
      }
    }
    return methods;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void bindDefaults()
  {
    for(Method m : findAnnotatedMethods())
    {
      Provider<?> provider = Providers.methodProvider(m);
      Class<?> type        = m.getReturnType();
      // The key is the method's declared return type, so a method returning an implementation
      // class does not bind its interface. This overwrites any explicit binding for the same type,
      // so explicit binds that should win must come after bindDefaults.
      bindings.put(type, provider);
    }
  }
  
  /**
   * Register an explicit binding for an existing instance
   * of the desired type.
   * @param type Class type used for module binding resolutions.
   * @param impl Specific implementation to perform the binding.
   */
  public final void bindInstance(Class<?> type, Object impl)
  {
    // A null impl throws NullPointerException, and an instance of another type is dropped
    // silently.
    if (type.isAssignableFrom(impl.getClass())) 
    {
      bindings.put(type, Providers.instanceProvider(impl));
    }
  }
}
