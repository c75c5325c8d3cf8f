/*
 * Builds the JSON body of a search request. The filter methods append term, terms, match or bool
 * clauses to a must list, and exclusions go to a must-not list. getBody then serialises both lists
 * and the size settings into a parameter map, which QueryTemplates.render fills into the
 * subclass's template. The constructor seeds the must list with a datetime range at index 0 and
 * the must-not list with a match on group VIP. Each filter call adds one clause and returns this,
 * so calling the same filter twice adds two clauses that must both hold.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractSearchQuery implements Query {
	private static final String LOG_NAME = "SearchQuery";
	private static final String SAMPLE_SIZE_PROPERTY = "wc.reporter.metric.samplesize";
	private static final String AUDIT_BUCKET_SIZE_PROPERTY = "wc.reporter.metric.auditbucketsize";
	
	
	/**
	 * Index 0 of mustClauses holds the date range. The two arrays reach the template as the "must"
	 * and "mustnot" parameters.
	 */
	public final JSONArray mustClauses = new JSONArray();
	public final JSONArray mustNotClauses = new JSONArray();
	/**
	 * The constructor replaces these defaults with the system properties, whose own defaults are
	 * the same numbers. A property value that is not an integer makes Integer.parseInt throw
	 * NumberFormatException out of the constructor.
	 */
	public int sampleSize = 2000;
	public int auditBucketSize = 500;
	/**
	 * Template parameters. getBody overwrites the must, mustnot, size and auditbucketsize keys on
	 * every call; setMetric adds a metric key that getBody leaves alone.
	 */
	public final HashMap<String, String> params = new HashMap<>();
	
	/**
	 * Field names read by filterIp, filterUserOrIp and filterUsersOrIps when they build a clause.
	 * Set them before calling those filters, because clauses already added keep the old names.
	 */
	private String userField = "user";
	private String ipField = "ip.keyword";
	
	public void setUserField(String userField) {
		this.userField = userField;
	}
	public void setIpField(String ipField) {
		this.ipField = ipField;
	}
	
	public AbstractSearchQuery(ZonedDateTime start, ZonedDateTime end) {
		this.sampleSize = Integer.parseInt(System.getProperty(SAMPLE_SIZE_PROPERTY, "2000"));
		this.auditBucketSize = Integer.parseInt(System.getProperty(AUDIT_BUCKET_SIZE_PROPERTY, "500"));
		// setDateRange runs before anything else is added, so the range clause lands at index 0 of
		// an empty array.
		setDateRange(start, end);
		mustNotClauses.put(matchClause("group", "VIP"));
	}
	
	/**
	 * put(0, ...) replaces element 0 rather than inserting, so calling this again swaps the range
	 * without growing the list. withZoneSameLocal keeps the wall-clock time and relabels it as UTC
	 * instead of converting the instant: 10:00 at +02:00 is written as 10:00Z, not 08:00Z.
	 */
	public final void setDateRange(ZonedDateTime start, ZonedDateTime end) {
		 mustClauses.put(0,rangeClause(
					"datetime", 
					start.withZoneSameLocal(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT),
					end.withZoneSameLocal(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT))
					);
	}   
	
	/**
	 * Formats a range clause for a query. Both gte and lte must be provided.
	 */
	public JSONObject rangeClause(String field, String gte, String lte) {
		// The result has the shape {"range":{field:{"gte":gte,"lte":lte}}}, which is inclusive at
		// both ends.
		var query = new JSONObject();
		
		var range = new JSONObject();
		
		query.put("range", range);
		var ranger = new JSONObject();
		ranger.put("gte", gte);
		ranger.put("lte", lte);
		
		
		range.put(field, ranger);
		return query;
	}
	/**
	 * Formats a match clause for a query. Automatically uses wildcard if 
	 * value contains an asterisk i.e. '*'
	 */
	public final JSONObject matchClause(String field, String value) {
		// The result is {"wildcard":{field:value}} when value contains an asterisk, and
		// {"match":{field:value}} otherwise. For example, "ab*" gives a wildcard clause and "ab"
		// gives a match clause. A null value throws NullPointerException on contains.
		var query = new JSONObject();
		
		var match = new JSONObject();
		match.put(field, value);
		query.put(value.contains("*") ? "wildcard" : "match" , match);
		return query;
	}
	
	
	/**
	 * Loads query string from resource on class path
	 * 
	 * @param path path to resource
	 * @throws IOException
	 */
	public String readResource(String path) throws IOException {
		// Resources.getResource throws IllegalArgumentException when the path is not on the class
		// path. The content is decoded as UTF-8.
		return Resources.toString( Resources.getResource(path), Charsets.UTF_8);
	}
	
	
	public AbstractSearchQuery filterDomains(Collection<String> domains) {
		mustClauses.put(termsClause("domain", domains));
		return this;
	}
	public AbstractSearchQuery filterDomain(String domain) {
		mustClauses.put(termClause("domain", domain));
		return this;
	}
	public AbstractSearchQuery filterGroups(Collection<String> groups) {
		mustClauses.put(termsClause("group", groups));
		return this;
	}
	public AbstractSearchQuery filterGroup(String group) {
		mustClauses.put(termClause("group", group));
		return this;
	}
	
	public AbstractSearchQuery excludeCategories(Collection<String> categories) {
		// An empty collection adds no clause, so nothing is excluded.
		if (!categories.isEmpty()) {
			mustNotClauses.put(termsClause("category", categories));
		}
		return this;
	}
	
	/**
	 * The result is {"terms":{field:[...]}}, with values in the collection's iteration order. An
	 * empty collection gives an empty array, and unlike excludeCategories the filter methods still
	 * add that clause.
	 */
	public JSONObject termsClause(String field, Collection<String> categories) {
		var query = new JSONObject();
		var terms = new JSONObject();
		var array = new JSONArray();
		
		categories.forEach(array::put);
		
		terms.put(field, array);
		query.put("terms", terms);
		return query;
	}
	
	/**
	 * The result is {"term":{field:value}}, an exact-value clause.
	 */
	public JSONObject termClause(String field, String value) {
		var query = new JSONObject();
		var term = new JSONObject();
		term.put(field, value);
		query.put("term", term);
		return query;
	}
	public AbstractSearchQuery filterBlocked(boolean blocked) {
		// The flag is sent as the string "true" or "false", not as a JSON boolean.
		mustClauses.put(termClause("blocked", Boolean.toString(blocked)));
		return this;
	}
	
	public AbstractSearchQuery filterVisit(boolean visit) {
		mustClauses.put(termClause("visit", Boolean.toString(visit)));
		return this;
	}
	
	public AbstractSearchQuery filterIdentity(String identity) {
		mustClauses.put(termClause("identity", identity));
		return this;
	}
	public AbstractSearchQuery filterNetworks(Collection<String> networks) {
		mustClauses.put(termsClause("network", networks));
		return this;
	}
	public AbstractSearchQuery filterClassification(String classification) {
		mustClauses.put(termClause("classification", classification));
		return this;
	}
	public AbstractSearchQuery filterCategory(String category) {
		mustClauses.put(termClause("category", category));
		return this;
	}
	public AbstractSearchQuery filterCategories(Collection<String> categories) {
		mustClauses.put(termsClause("category", categories));
		return this;
	}
	public AbstractSearchQuery filterAppsite(String appsite) {
		mustClauses.put(termClause("appsite", appsite));
		return this;
	}
	public AbstractSearchQuery filterAppsites(Collection<String> appsites) {
		mustClauses.put(termsClause("appsite", appsites));
		return this;
	}
	public AbstractSearchQuery filterApplication(String application) {
		mustClauses.put(termClause("application", application));
		return this;
	}
	public AbstractSearchQuery filterCountry(String country) {
		mustClauses.put(termClause("country", country));
		return this;
	}
	public AbstractSearchQuery filterProtocol(String protocol) {
		mustClauses.put(termClause("protocol", protocol));
		return this;
	}
	public AbstractSearchQuery filterAction(String action) {
		mustClauses.put(termClause("action", action));
		return this;
	}
	/**
	 * Stored under "metric" for the template to use.
	 */
	public void setMetric(String metric) {
		this.params.put("metric", metric);
	}
	
	
	/**
	 * Adds a term clause on ipField, which is ip.keyword unless setIpField changed it.
	 */
	public AbstractSearchQuery filterIp(String user) {
			mustClauses.put(termClause(ipField, user));
			return this;
	}
	
	/**
	 * Adds a bool clause with two should branches and minimum_should_match 1, so a record matches
	 * if either its user field or its IP field matches. A value containing an asterisk targets
	 * userField directly, where matchClause makes it a wildcard. Otherwise the ".keyword" subfield
	 * is used: "bob" is matched on user.keyword, while "bo*" is wildcarded on user.
	 */
	public AbstractSearchQuery filterUserOrIp(String user) {
		var should = new JSONArray();
		should.put(matchClause(user.contains("*") ? userField : userField + ".keyword", user));
		should.put(matchClause(ipField, user));
		
		var bool = new JSONObject();
		bool.put("should", should);
		bool.put("minimum_should_match", 1);
		
		var wrapper = new JSONObject();
		wrapper.put("bool", bool);
		
		mustClauses.put(wrapper);
		return this;
	}
	
	/**
	 * Uses the same either-or shape as filterUserOrIp, but with terms clauses on user.keyword and
	 * ipField. The values are therefore matched as exact terms, and asterisks get no special
	 * handling.
	 */
	public AbstractSearchQuery filterUsersOrIps(Collection<String> users) {
		var should = new JSONArray();
		should.put(termsClause(userField + ".keyword", users));
		should.put(termsClause(ipField, users));
		
		var bool = new JSONObject();
		bool.put("should", should);
		bool.put("minimum_should_match", 1);
		
		var wrapper = new JSONObject();
		wrapper.put("bool", bool);
		
		mustClauses.put(wrapper);
		return this;
	}
	
	
	/**
	 * The new size takes effect as the "size" parameter on the next getBody call.
	 */
	public void setSampleSize(int size) {
		this.sampleSize = size;
	}
	@Override
	public String getPath() {
		return "_search";
	}
	
	@Override
	public String getMethod() {
		return "POST";
	}

	
	public abstract String getQueryTemplate() throws QueryException;
	
	@Override
	public String getBody() throws QueryException {
		// The lists are serialised at call time, so clauses added after a getBody call appear only
		// in a later call.
		params.put("must", mustClauses.toString());
		params.put("mustnot", mustNotClauses.toString());
		params.put("size", Integer.toString(sampleSize));
		params.put("auditbucketsize", Integer.toString(auditBucketSize));
		
		return QueryTemplates.render(getQueryTemplate(), params);
	}
}
