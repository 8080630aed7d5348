/*
 * Marker interface with no members that narrows the Extension type for comparison roles.
 */
package app.cert;

public interface ComparableExtension extends Extension {

}
