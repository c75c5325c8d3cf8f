/*
 * Records a single list match: the category and tag indices, the rank, the list type, and the
 * domain and path that matched. toJSON exports it as a JSON object. The default constructor sets
 * every int to -1 and both strings to empty.
 */
package wc.utils.list.exp;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchInfo {
    private int categoryIndex;
    private int tagIndex;
    private int rank;
    private int listType;
    private String matchedDomain;
    private String matchedPath;
	
	public MatchInfo() {
		this(-1, -1, -1, -1, "", "");
	}
	public MatchInfo(int categoryIndex, int tagIndex, int rank, int listType, String matchedDomain, String matchedPath) {
		this.categoryIndex = categoryIndex;
		this.tagIndex = tagIndex;
		this.rank = rank;
		this.listType = listType;
		this.matchedDomain = matchedDomain;
		this.matchedPath = matchedPath;
	}

	public void categoryIndexSet(int categoryIndex) {
		this.categoryIndex = categoryIndex;
	}

	public void tagIndexSet(int tagIndex) {
		this.tagIndex = tagIndex;
	}

	public void rankSet(int rank) {
		this.rank = rank;
	}

	public void listTypeSet(int listType) {
		this.listType = listType;
	}

	public void matchedDomainSet(String matchedDomain) {
		this.matchedDomain = matchedDomain;
	}

	/**
	 * Sets the path that toJSON appends to the domain. Unlike the other setters, its name has no
	 * Set suffix.
	 */
	public void matchedPath(String matchedPath) {
		this.matchedPath = matchedPath;
	}

	public int categoryIndexGet() {
		return categoryIndex;
	}

	public int tagIndexGet() {
		return tagIndex;
	}

	public int rankGet() {
		return rank;
	}

	public int listTypeGet() {
		return listType;
	}

	public String matchedDomainGet() {
		return matchedDomain;
	}

	public String matchedPathGet() {
		return matchedPath;
	}

	/**
	 * The list type goes out under the lower-case key "listtype". Domain and path are joined into
	 * one "matchedEntry": domain "example.com" with path "/a" gives "example.com/a", and a default
	 * instance gives "".
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("categoryIndex", categoryIndex);
		object.put("tagIndex", tagIndex);
		object.put("rank", rank);
		object.put("listtype", listType);
		object.put("matchedEntry", matchedDomain + matchedPath);
		return object;
	}

}
