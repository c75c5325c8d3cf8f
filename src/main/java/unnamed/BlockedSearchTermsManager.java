package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Singleton holding sets of blocked terms. A search is blocked when its terms include every term
 * of at least one stored set. The file at the default path is read once, when the class is
 * initialised.
 */
public class BlockedSearchTermsManager {

	private static String logTag = "BlockSearchTermsManager";
	private String filePath = utilProductPaths.createDbPath("blockedSearchTerms.xml");
	private ArrayList<HashSet<String>> termSets = new ArrayList<HashSet<String>>();
	private boolean enabled = true;
	/**
	 * Readers take one permit of the ten with acquireUninterruptibly(1). Writers call the
	 * no-argument acquireUninterruptibly().
	 */
	private final TrackingSemaphore lock = new TrackingSemaphore(10);

	private static final BlockedSearchTermsManager instance = new BlockedSearchTermsManager();

	public static BlockedSearchTermsManager getInstance() {
		return instance;
	}

	private BlockedSearchTermsManager() {
		loadFromDisk();
	}

	/**
	 * Loads the blocked search terms from disk
	 */
	@SuppressWarnings("rawtypes")
	public final boolean loadFromDisk() {
		String methodName = "loadBlockTerms";

		// A missing file returns false and leaves the current sets and enabled flag untouched.
		if (new File(filePath).exists()) {
			CustomUrlParser parseSearchBlockTermsXmlFile = new CustomUrlParser(filePath);

			// A parse failure returns before the lock is taken, so the sets already loaded are
			// kept.
			if (!parseSearchBlockTermsXmlFile.parse()) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag, methodName, "ERROR: Unable to parse throttle policies xml file (" + filePath + ").");
				}

