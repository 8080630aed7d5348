/*
 * Finds service implementations through java.util.ServiceLoader, keeping one loader per service
 * type for reuse. getService and findService return the first provider found; when there is none,
 * getService throws and findService returns null. getCachedService asks each ValueLookup provider
 * for a key and returns the first non-null answer.
 */
package app.cert;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

public final class ServiceLocator {
  /**
   * computeIfAbsent on the synchronized map ensures that concurrent callers share one enumerator
   * per service type.
   */
  private static final Map<Class,ServiceEnumerator> cache= Collections.synchronizedMap(new HashMap<>());

  /**
   * The methods are synchronized because a single ServiceLoader must not be iterated by several
   * threads at once.
   */
  static final class ServiceEnumerator {
    private final ServiceLoader<?> loader;

    ServiceEnumerator(Class serviceType) {
      loader= ServiceLoader.load(serviceType);
    }

    /**
     * ServiceLoader caches the providers it has created, so repeated calls return the same first
     * instance.
     */
    final synchronized Object first() {
      Iterator<?> iterator= loader.iterator();
      return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * Providers are tried in discovery order, and a null result means "try the next one".
     */
    final synchronized Object firstMapped(Function f) {
      for (Object service : loader) {
        Object serviceApplication = f.apply(service);
        if (serviceApplication != null)
          return serviceApplication;
      }
      return null;
    }
  }

  public static Object getService(Class serviceType) {
    Object service= serviceEnumerator(serviceType).first();
    if (service == null)
      throw new UnsupportedOperationException(
              MessageFormat.format("The implementation of {0} could not be found", serviceType)
      );
    return service;
  }

  public static Object findService(Class serviceType) {
    return serviceEnumerator(serviceType).first();
  }

  /**
   * For example, if the first provider returns null for k and the second returns "x", the result
   * is "x"; null means no provider had an answer.
   */
  public static Object getCachedService(Class serviceType, String k, Map map) {
    Object service= null;
    // The map argument is not consulted, so no lookup result is cached
    Map c= null;
    if (c != null)
      service= c.get(k);
    if (service == null) {
      // Every provider of serviceType must implement ValueLookup, or the cast inside this lambda
      // throws ClassCastException.
      Function<ValueLookup,Object> lookup= (aService) -> aService.lookup(k);
      service= serviceEnumerator(serviceType).firstMapped(lookup);
      if (service != null && c != null)
        c.put(k, service);
    }
    return service;
  }

  private static ServiceEnumerator serviceEnumerator(Class serviceType) {
    return cache.computeIfAbsent(serviceType, ServiceEnumerator::new);
  }
}
