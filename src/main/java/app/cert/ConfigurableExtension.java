/*
 * Marker interface with no members that narrows the Extension type for configuration roles.
 */
package app.cert;

public interface ConfigurableExtension extends Extension {

}