				return false;
			}

			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(logTag, methodName, "OK: Parsed blocked search terms xml file (" + filePath + ").");
			}

			// The lock is held from the clear until the loop ends, so the list is replaced in one
			// step.
			lock.acquireUninterruptibly();
			termSets.clear();

			// Extract parsed elements and add to search block list
			List commands = parseSearchBlockTermsXmlFile.getCommands();
			Iterator iter = commands.iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();

				// HashSet commands are term sets. String commands are "key=value" flags, and only
				// "enabled" is recognised, ignoring case. Any value other than "true" (ignoring
				// case) gives false. "enabled=a=b" splits into three tokens and is ignored.
				if (obj instanceof HashSet) {
					if (logging.getInstance().pminReady()) {
						logging.getInstance().pmin(logTag, "loadDefinitions", "Adding search terms (" + obj + ")");
					}

					// Sets from the file are stored as parsed, without normalize().
					termSets.add((HashSet<String>) obj);
				} else if (obj instanceof String) {
					String[] tokens = ((String) obj).split("=");
					if (tokens.length == 2 && (tokens[0]).equalsIgnoreCase("enabled")) {
						enabled = Boolean.valueOf(tokens[1]);
					}
				} else {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag, methodName, "WARNING: Found incorrect object class(" + obj.getClass().getName() + ")");
					}
				}
			}

			lock.release();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a set of blocked terms
	 * 
	 * @param terms a set of blocked terms
	 * @throws IllegalArgumentException if no terms are submitted or the terms contain an existing set of blocked terms
	 * @return the terms that were added
	 */
	public String addBlockedTerms(Set<String> terms) {
		// Lowercases and removes duplicates, so {"Foo","foo"} becomes {"foo"}. The empty check
		// comes after this.
		terms = TermConflictFormatter.normalize(terms);

		if (terms.isEmpty()) {
			throw new IllegalArgumentException("ERROR: No entries submitted");
		}

		HashSet<String> existingSet;
		// Rejects the new set when a stored set is fully contained in it. With {"a"} stored,
		// adding {"a","b"} throws with message ["a"]. With {"a","b"} stored, adding {"a"} is
		// accepted.
		if (null == (existingSet = findMatchingSet(terms))) {
			lock.acquireUninterruptibly();
			termSets.add(new HashSet<String>(terms));
			lock.release();

			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(logTag, "addBlockedTerm", "Addedd blocked search terms (" + terms + ").");
			}

			JSONArray json = new JSONArray();
			for (String term : terms)
				json.put(term);

			// Returns Set.toString(), e.g. "[a, b]".
			return terms.toString();
		} else {
			JSONArray json = new JSONArray();
			for (String term : existingSet)
				json.put(term);

			throw new IllegalArgumentException(json.toString());
		}

	}

	/**
	 * Removes all blocked terms
	 */
	public void clear() {
		lock.acquireUninterruptibly();
		this.termSets.clear();
		lock.release();
	}

	/**
	 * Removes a set of blocked terms
	 * 
	 * @param terms a set blocked terms
	 * @throws IllegalArgumentException if no terms are submitted
	 */
	public void removeBlockedTerms(Set<String> terms) {
		terms = TermConflictFormatter.normalize(terms);

		if (terms.isEmpty()) {
			throw new IllegalArgumentException("ERROR: No entries submitted");
		}

		HashSet<String> existingSet;
		// Removes the first stored set whose terms are all in the given terms, not necessarily an
		// equal set. If nothing matches, nothing happens.
		if (null != (existingSet = findMatchingSet(terms))) {
			lock.acquireUninterruptibly();
			termSets.remove(existingSet);
			lock.release();

			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(logTag, "removeBlockedTerm", "Removed blocked search terms (" + existingSet + ").");
			}
		}
	}

	/**
	 * Determines if the search terms are blocked
	 * 
	 * @param terms The search terms to validate
	 * @return true if the search terms are blocked
	 */
	public boolean isBlocked(List<String> terms) {
		// When disabled, returns false without scanning. The terms are not normalised here, so
		// matching is case-sensitive against the stored sets.
		return !enabled ? false : findMatchingSet(new HashSet<String>(terms)) != null;
	}

	/**
	 * Returns the first stored set all of whose terms appear in terms. Returns null for empty
	 * input or when there is no match. With {"bad","word"} stored, {"bad","word","here"} matches
	 * and {"bad"} does not.
	 */
	private HashSet<String> findMatchingSet(Set<String> terms) {
		HashSet<String> found = null;

		if (!terms.isEmpty()) {
			HashSet<String> potentialMatch = new HashSet<String>(100);

			lock.acquireUninterruptibly(1);
			for (HashSet<String> set : termSets) {
				potentialMatch.addAll(set);

				// The copy becomes empty only when every term of the set was in terms. removeAll
				// returns false when nothing was removed, so an empty stored set never matches.
				if (potentialMatch.removeAll(terms)) {
					if (potentialMatch.isEmpty()) {
						found = set;
						break;
					}
				}

				// Cleared so the next set is tested on its own.
				potentialMatch.clear();
			}
			lock.release(1);
		}

		return found;
	}

	/**
	 * Writes the blocked search terms to disk.
	 */
	public boolean saveToDisk() {
		String methodName = "toDisk";
		boolean rval = false;

		PrintWriter pw = null;

		try {
			// Writing holds only one read permit. The file is overwritten: the enabled flag first,
			// then one command per set.
			this.lock.acquireUninterruptibly(1);

			File ownerFile = new File(this.filePath);
			FileOutputStream fos = new FileOutputStream(ownerFile);
			// PrintWriter does not throw on write errors. The catch covers only failure to open
			// the file.
			pw = new PrintWriter(fos, true);

			pw.println("<top>");

			pw.println("\t<command>");
			pw.println(XmlSerializer.toXml("enabled=" + enabled, "\t\t"));
			pw.println("\t</command>");

			for (HashSet<String> set : termSets) {
				pw.println("\t<command>");
				pw.println(XmlSerializer.toXml(set, "\t"));
				pw.println("\t</command>");
			}

			pw.println("</top>");
			rval = true;
		} catch (IOException ioe) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(
						logTag,
						methodName,
						"ERROR: Unable to write the blocked search terms file \"" + filePath + "\". (" + ioe + ")");
			}

			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logTag, methodName, ioe);
			}
		} finally {
			this.lock.release(1);
			if (pw != null) {
				pw.close();
			}
		}

		return rval;
	}

	/**
	 * Returns the number of blocked term sets
	 * 
	 * @return the number of blocked term sets
	 */
	public int size() {
		return termSets.size();
	}

	/**
	 * Determine if the service is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the service to on or off
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;

		if (logging.getInstance().pmedReady()) {
			logging.getInstance().pmed(logTag, "setEnabledFlag", "Updating block search terms to " + (this.enabled ? "ENABLED" : "DISABLED"));
		}
	}

	/**
	 * @return the file path for the block search terms
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Sets the file path for the block search terms
	 * 
	 * @param filePath the new file path
	 */
	public void setFilePath(String filePath) {
		// Affects later load and save calls only. The constructor has already loaded from the
		// default path.
		this.filePath = filePath;
	}

	/**
	 * Writes the terms in JSON format
	 * 
	 * @return the json array
	 * @throws JSONException
	 */
	public JSONArray toJson() throws JSONException {
		this.lock.acquireUninterruptibly(1);
		JSONArray builder = TermConflictFormatter.toJsonArrays(termSets);
		this.lock.release(1);

		return builder;
	}

	/**
	 * Returns all of the defined sets of terms
	 * 
	 * @return a list of readonly term sets
	 */
	public List<Set<String>> getTermSets() {
		// Returns a new list of unmodifiable views of the stored sets.
		List<Set<String>> latest = new ArrayList<Set<String>>();

		this.lock.acquireUninterruptibly(1);
		for (Set<String> set : this.termSets) {
			latest.add(Collections.unmodifiableSet(set));
		}
		this.lock.release(1);

		return latest;
	}
}
