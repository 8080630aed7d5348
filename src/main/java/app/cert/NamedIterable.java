package app.cert;

public interface NamedIterable extends Iterable {

	interface Named {
		String getName();
	}

}
