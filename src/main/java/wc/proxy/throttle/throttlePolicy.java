package wc.proxy.throttle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Random;

import unnamed.BandwidthThrottle2;
import unnamed.ConfigParser;
import unnamed.ThrottleCap;
import unnamed.TrackingSemaphore;

import wc.utils.logging.logging;

/**
 * A bandwidth throttle policy.
 *
 */
public class throttlePolicy {

    //Used for the logger
    private static String CURRENT_CLASS_NAME = "throttlePolicy";
    //This contains all of the bandwidth caps
    private final HashMap<Integer, ThrottleCap> caps = new HashMap<>();
    //The threshold of this policy
    private int threshold;

    //Name of the policy
    private String name;

    //If the status of the policy is active or not
    private boolean status;

    //Whether the administrator should be notified when
    //this policy has been activated
    private boolean notification;

    //Used to generate random UID values for the caps.
    private static final Random generator = new Random();

    private final TrackingSemaphore lock = new TrackingSemaphore(10);

    /**
     * The primary constructor. This requires a name for the policy, the
     * threshold, the status and the notification flag.
     *
     * @param name The name of the policy
     * @param threshold The threshold, must not be negative
     * @param status The status of the policy
     * @param notification The notification flag
     * @throws IllegalArgumentException if the threshold is negative
     */
    public throttlePolicy(String name, int threshold, boolean status, boolean notification) throws IllegalArgumentException {
        //Reject negative thresholds.
        if (threshold < 0) {
            throw new IllegalArgumentException("ERROR: Invalid threshold value ("
                    + threshold + ")");
        }

        this.threshold = threshold;
        this.name = name;
        this.status = status;
        this.notification = notification;
    }

    /**
     * Will make a copy of the passed throttle policy. The copied caps get
     * new UID values.
     *
     * @param original the policy to be copied
     */
    public throttlePolicy(throttlePolicy original) {
        this.threshold = original.threshold;
        this.name = original.name;
        this.status = original.status;
        this.notification = original.notification;
        // Caps are re-added through addCap(limit, domains), so each cap in the copy gets a fresh
        // random UID. A UID taken from the original will not find the matching cap in the copy.
        for (ThrottleCap each : original.caps.values()) {
            this.addCap(each.getLimit(), each.getDomains());
        }
    }

    /**
     * Draws random values until one is found that is not yet used as a cap
     * key, or that is 0 or -1.
     *
     * @return A hash value that can be used with a ThrottleCap.
     */
    private int findOpenUid() {
        int newID = -1;
        while (((newID = generator.nextInt()) != -1) && (caps.containsKey(newID)) && (newID != 0));

        return newID;
    }

    /**
     * Builds and adds a new bandwidth cap to the throttlePolicy under a new
     * random UID.
     *
     * @param limit Limit of the cap
     * @param domain The domains being limited by this cap.
     * @return The hash value that represents the cap.
     */
    public int addCap(int limit, Collection<Long> domain) {
        return addCap(findOpenUid(), limit, domain);
    }

    /**
     * Builds and adds a new bandwidth cap to the throttlePolicy.
     *
     * @param uid The number that represents the cap, if there is an existing
     * cap with this value, it will be replaced.
     * @param limit Limit of the cap
     * @param domain The domains being limited by this cap.
     * @return The value that represents the cap.
     */
    public final int addCap(int uid, int limit, Collection<Long> domain) {
        //Add the cap to the internal HashMap and then return the cap value.
        ThrottleCap newCap = new ThrottleCap(uid, limit, domain);
        //Place the cap into caps under its UID.
        lock.acquireUninterruptibly();
        // put replaces any cap already stored under the same UID, and the map key is the cap's own
        // UID.
        caps.put(newCap.getUid(), newCap);
        lock.release();
        return newCap.getUid();
    }

