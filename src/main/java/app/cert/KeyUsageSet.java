/*
 * Groups the nested KeyUsageExtension, which joins callback, encodable and statement roles.
 */
package app.cert;

public interface KeyUsageSet {

	interface KeyUsageExtension extends SyncHelper.Callback, EncodableExtension, StatementExtension {

	}

}
