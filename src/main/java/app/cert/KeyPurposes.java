/*
 * Declares a key-usage extension type and a value class that wraps one OID string. Equality and
 * hashing depend only on that string.
 */
package app.cert;

public interface KeyPurposes extends KeyUsageSet, TypedExtension {

	final class KeyPurpose {

		static {
			of("1.3.6.1.5.5.7.3.1");
			of("1.3.6.1.5.5.7.3.2");
			of("1.3.6.1.5.5.7.3.3");
			of("1.3.6.1.5.5.7.3.4");
			of("1.3.6.1.5.5.7.3.8");
			of("1.3.6.1.5.5.7.3.9");
			of("1.3.6.1.4.1.311.10.3.12");
		}

		private final String oid;

		private KeyPurpose(String oid) {
			this.oid = oid;
		}

		/**
		 * Makes a new object on every call, so two results for the same OID are equal but not
		 * identical.
		 */
		public static KeyPurpose of(String oid) {
			return new KeyPurpose(oid);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o)
				return true;
			// Requires the exact same class, so only another KeyPurpose can match.
			if (o == null || getClass() != o.getClass())
				return false;
			KeyPurpose that = (KeyPurpose) o;
			return oid.equals(that.oid);
		}

		@Override
		public final int hashCode() {
			return oid.hashCode();
		}

	}

}
