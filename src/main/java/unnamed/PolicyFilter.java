package unnamed;

/**
 * Decides by the filtering policy whether a client may reach a destination.
 */
public interface PolicyFilter {

    boolean isRequestAllowed(String clientIp, String server, String destination);
}
