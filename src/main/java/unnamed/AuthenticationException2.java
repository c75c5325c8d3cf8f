package unnamed;

/**
 * A proxy user could not be authenticated: a missing or malformed authentication message, or a
 * username that can not be set on the session.
 */
public class AuthenticationException2 extends Exception {

    public AuthenticationException2(String message) {
        super(message);
    }

    public AuthenticationException2(String message, Throwable cause) {
        super(message, cause);
    }
}
