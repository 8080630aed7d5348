/*
 * Locates the JCA provider registered as "BC", or creates one by reflection when none is
 * registered, and caches it in a static field shared by every caller.
 */
package app.cert;

import java.security.Provider;
import java.security.Security;
import java.util.Optional;

public final class BouncyCastleSupport {
  private static final Log log= Log.forCallingClass();

  private static Provider provider;

  /**
   * Returns true when a provider is already cached, when "BC" is registered, or when the provider
   * class can be loaded; only a failed class load gives false.
   */
  public static boolean isAvailable() {
    if (provider == null && Security.getProvider("BC") == null) {
      try {
        Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
      } catch (Exception e) {
        return false;
      }
    }

    return true;
  }

  public static Optional<Provider> findProvider() {
    return isAvailable() ? Optional.of(loadProvider(false)) : Optional.empty();
  }

  public static Provider getProvider() {
    return loadProvider(false);
  }

  private static Provider loadProvider(boolean fail) {
    if (provider == null) {
      Provider p= Security.getProvider("BC");
      if (p == null)
        try {
          // Reached only when no "BC" provider is registered; the new instance is cached below but
          // is not added to Security.
          p = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

      provider = p;
    }

    return provider;
  }
}
