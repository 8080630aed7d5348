/*
 * Presents a certificate extension as an iterable of named entries backed by a plain collection.
 * It can also build one from a JDK X509Extension through a factory service.
 */
package app.cert;

import java.net.URI;
import java.security.cert.X509Extension;
import java.util.Collection;
import java.util.Iterator;

import lt.meltelix.pki.signatures.spi.X509ExtensionFactorySpi;

public interface ExtensionCollection extends NamedIterable, TypedExtension {

	Collection getExtensions();

	@Override
	default Iterator iterator() {
		// Each call takes a fresh iterator from whatever collection getExtensions returns at that
		// moment.
		return getExtensions().iterator();
	}

	interface PolicyInfo extends NamedIterable.Named {

		String getId();

		URI getUri();

		String getLanguage();

	}

	static ExtensionCollection fromExtension(X509Extension extension) {
		// The factory is looked up on every call and asked for the extension under this OID; the
		// cast fails with ClassCastException if it returns another type.
		return (ExtensionCollection) ((X509ExtensionFactorySpi) ServiceLocator.getService(X509ExtensionFactorySpi.class))
				.createExtension(extension, "2.5.29.32");
	}

}
