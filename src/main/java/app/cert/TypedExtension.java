/*
 * Empty marker that places typed extensions under the comparable role.
 */
package app.cert;

public interface TypedExtension extends ComparableExtension {

}
