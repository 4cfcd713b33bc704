/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package ss.daap;

public interface DAAPConstants {

}
