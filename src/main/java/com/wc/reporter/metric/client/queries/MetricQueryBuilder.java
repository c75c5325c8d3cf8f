package com.wc.reporter.metric.client.queries;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Builds the bool query of a metric search from filters that a record must (include true) or
 * must not (include false) match.
 */
public class MetricQueryBuilder {
	private static final String DATE_FIELD = "datetime";

	private final BoolQueryBuilder query = QueryBuilders.boolQuery();

	private MetricQueryBuilder add(boolean include, QueryBuilder clause) {
		if (include) {
			query.filter(clause);
		} else {
			query.mustNot(clause);
		}
		return this;
	}

	private static String format(ZonedDateTime time) {
		return time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	public MetricQueryBuilder addTermsFilter(String field, boolean include, String... values) {
		return add(include, QueryBuilders.termsQuery(field, values));
	}

	public MetricQueryBuilder addTermFilter(String field, Object value) {
		return add(true, QueryBuilders.termQuery(field, value));
	}

	public MetricQueryBuilder addUserFilter(boolean include, String... users) {
		return addTermsFilter("user.keyword", include, users);
	}

	public MetricQueryBuilder addIpsFilter(boolean include, String... ips) {
		return addTermsFilter("ip.keyword", include, ips);
	}

	public MetricQueryBuilder addAssignedIpsFilter(boolean include, String... ips) {
		return addTermsFilter("assignedip", include, ips);
	}

	public MetricQueryBuilder addVpnServerFilter(boolean include, String... servers) {
		return addTermsFilter("vpnserver.keyword", include, servers);
	}

	/**
	 * Records stamped at exactly this time.
	 */
	public MetricQueryBuilder addDateCheck(boolean include, ZonedDateTime time) {
		return add(include, QueryBuilders.rangeQuery(DATE_FIELD).gte(format(time)).lte(format(time)));
	}

	public MetricQueryBuilder addDateRangeFilter(ZonedDateTime from, ZonedDateTime to) {
		return addDateRangeFilter(DATE_FIELD, from, to);
	}

	public MetricQueryBuilder addDateRangeFilter(String field, ZonedDateTime from, ZonedDateTime to) {
		return add(true, QueryBuilders.rangeQuery(field).gte(format(from)).lte(format(to)));
	}

	public MetricQueryBuilder fieldExists(String field, boolean exists) {
		return add(exists, QueryBuilders.existsQuery(field));
	}

	public MetricQueryBuilder assignedIpExists(boolean exists) {
		return fieldExists("assignedip", exists);
	}

	public MetricQueryBuilder logOffDateExists(boolean exists) {
		return fieldExists("logoffdatetime", exists);
	}

	public MetricQueryBuilder groupExists(boolean exists) {
		return fieldExists("group", exists);
	}

	public QueryBuilder build() {
		return query;
	}
}
