/*
 * Empty marker that places statement extensions under the comparable role.
 */
package app.cert;

public interface StatementExtension extends ComparableExtension {

}
