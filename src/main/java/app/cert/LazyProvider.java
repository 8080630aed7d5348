/*
 * Resolves a service implementation on first request, trying ServiceLocator and then the fallback,
 * and caches the result for later calls.
 */
package app.cert;

import java.text.MessageFormat;

public final class LazyProvider {
  private static final Log log= Log.forCallingClass();

  private final Class serviceType;
  private final Object fallback;
  private Object provider;

  public LazyProvider(Class serviceType) {
    this(serviceType, null);
  }

  private LazyProvider(Class serviceType, Object fallback) {
    this.serviceType = serviceType;
    this.fallback= fallback;
  }

  /**
   * A failed lookup leaves the field null, so each call after an exception searches again; once an
   * object is found, it is returned without further lookup.
   */
  public final Object getProvider(boolean force) {
    if (provider == null) {
      provider= ServiceLocator.findService(serviceType);
      if (provider == null)
        provider= fallback;
      log.fine("The current provider of {0} is {1}", serviceType, provider);
      if (provider == null)
        throw new UnsupportedOperationException(
                MessageFormat.format("The implementation of {0} could not be found", serviceType)
        );
    }
    return provider;
  }
}
