/*
 * Marker interface with no members that narrows the Extension type for encoding roles.
 */
package app.cert;

public interface EncodableExtension extends Extension {

}
