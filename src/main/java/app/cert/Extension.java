/*
 * Empty root type that the extension marker interfaces here build on.
 */
package app.cert;

public interface Extension {

}