    /**
     *
     * @param listDomain Converts a comma delimited list into a collection of
     * Longs so that it can be used by the proxy.
     * @return The converted entries; entries that could not be converted are
     * skipped.
     */
    public Collection<Long> convertToEntries(String listDomain) {
        //Now get the domains.
        HashSet<Long> domains = new HashSet<>();
        // String.split drops trailing empty fields, so "5,6," yields two entries, and duplicates
        // collapse in the HashSet. A null list throws NullPointerException.
        for (String unsplit : listDomain.split(",")) {
            long entry;
            //Convert the string value to a long
            if ((entry = ConfigParser.toLong(-1L, unsplit)) != -1) {
                domains.add(entry);
            } else if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME,
                        "convertToEntries",
                        "ERROR: Could not convert "
                        + "(" + unsplit + ") to long!");
            }
        }
        return domains;
    }

    /**
     * Builds and adds a new bandwidth cap to the throttlePolicy.
     *
     * @param uid The number that represents the cap, if there is an existing
     * cap with this value, it will be replaced. A value of -1 picks a new
     * random UID.
     * @param limit Limit of the cap
     * @param listDomain The domains being limited by this cap. This string is
     * comma delimited and will be converted back into a HashSet of Longs
     * @return The value that represents the cap.
     */
    public final int addCap(int uid, int limit, String listDomain) {
        // -1 means pick a random UID, so -1 itself can never be chosen as a key through this
        // overload.
        if (uid == -1) {
            return addCap(limit, convertToEntries(listDomain));
        } else {
            return addCap(uid, limit, convertToEntries(listDomain));
        }
    }

    /**
     * This function is used in the proxy to get a bandwidth cap for a domain
     * that is being accessed. It returns the throttle of the first cap that
     * applies to the domain.
     *
     * @param domain Domain being accessed by the proxy
     * @return the throttle of the matching cap, or null if no cap applies.
     */
    public BandwidthThrottle2 getThrottleCap(Long domain) {
        //The return value for this function.
        BandwidthThrottle2 answer = null;
        lock.acquireUninterruptibly(1);
        // caps is a HashMap, so iteration order is unspecified. When several caps cover the
        // domain, which one wins is not tied to insertion order.
        for (ThrottleCap current : caps.values()) {
            if (current.appliesTo(domain)) {
                answer = current.getThrottle();
                break;
            }
        }
        lock.release(1);
        // Logging runs after the lock is released, so the lock is not held while logging. answer
        // is null when no cap applies.
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(CURRENT_CLASS_NAME,
                    "getThrottleCap",
                    "Throttle for " +
                    '(' + domain + ')'
                    + " returning " +
                    '(' + answer + ')');
        }
        return answer;
    }

    /**
     * This function will remove a cap.
     *
     * @param capValue Cap value used to find this cap.
     * @return true if a cap was removed
     */
    public boolean deleteCap(int capValue) {
        lock.acquireUninterruptibly();
        // The int is boxed to an Integer key, and removing an unknown UID returns false.
        boolean removed = (caps.remove(capValue) != null);
        lock.release();
        return removed;
    }

    /**
     * This function will find and return the ThrottleCap object associated with
     * the given UID.
     *
     * @param uid The UID of the cap
     * @return The cap, or null if there is none
     */
    public ThrottleCap getCap(int uid) {
        lock.acquireUninterruptibly(1);
        ThrottleCap answer = caps.get(uid);
        lock.release(1);
        return answer;
    }

    /**
     *
     * @return The threshold of this policy.
     */
    public int getThreshold() {
        return this.threshold;
    }

    /**
     *
     * @return The sum of all of the bandwidth caps.
     */
    public int getTotalCapCount() {
        // Sums the caps' limits rather than counting them; getNumberOfCaps returns the count. The
        // int total wraps on overflow: two limits of 2,000,000,000 sum to -294,967,296.
        int total = 0;
        lock.acquireUninterruptibly(1);
        for (ThrottleCap current : caps.values()) {
            total += current.getLimit();
        }
        lock.release(1);
        return total;
    }

    /**
     *
     * @return The amount of caps
     */
    public int getNumberOfCaps() {
        int total = 0;
        lock.acquireUninterruptibly(1);
        total = caps.size();
        lock.release(1);
        return total;
    }

    /**
     *
     * @param threshold The new threshold value for this policy
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     *
     * @return The name of this policy.
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name The user-friendly name of this policy
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return Whether the administrator needs to be notified if this
     * policy was activated.
     */
    public boolean isNotification() {
        return notification;
    }

    /**
     *
     * @param notification Sets the notification field
     */
    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    /**
     *
     * @return The status of this policy (active or disabled).
     */
    public boolean isStatus() {
        return status;
    }

    /**
     *
     * @param status The new status of this policy.
     */
    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     *
     * @return All of the caps associated with this policy, sorted by limit.
     */
    public Collection<ThrottleCap> getCaps() {
        // Returns a new list, so callers can reorder it without touching the policy, but the
        // ThrottleCap objects in it are the ones the policy holds. The sort is ascending by limit,
        // and caps with equal limits keep the unspecified HashMap order.
        ArrayList<ThrottleCap> copy = new ArrayList<>();
        lock.acquireUninterruptibly(1);
        copy.addAll(caps.values());
        lock.release(1);
        Collections.sort(copy, new Comparator<ThrottleCap>() {
            @Override
            public int compare(ThrottleCap o1, ThrottleCap o2) {
                return Integer.compare(o1.getLimit(), o2.getLimit());
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return "throttlePolicy{" + "threshold=" + threshold + ", name=" + name + ", status=" + status + ", notification=" + notification + ", caps=" + this.caps + '}';
    }

    @Override
    public int hashCode() {
        // Uses the number of caps, not their contents, matching equals. Changing threshold, name,
        // status or notification changes the hash, so a policy should not be mutated while it is a
        // key in a hash-based collection.
        int hash = 7;
        hash = 53 * hash + this.caps.size();
        hash = 53 * hash + this.threshold;
        hash = 53 * hash + Objects.hashCode(this.name);
        hash = 53 * hash + (this.status ? 1 : 0);
        hash = 53 * hash + (this.notification ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final throttlePolicy other = (throttlePolicy) obj;
        // Only cap counts are compared, so policies with the same settings and the same number of
        // different caps are equal.
        if (this.caps.size() != other.caps.size()) {
            return false;
        }
        if (this.threshold != other.threshold) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        if (this.notification != other.notification) {
            return false;
        }
        return true;
    }
}
