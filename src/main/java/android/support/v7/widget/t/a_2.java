/*
 * Declares a public interface with no members, so implementing it adds no methods.
 */
package android.support.v7.widget.t;

public interface a_2 {
}
