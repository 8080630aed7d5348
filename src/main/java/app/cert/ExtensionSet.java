/*
 * Marker that joins the encodable and comparable roles and adds no members.
 */
package app.cert;

public interface ExtensionSet extends EncodableExtension, ComparableExtension, Extension {}
