/*
 * Reads a password and a username; the interface fixes no format for either.
 */
package unnamed;

public interface Credentials {
	String getPassword();

	String getUsername();
}
