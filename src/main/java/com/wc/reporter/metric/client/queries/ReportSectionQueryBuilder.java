package com.wc.reporter.metric.client.queries;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * The filters, fields, order and size shared by the report section queries. A filter that is
 * inclusive keeps the records that match it; one that is not drops them.
 */
public abstract class ReportSectionQueryBuilder {
	private static final String DATE_FIELD = "datetime";

	protected final BoolQueryBuilder query = QueryBuilders.boolQuery();
	protected final List<String> fields = new ArrayList<>();
	/** Field to sort by, mapped to true for ascending. */
	protected final Map<String, Boolean> orderBy = new LinkedHashMap<>();
	protected String[] indices = new String[0];
	protected int size = 10;
	private String usernameKeyword = "user.keyword";
	private String ipKeyword = "ip.keyword";

	private void filter(QueryBuilder clause, boolean inclusive) {
		if (inclusive) {
			query.filter(clause);
		} else {
			query.mustNot(clause);
		}
	}

	public void setIndices(String... indices) {
		this.indices = indices;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void addField(String field) {
		fields.add(field);
	}

	public void addOrderBy(String field, boolean ascending) {
		orderBy.put(field, ascending);
	}

	public void setUsernameKeyword(String usernameKeyword) {
		this.usernameKeyword = usernameKeyword;
	}

	public void setIpKeyword(String ipKeyword) {
		this.ipKeyword = ipKeyword;
	}

	public void addDateRangeFilter(ZonedDateTime from, ZonedDateTime to) {
		query.filter(QueryBuilders.rangeQuery(DATE_FIELD)
				.gte(from.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
				.lt(to.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)));
	}

	public void createTermsFilter(String field, Collection<String> values, boolean inclusive) {
		filter(QueryBuilders.termsQuery(field, values), inclusive);
	}

	public void addRawStringFilter(String field, Collection<String> values, boolean inclusive) {
		createTermsFilter(field, values, inclusive);
	}

	public void addCategoriesFilter(Collection<String> categories, boolean inclusive) {
		createTermsFilter("category", categories, inclusive);
	}

	public void addGroupFilter(Collection<String> groups, boolean inclusive) {
		createTermsFilter("group", groups, inclusive);
	}

	public void addNetworkFilter(Collection<String> networks, boolean inclusive) {
		createTermsFilter("network", networks, inclusive);
	}

	public void addProviderFilter(Collection<String> providers, boolean inclusive) {
		createTermsFilter("event.provider", providers, inclusive);
	}

	public void addUrlsFilter(Collection<String> urls, boolean inclusive) {
		createTermsFilter("url", urls, inclusive);
	}

	public void addLogfileConfigFilter(Collection<String> sources) {
		createTermsFilter("source", sources, true);
	}

	/**
	 * Users or IP addresses: a record matches by either.
	 */
	public void addUserFilter(Collection<String> users, boolean inclusive) {
		filter(QueryBuilders.boolQuery()
				.should(QueryBuilders.termsQuery(usernameKeyword, users))
				.should(QueryBuilders.termsQuery(ipKeyword, users))
				.minimumShouldMatch(1), inclusive);
	}

	public void addVisitFilter(boolean visit) {
		query.filter(QueryBuilders.termQuery("visit", visit));
	}

	public void addDeniedFilter(boolean denied) {
		query.filter(QueryBuilders.termQuery("blocked", denied));
	}

	public void addFieldExists(String field, boolean exists) {
		filter(QueryBuilders.existsQuery(field), exists);
	}

	/**
	 * Sessions of at least the given seconds (inclusive), or shorter ones (not inclusive).
	 */
	public void addSessionDurationFilter(int seconds, boolean inclusive) {
		filter(QueryBuilders.rangeQuery("session.duration").gte(seconds), inclusive);
	}

	public void addLogoffDatetimeFilter(boolean exists) {
		addFieldExists("logoffdatetime", exists);
	}

	public abstract SearchRequest buildSearchRequest();
}
