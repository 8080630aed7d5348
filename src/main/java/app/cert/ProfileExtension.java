/*
 * Empty marker that places profile extensions under the comparable role.
 */
package app.cert;

public interface ProfileExtension extends ComparableExtension {

}
