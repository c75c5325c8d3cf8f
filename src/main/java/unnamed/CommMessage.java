package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All essential server messages extend this class.
 * Each message represents an entry that is queued for a CommThread.
 */
public abstract class CommMessage implements CommunicationResult {

    public boolean sent;
    public HashSet<String> targets;

    private boolean finished = false;
    private HashMap<String, String> errors;
    private HashMap<String, HttpResponse2> responses;
    private String targetName = null;
    private String targetPath = null;
    private boolean reportOnly = false;

    private final static String MESSAGE_TYPE = "commMessage";

    /**
     * A single permit, so recordResult and expireUnanswered never interleave. The getters read the
     * maps without taking it.
     */
    private LockTracker lock;

    public CommMessage() {
        sent = false;
        targets = new HashSet<>();
        errors = new HashMap<>();
        responses = new HashMap<>();
        lock = new LockTracker(1);
    }

    // add all given clients as targets of this message
    public void addTargets (Collection<String> clients) {
        targets.addAll(clients);
    }

    /**
     * Add a single client as target of this message.
     * @param  clientHash the client to add
     */
    public void addTarget(String clientHash) {
        targets.add(clientHash);
    }

    public void markSent() {

        sent = true;
    }

    public void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSent() {
        return sent;
    }

    /**
     * Create the object data for this message.
     * The default implementation is an empty ByteArrayOutputStream of size 2KB.
     * @return object data for this message
     * @throws IOException if cannot create an OutputStream to write data to
     */
    public OutputStream createOutputStream()
            throws IOException {
        return new ByteArrayOutputStream(2 * 1024); // by default, return an output stream of 2k in size
    }

    /**
     * Record the result of the message.
     * An error text takes precedence over the result; if neither is given,
     * a default error is recorded.
     *
     * @param target    target the result belongs to
     * @param result    results from the attempt to complete the message
     * @param errorTxt  a description of the failure that occurred.
     */
    public void recordResult(String target, HttpResponse2 result, String errorTxt) {
        // Taken uninterruptibly, so an interrupt cannot cause a result to be skipped.
        lock.acquireUninterruptibly();
        // After the message is finished, later results are dropped, so a late reply never replaces
        // the timeout error.
        if (!finished) {
            // A repeat call for the same target overwrites the entry of the same kind. It does not
            // clear the other map, so a target can end up with both an error and a response.
            if (errorTxt != null) {
                errors.put(target, errorTxt);
            } else if (result != null) {
                responses.put(target, result);
            } else {
                errors.put(target, "ERROR: Do not have enough information about communication result.");
            }
        }
        lock.release();
    }

    public abstract RequestArgs createResult();

    public RequestArgs getResult() {
        final RequestArgs result = createResult();
        // A report-only result is closed right after it is created.
        if (reportOnly) {
            result.onClosed();
        }
        return result;
    }

    /**
     * Expire the message, such that if there isn't a result for the target, a default value is
     * created.
     */
    public final void expireUnanswered() {
        lock.acquireUninterruptibly();
        // Only names in the targets set are expired. Results recorded under other keys are left as
        // they are.
        for (String target : targets) {
            if (!errors.containsKey(target) && !responses.containsKey(target)) {
                errors.put(target, "ERROR: Message has timed out!");
            }
        }
        // Set while the lock is still held, so no result can slip in between the timeout entries
        // and the finish.
        finished = true;
        lock.release();
    }

    public boolean hasNoErrors() {
        // Before expireUnanswered runs, this is true even when some targets have not answered yet.
        return errors.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests only on getDescription(). When the description is null, the message
        // equals nothing, not even itself.
        boolean descEquals = false;

        if (obj instanceof CommMessage) {
            final String otherDesc = ((CommMessage) obj).getDescription();
            final String thisDesc = getDescription();
            if (thisDesc != null && otherDesc != null) {
                descEquals = thisDesc.equals(otherDesc);
            }
            // an equal query message takes over the source of this message
            if (descEquals && obj instanceof QueryMessage && this instanceof QueryMessage) {
                ((QueryMessage) obj).setSource(((QueryMessage) this).getSource());

            }
        }

        return descEquals;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Kept in step with equals. For example, a null description always gives 31 * 3 + 0 = 93.
        hash = 31 * hash + (this.getDescription() != null ? this.getDescription().hashCode() : 0);
        // only generate the hash based on the description
        return hash;
    }

    /**
     * Serialize this message to JSON.
     * @return JSON object holding the description of this message
     * @throws JSONException if the object cannot be built
     */
    public JSONObject toJson()
            throws JSONException {
        JSONObject mdata = new JSONObject();
        // With the base null description, org.json drops the key and the object is empty.
        mdata.put("description", getDescription());
        return mdata;
    }


    /**
     * For the message to be sent to a single target.
     *
     * @param targetName String containing the target name
     * @param targetPath path to the target
     */
    public void setTarget(String targetName, String targetPath) {
        this.targetName = targetName;
        this.targetPath = targetPath;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Is this message going to a single target?
     *
     * @return true if this message is directly for a single target
     */
    public boolean hasTarget() {
        // Both name and path must be non-null. A setTarget call with either one null leaves the
        // message without a single target.
        return targetName != null && targetPath != null;
    }

    /**
     * Subclasses override this. Equality, hashing and JSON all depend on it.
     */
    public String getDescription() {
        return null;
    }

    public Collection<String> getTargets() {
        // The live set is returned, so callers can change the targets.
        return targets;
    }

    public final HttpResponse2 getResponse(String daemonPath) {
        // Keyed by the target name given to recordResult. Returns null when no response was
        // recorded.
        return responses.get(daemonPath);
    }

    public final String getError(String daemonPath) {
        return errors.get(daemonPath);
    }

    /**
     * The result for this message is only used for a status update and should not be
     * cached to memory.
     * @param reporter set to true if the result should be closed just after creating it
     */
    public void setReportOnly(boolean reporter) {
        this.reportOnly = reporter;
    }
}
