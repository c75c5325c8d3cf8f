package wc.proxy.throttle;

import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppLogger;

/**
 * This class will manage active throttle policies, one policy per key.
 *
 */
public class ThrottlePolicyManager {

    //Name for logger
    private final static String CURRENT_CLASS_NAME = "ThrottlePolicyManager";
    //Contains the set of policies that are active, keyed by user.
    private final ConcurrentHashMap<String, throttlePolicy> activePolicies = new ConcurrentHashMap<>();

    //Singleton instance
    private final static ThrottlePolicyManager instance = new ThrottlePolicyManager();

    /**
     * Single shared instance, created when the class is loaded.
     */
    public static final ThrottlePolicyManager getInstance() {
        return instance;
    }

    /**
     * Will add a new policy to the active list for a specified user.
     *
     * @param user The user that will utilize this policy
     * @param policy The policy to be activated
     */
    public final void addActivePolicy(String user, throttlePolicy policy) {
        // Replaces any policy already held for this user without logging its removal. A null user
        // or policy throws NullPointerException from ConcurrentHashMap.
        activePolicies.put(user, policy);
        if (AppLogger.getInstance().isReady()) {
            AppLogger.getInstance().log(CURRENT_CLASS_NAME,
                    "activatePolicy",
                    "Activating bandwidth throttle policy: " + policy.toString());
        }
    }

    /**
     * Will ensure that the active policy list for the user doesn't contain an
     * active policy. Note that if there is no policy that user will not be
     * affected.
     *
     * @param user The user that will reset their policy list.
     */
    public final void resetActivePolicy(String user) {
        // Logs only when a policy was actually removed; resetting an unknown user does nothing.
        throttlePolicy old = activePolicies.remove(user);
        if ((old != null) && AppLogger.getInstance().isReady()) {
            AppLogger.getInstance().log(CURRENT_CLASS_NAME,
                    "resetActivePolicy",
                    "Deactivating bandwidth throttle policy: "
                    + old.toString());
        }
    }

    /**
     * This function will return the active policy for a specified user. This
     * function will return null if there is no active policy or the user doesn't
     * exist.
     *
     * @param user The user whose policy is requested
     * @return The active policy, or null
     */
    public final throttlePolicy getActivePolicy(String user) {
        // Returns the stored instance itself, so changes made through it affect the active policy.
        return activePolicies.get(user);
    }
}
