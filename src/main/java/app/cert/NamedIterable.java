/*
 * Iterable whose entries expose only a name string.
 */
package app.cert;

public interface NamedIterable extends Iterable<NamedIterable.Named> {

	interface Named {
		String getName();
	}

}
