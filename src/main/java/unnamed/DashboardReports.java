/*
 * Builds one account's dashboard reports as JSON by pairing named SQL templates with report
 * builders. registerQueries must run first. It stores each template in the shared DbManager
 * singleton under a fixed name and skips names already present. The report methods later refer to
 * those templates only by name, through dbCall objects. Each report method wraps one or more
 * calls, passes them to a ReportBuilder, attaches the account's customer configuration and a time
 * zone, and returns the builder's JSON. Rows in dashboard_summarytotals are tied to users, groups,
 * domains, categories or classifications by a recordType code together with recordId.
 */
package unnamed;

import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.database.dbCall;

/**
 * The class keeps no per-request state of its own. Every report method creates fresh calls and a
 * fresh builder, so one call cannot see another's data.
 */
public class DashboardReports extends AbstractReportProvider implements ReportProvider {

	
	/**
	 * These three values equal the names under which registerQueries stores the LOAD DATA
	 * templates. If either side is renamed, the other must change to match.
	 */
	private static final String BULK_INSERT_USER = "BulkInsertUser";
	private static final String BULK_INSERT_DOMAIN = "BulkInsertDomain";
	private static final String BULK_INSERT_SUMMARY_TOTAL = "BulkInsertSummaryTotal";

	public DashboardReports( DeviceAddress accountRef ){
		super( accountRef );
	}

        /**
         * Registers every dashboard statement template that is not yet known to the statement manager.
         */
        public void registerQueries() {
            // Every block tests for its name before adding, so calling this method again leaves
            // earlier templates in place. Editing SQL here has no effect on a statement manager
            // that already holds that name.
            if (DbManager.getInstance().getStatement("QuerySumUsers") == null){

                final PreparedQuery template = new PreparedQuery();
                // The brace slots are textual: {0} and {1} sit inside quoted date literals and {2}
                // stands where a column name goes. The inner query sums that column per recordId
                // over the date range for recordType 7 rows. The outer query joins the sums to
                // dashboard_users and sorts them largest first. FORCE INDEX makes the date filter
                // use the datetime index.
                template.setSql("SELECT dashboard_users.username AS X, Results.Y AS Y FROM dashboard_users," +
                                "\t\t(SELECT dashboard_summarytotals.recordId as X, SUM( dashboard_summarytotals.{2} ) as Y FROM dashboard_summarytotals" +
                                "\t\t\tFORCE INDEX (dashboard_summarytotals_datetime_idx)\t\t\tWHERE\t\t\t\t" +
                                "dashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND\t\t\t\t" +
                                "dashboard_summarytotals.recordType = 7\t\t\tGROUP BY dashboard_summarytotals.recordId) as Results\t\tWHERE" +
                                "\t\t\tResults.X = dashboard_users.userId\t\tORDER BY Results.Y DESC");

                // The count matches the distinct slots {0}, {1} and {2}.
                template.setNumParams(3);

                DbManager.getInstance().addStatement("QuerySumUsers", template);
            }

            if (DbManager.getInstance().getStatement("QuerySumGroups") == null){

                final PreparedQuery template = new PreparedQuery();
                // This is the only sum template with a fourth slot, {3}. That slot picks which
                // dashboard_groups column becomes the X label. The sums come from recordType 4
                // rows joined on groupId.
                template.setSql("SELECT dashboard_groups.{3} AS X, Results.Y AS Y FROM dashboard_groups,\n\t\t" +
                                "(SELECT dashboard_summarytotals.recordId as X, SUM( dashboard_summarytotals.{2} ) as Y FROM dashboard_summarytotals\n" +
                                "\t\t\tFORCE INDEX (dashboard_summarytotals_datetime_idx)\t\t\tWHERE\n\t\t\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND\n\t\t\t\tdashboard_summarytotals.recordType = 4\n\t\t\tGROUP BY dashboard_summarytotals.recordId) as Results\n\t\tWHERE\n\t\t\tResults.X = dashboard_groups.groupId\n\t\tORDER BY Results.Y DESC");

                // The fourth slot, {3}, raises the count to 4.
                template.setNumParams(4);

                DbManager.getInstance().addStatement("QuerySumGroups", template);
            }

            if (DbManager.getInstance().getStatement("QuerySumDomains") == null){

                final PreparedQuery template = new PreparedQuery();
                // The recordType 3 sums are joined through domain, category and classification so
                // that each row also carries its classification's color. Domains whose
                // includeInTop is non-null are left out of the ranking.
                template.setSql("SELECT dashboard_domains.name AS X, Results.Y AS Y, dashboard_classifications.color AS COLOR\n\tFROM dashboard_domains, dashboard_classifications, dashboard_categories,\n\t\t\t(SELECT dashboard_summarytotals.recordId as X, SUM( dashboard_summarytotals.{2} ) as Y\n\t\t\t\tFROM dashboard_summarytotals\n\t\t\t\tFORCE INDEX (dashboard_summarytotals_datetime_idx)\t\t\t\t" +
                                "WHERE\n\t\t\t\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\t\t\t\tdashboard_summarytotals.recordType = 3" + "\n\t\t\t\tGROUP BY dashboard_summarytotals.recordId) as Results" +
                                "\n\t\tWHERE\n" +
                                "\t\t\tResults.X = dashboard_domains.domainId AND" +
                                "\n\t\t\tdashboard_domains.categoryId = dashboard_categories.categoryId AND" +
                                "\n\t\t\tdashboard_categories.classificationId = dashboard_classifications.classificationId AND" +
                                "\n\t\t\tdashboard_domains.includeInTop is NULL" +
                                "\n\t\tORDER BY Results.Y DESC");
                
                template.setNumParams(3);

                DbManager.getInstance().addStatement("QuerySumDomains", template);
            }

            if (DbManager.getInstance().getStatement("QuerySumCategories") == null){

                final PreparedQuery template = new PreparedQuery();
                // Here only categories with includeInTop = 1 are ranked, the opposite polarity
                // from the domain filter. The color comes from the category's classification
                // through the inner join.
                template.setSql("SELECT dashboard_categories.name AS X, Results.Y AS Y, dashboard_classifications.color AS COLOR FROM dashboard_categories" +
                                "\n\tINNER JOIN dashboard_classifications ON ( dashboard_categories.classificationId = dashboard_classifications.classificationId )," +
                                "\n\t(SELECT dashboard_summarytotals.recordId as X, SUM( dashboard_summarytotals.{2} ) as Y FROM dashboard_summarytotals" +
                                "\n\t\tFORCE INDEX (dashboard_summarytotals_datetime_idx)\t" +
                                "\n\t\tWHERE\n\t\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\t\tdashboard_summarytotals.recordType = 1\n\t\tGROUP BY dashboard_summarytotals.recordId) as Results" +
                                "\n\tWHERE\n" +
                                "\t\tResults.X = dashboard_categories.categoryId AND" +
                                "\n\t\tdashboard_categories.includeInTop = 1" +
                                "\n\tORDER BY Results.Y DESC");
                
                template.setNumParams(3);

                DbManager.getInstance().addStatement("QuerySumCategories", template);
            }

            if (DbManager.getInstance().getStatement("QuerySumClassifications") == null){

                final PreparedQuery template = new PreparedQuery();
                // The inner query keeps its key column as recordId rather than aliasing it to X,
                // so the outer join refers to Results.recordId.
                template.setSql("SELECT dashboard_classifications.name AS X, Results.Y AS Y, dashboard_classifications.color AS COLOR" +
                                "\n\tFROM dashboard_classifications," +
                                "\n\t\t(SELECT dashboard_summarytotals.recordId, SUM( dashboard_summarytotals.{2} ) as Y" +
                                "\n\t\t\tFROM dashboard_summarytotals" +
                                "\n\t\t\tFORCE INDEX ( dashboard_summarytotals_datetime_idx )" +
                                "\n            WHERE\n\t\t\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\t\t\tdashboard_summarytotals.recordType = 2" +
                                "\n\t\t\tGROUP BY dashboard_summarytotals.recordId) as Results\n" +
                                "\t\tWHERE\n" +
                                "\t\t\tResults.recordId = dashboard_classifications.classificationId" +
                                "\n\t\tORDER BY Results.Y DESC");
                
                template.setNumParams(3);

                DbManager.getInstance().addStatement("QuerySumClassifications", template);
            }

            if (DbManager.getInstance().getStatement("QueryTrendUser") == null){

                final PreparedQuery template = new PreparedQuery();
                // The user is found by both {4}, an unquoted hash value, and {5}, a quoted
                // username. Both must match one dashboard_users row or the trend is empty. {3} is
                // used as the X expression, the GROUP BY key and the sort key, so the points come
                // out in ascending X order.
                template.setSql("SELECT {3} as X, SUM( dashboard_summarytotals.{2} ) as Y FROM dashboard_summarytotals," +
                                "\n\t\t(SELECT userId as ID FROM dashboard_users\n\t\t\tWHERE\n\t\t\t\tHASHCODE = {4} AND\n\t\t\t\tUSERNAME = '{5}'" +
                                "\n\t\t) AS LOOKUP\n\tWHERE" +
                                "\n\t\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\t\tdashboard_summarytotals.recordType = 7 AND" +
                                "\n\t\t\tdashboard_summarytotals.recordId = LOOKUP.ID" +
                                "\n\tGROUP BY {3}\n\tORDER BY {3} ASC");
                
                // The template uses six slots, {0} through {5}.
                template.setNumParams(6);

                DbManager.getInstance().addStatement("QueryTrendUser", template);
            }

            if (DbManager.getInstance().getStatement("QueryTrendGroup") == null){

                final PreparedQuery template = new PreparedQuery();
                // Y is a per-user average within the named group, not a total. Rows where {2} is
                // zero are dropped before both the SUM and the COUNT. For example, users with 10,
                // 0 and 20 in one bucket give 30 / 2 = 15, not 30 / 3 = 10. The group is looked up
                // by hashCode {4} and uniqueName {5}. Users are kept when their groupId equals
                // that group's.
                template.setSql("SELECT {3} as X, SUM( dashboard_summarytotals.{2} )/COUNT(DISTINCT( recordId) ) as Y FROM (SELECT groupId FROM dashboard_groups" +
                                "\n\tWHERE" +
                                "\n\t\thashCode = {4} AND" +
                                "\n\t\tuniqueName = '{5}'" +
                                ") as GROUPIES, dashboard_summarytotals" +
                                " " +
                                "\n\tINNER JOIN dashboard_users ON ( recordId = userId )" +
                                "\n\tINNER JOIN dashboard_groups ON ( dashboard_users.groupId = dashboard_groups.groupId )" +
                                "\n\tWHERE" +
                                "\n\t\t\tdashboard_summarytotals.dateTime BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\t\tdashboard_summarytotals.{2} > 0 AND" +
                                "\n\t\t\tdashboard_summarytotals.recordType = 7 AND" +
                                "\n\t\t\tdashboard_users.groupId = GROUPIES.groupId" +
                                "\n\tGROUP BY {3}" +
                                "\n\tORDER BY {3} ASC");
                
                template.setNumParams(6);

                DbManager.getInstance().addStatement("QueryTrendGroup", template);
            }

            if (DbManager.getInstance().getStatement("QueryTrendEnterprise") == null){

                final PreparedQuery template = new PreparedQuery();
                // This is the same per-user averaging as the group trend but over every recordType
                // 7 row. For example, two users with 40 and 20 in a bucket give Y = 30.
                template.setSql("SELECT {3} as X, SUM( dashboard_summarytotals.{2} )/COUNT(DISTINCT(recordId)) as Y FROM dashboard_summarytotals " +
                                "\n\tWHERE\n\t\t\tdashboard_summarytotals.dateTime BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\t\tdashboard_summarytotals.{2} > 0 AND" +
                                "\n\t\t\tdashboard_summarytotals.recordType = 7 " +
                                "\n\tGROUP BY {3}\n\tORDER BY {3} ASC");
                
                template.setNumParams(4);

                DbManager.getInstance().addStatement("QueryTrendEnterprise", template);
            }

            if (DbManager.getInstance().getStatement("QueryTrendClassification") == null){

                final PreparedQuery template = new PreparedQuery();
                // {4} is placed unquoted, so it must be a numeric classification id. It is matched
                // against recordType 2 rows.
                template.setSql("SELECT {3} AS X, SUM( dashboard_summarytotals.{2} ) AS Y FROM dashboard_summarytotals" +
                                "\n\tWHERE" +
                                "\n\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\tdashboard_summarytotals.recordType = 2 AND" +
                                "\n\t\tdashboard_summarytotals.recordId = {4}" +
                                "\n\tGROUP BY {3}\n\tORDER BY {3} ASC");
                
                template.setNumParams(5);

                DbManager.getInstance().addStatement("QueryTrendClassification", template);
            }

            if (DbManager.getInstance().getStatement("QueryTrendCategory") == null){

                final PreparedQuery template = new PreparedQuery();
                // This mirrors the classification trend but for recordType 1 rows.
                // getTrendCategories supplies the category uid as the one extra argument.
                template.setSql("SELECT {3} AS X, SUM( dashboard_summarytotals.{2} ) AS Y FROM dashboard_summarytotals" +
                                "\n\tWHERE\n\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\tdashboard_summarytotals.recordType = 1 AND" +
                                "\n\t\tdashboard_summarytotals.recordId = {4}" +
                                "\n\tGROUP BY {3}\n\tORDER BY {3} ASC");
                
                template.setNumParams(5);

                DbManager.getInstance().addStatement("QueryTrendCategory", template);
            }

            if (DbManager.getInstance().getStatement("QueryTrendTraffic") == null){

                final PreparedQuery template = new PreparedQuery();
                // This sums {2} over all recordType 7 rows per {3} bucket without averaging.
                // getTrendTraffic reuses it once per series, each with a different column
                // expression.
                template.setSql("SELECT {3} as X, SUM( dashboard_summarytotals.{2} ) as Y FROM dashboard_summarytotals\n\t" +
                                "WHERE" +
                                "\n\t\t\tdashboard_summarytotals.DATETIME BETWEEN '{0}' AND '{1}' AND" +
                                "\n\t\t\tdashboard_summarytotals.recordType = 7\n\tGROUP BY {3}" +
                                "\n\tORDER BY {3} ASC");
                
                template.setNumParams(4);

                DbManager.getInstance().addStatement("QueryTrendTraffic", template);
            }

            if (DbManager.getInstance().getStatement("InsertUser") == null){

                final PreparedQuery template = new PreparedQuery();
                // Unlike the brace templates, these use ? bind markers. The count is the number of
                // question marks.
                template.setSql("INSERT INTO dashboard_users (username,groupId,hashCode) VALUES (?, ?, ?)");
                
                template.setNumParams(3);

                DbManager.getInstance().addStatement("InsertUser", template);
            }

            if (DbManager.getInstance().getStatement("InsertDomain") == null){

                final PreparedQuery template = new PreparedQuery();
                template.setSql("\tINSERT INTO dashboard_domains (name,hashCode,categoryId) VALUES (?, ?, ?)");
                
                template.setNumParams(3);

                DbManager.getInstance().addStatement("InsertDomain", template);
            }

            if (DbManager.getInstance().getStatement("InsertSummaryTotal") == null){

                final PreparedQuery template = new PreparedQuery();
                // The ten markers bind in the listed column order, from recordId through logId.
                // This single-row insert does not set timespentonline.
                template.setSql("INSERT INTO dashboard_summarytotals (recordId,recordType,dateTime,visits,deniedVisits,hits,deniedHits,bytes,cachedBytes,logId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                
                template.setNumParams(10);

                DbManager.getInstance().addStatement("InsertSummaryTotal", template);
            }

            if (DbManager.getInstance().getStatement("BulkInsertUser") == null){

                final PreparedQuery template = new PreparedQuery();
                // The two markers are the file to load and the field separator. In Java, '\\\"'
                // becomes '\"' in the SQL text, which the server reads as a double quote. Likewise
                // '\\\\' becomes '\\', a single backslash escape. Each line of the file must carry
                // userName, groupId and hashCode in that order.
                template.setSql("LOAD DATA LOCAL INFILE ? INTO TABLE dashboard_users CHARACTER SET 'utf8' FIELDS TERMINATED BY ? ENCLOSED BY '\\\"' ESCAPED BY '\\\\' ( userName, groupId, hashCode)");
                
                template.setNumParams(2);

                DbManager.getInstance().addStatement("BulkInsertUser", template);
            }

            if (DbManager.getInstance().getStatement("BulkInsertDomain") == null){

                final PreparedQuery template = new PreparedQuery();
                template.setSql("LOAD DATA LOCAL INFILE ? INTO TABLE dashboard_domains CHARACTER SET 'utf8' FIELDS TERMINATED BY ? ENCLOSED BY '\\\"' ESCAPED BY '\\\\' (name, hashcode, categoryid)");
                
                template.setNumParams(2);

                DbManager.getInstance().addStatement("BulkInsertDomain", template);
            }

            if (DbManager.getInstance().getStatement("BulkInsertSummaryTotal") == null){

                final PreparedQuery template = new PreparedQuery();
                // File rows must supply eleven fields in this order. This includes
                // timespentonline, which the single-row InsertSummaryTotal does not set.
                template.setSql("LOAD DATA LOCAL INFILE ? INTO TABLE dashboard_summarytotals CHARACTER SET 'utf8' FIELDS TERMINATED BY ? ENCLOSED BY '\\\"' ESCAPED BY '\\\\' (recordId, recordType, dateTime, visits, deniedVisits, hits, deniedHits, bytes, cachedBytes, timespentonline, logId)");
                
                template.setNumParams(2);

                DbManager.getInstance().addStatement("BulkInsertSummaryTotal", template);
            }

            if (DbManager.getInstance().getStatement("QueryUsernamesFromHashcodes") == null){

                final PreparedQuery template = new PreparedQuery();
                // The template adds no parentheses after IN, so {0} must hold the whole list text,
                // such as "(12, 34)". The same holds for the group and domain lookups below.
                template.setSql("SELECT userId, groupId, username FROM dashboard_users WHERE hashCode in {0}");
                
                template.setNumParams(1);

                DbManager.getInstance().addStatement("QueryUsernamesFromHashcodes", template);
            }

            if (DbManager.getInstance().getStatement("QueryUsernameFromHashcode") == null){

                final PreparedQuery template = new PreparedQuery();
                // A match needs the hash, username and groupId all equal. The same username under
                // another group yields no userId.
                template.setSql("SELECT userId FROM dashboard_users WHERE hashCode = ? AND username = ? AND groupId = ?");
                
                template.setNumParams(3);

                DbManager.getInstance().addStatement("QueryUsernameFromHashcode", template);
            }

            if (DbManager.getInstance().getStatement("InsertGroup") == null){

                final PreparedQuery template = new PreparedQuery();
                // The four markers bind name, uniqueName, parentId and hashCode in that order.
                template.setSql("INSERT INTO dashboard_groups (name,uniqueName,parentId,hashCode) VALUES (?, ?, ?, ?)");
                
                template.setNumParams(4);

                DbManager.getInstance().addStatement("InsertGroup", template);
            }

            if (DbManager.getInstance().getStatement("UpdateGroup") == null){

                final PreparedQuery template = new PreparedQuery();
                // This changes only parentId, keyed by groupId.
                template.setSql("UPDATE dashboard_groups SET parentId = ? WHERE groupId = ?");
                
                template.setNumParams(2);

                DbManager.getInstance().addStatement("UpdateGroup", template);
            }

            if (DbManager.getInstance().getStatement("QueryGroupsFromHashcodes") == null){

                final PreparedQuery template = new PreparedQuery();
                template.setSql("SELECT uniqueName, groupId FROM dashboard_groups WHERE hashCode in {0}");
                
                template.setNumParams(1);

                DbManager.getInstance().addStatement("QueryGroupsFromHashcodes", template);
            }

            if (DbManager.getInstance().getStatement("QueryDomainFromHashcode") == null){

                final PreparedQuery template = new PreparedQuery();
                template.setSql("SELECT domainId, categoryId FROM dashboard_domains WHERE hashCode = ? AND name = ?");
                
                template.setNumParams(2);

                DbManager.getInstance().addStatement("QueryDomainFromHashcode", template);
            }

            if (DbManager.getInstance().getStatement("QueryDomainsFromHashcodes") == null){

                final PreparedQuery template = new PreparedQuery();
                template.setSql("SELECT domainId, name, categoryId FROM dashboard_domains WHERE hashCode in {0}");
                
                template.setNumParams(1);

                DbManager.getInstance().addStatement("QueryDomainsFromHashcodes", template);
            }

            if (DbManager.getInstance().getStatement("DropCategories") == null){

                final PreparedQuery template = new PreparedQuery();
                // Zero parameters, since the statement clears the whole category table.
                template.setSql("TRUNCATE TABLE dashboard_categories");
                template.setNumParams(0);

                DbManager.getInstance().addStatement("DropCategories", template);
            }

            if (DbManager.getInstance().getStatement("UpdateCategories") == null){

                final PreparedQuery template = new PreparedQuery();
                // The update and the insert below take the same four values in the same order,
                // with categoryId last. One set of bindings therefore serves either statement.
                template.setSql("UPDATE dashboard_categories SET classificationId = ?, name = ?, includeInTop = ? WHERE categoryId = ?");
                
                template.setNumParams(4);

                DbManager.getInstance().addStatement("UpdateCategories", template);
            }

            if (DbManager.getInstance().getStatement("InsertCategories") == null){

                final PreparedQuery template = new PreparedQuery();
                template.setSql("INSERT INTO dashboard_categories (classificationId,name,includeInTop,categoryId) VALUES (?,?,?,?)");
                
                template.setNumParams(4);

                DbManager.getInstance().addStatement("InsertCategories", template);
            }

            if (DbManager.getInstance().getStatement("DeleteSummaryTotal") == null){

                final PreparedQuery template = new PreparedQuery();
                // Only rows whose calendar date is strictly earlier than the bound date are
                // removed. Rows from that date itself are kept.
                template.setSql("DELETE from dashboard_summarytotals where DATE(dateTime) < ?");
                
                template.setNumParams(1);

                DbManager.getInstance().addStatement("DeleteSummaryTotal", template);
            }

        }

	@Override
	public JSONObject getTopBandwidth( final Map<String,String> params) throws JSONException{
            throw new UnsupportedOperationException("Not supported yet.");
        }

	@Override
	public JSONObject getTopCategories( final Map<String,String> params) throws JSONException{
		final List<dbCall> queries = new ArrayList<>();

		final dbCall query = new dbCall( "QuerySumCategories" );
		// QuerySumCategories needs no arguments beyond what the builder supplies. The call only
		// names the template.
		query.useSafePropertiesFormattingSet(false);

		queries.add( query );

		// The factory receives the raw request parameters together with the call list. The ranking
		// is produced only when toJSON runs.
		final ReportBuilder builder = ReportBuilderFactory.topCategories( params, queries );
		builder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
        // A "timezone" parameter takes priority and is parsed by ZoneId.of, which throws
        // DateTimeException for an unknown id such as "Mars/Base". Without the parameter, the
        // account's configured zone is used.
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        builder.setZone(zone);
        return builder.toJSON();
	}

	@Override
	public JSONObject getTopClassifications( final Map<String,String> params) throws JSONException{
		final List<dbCall> queries = new ArrayList<>();

		final dbCall query = new dbCall( "QuerySumClassifications" );
		query.useSafePropertiesFormattingSet(false);

		queries.add( query );

		final ReportBuilder builder = ReportBuilderFactory.topClassifications( params, queries );
		builder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        builder.setZone(zone);
        return builder.toJSON();
	}

	@Override
	public JSONObject getTopGroups( final Map<String,String> params) throws JSONException, SQLException {
		final List<dbCall> queries = new ArrayList<>();

		final dbCall query = new dbCall( "QuerySumGroups" );
		// Only this top report adds an argument to its call. It matches QuerySumGroups being the
		// only sum template with the extra {3} column slot. The added value names the
		// dashboard_groups column to label by.
		query.add( "name" );
		query.useSafePropertiesFormattingSet(false);

		queries.add( query );

		final ReportBuilder builder = ReportBuilderFactory.topGroups( params, queries );
		builder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        builder.setZone(zone);
        return builder.toJSON();
	}

	@Override
	public JSONObject getTopSites( final Map<String,String> params) throws JSONException{
		final List<dbCall> queries = new ArrayList<>();

		final dbCall query = new dbCall( "QuerySumDomains" );
		query.useSafePropertiesFormattingSet(false);

		queries.add( query );

		final ReportBuilder builder = ReportBuilderFactory.topSites( params, queries );
		builder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        builder.setZone(zone);
        return builder.toJSON();
	}

	@Override
	public JSONObject getTopUsers( final Map<String,String> params) throws JSONException{
		final List<dbCall> queries = new ArrayList<>();

		final dbCall query = new dbCall( "QuerySumUsers" );
		query.useSafePropertiesFormattingSet(false);

		queries.add( query );

		final ReportBuilder builder = ReportBuilderFactory.topUsers( params, queries );
		builder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        builder.setZone(zone);
        return builder.toJSON();
	}

	@Override
	public JSONObject getTrendCategories( final Map<String,String> params) throws JSONException, SQLException {
		// The category is resolved by name through the account's plugin view. Its uid is the
		// recordId that QueryTrendCategory compares against {4}.
		final String name = params.get( "dashboardcategory" );
		final CategoryData categoryInfo = ServiceLocator.getPluginView(getIdentityKey()).getCategoryByName(name);
		final int id = categoryInfo.getUid();

		final List<dbCall> queries = new ArrayList<>();

		final dbCall query = new dbCall( "QueryTrendCategory" );
		query.add( id );
		query.keySet(name);
		// The series color follows the category's classification, so categories in one
		// classification share a color.
		query.colorSet(ColorPalette.getColor(categoryInfo.getClassification()));
		query.useSafePropertiesFormattingSet(false);

		queries.add( query );

		// The category name serves both as the call's key and as the builder's series name. The
		// builder is told which table the template reads.
		final ReportBuilder builder = ReportBuilderFactory.trendNamed( params, queries, name, "dashboard_summarytotals" );
		builder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        builder.setZone(zone);

		final JSONObject json = builder.toJSON();
		// The classification name is added after the builder's JSON is produced, lower-cased.
		// Callers receive it beside the chart data.
		json.put( "classification", ColorPalette.getName(categoryInfo.getClassification()).toLowerCase() );

		return json;
	}

	@Override
	public JSONObject getTrendUsers( final Map<String,String> params) throws JSONException, SQLException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

	@Override
	public JSONObject getTrendGroups( final Map<String, String> params) throws JSONException, SQLException{
		return new JSONObject();
	}

	@Override
	public JSONObject getTrendTraffic( final Map<String, String> params) throws JSONException, SQLException{
		// queries and calcs are filled in step: index 0 of calcs belongs to index 0 of queries.
		final List<dbCall> queries = new ArrayList<>(2);

		String seriesName = "";
		final List<String> calcs = new ArrayList<>();
		// The parameter picks which traffic series to draw. When it is absent, both are built.
		final Optional<String> compareSeries = Optional.ofNullable(params.get("comparetrafficseries"));
		// Denied is always added before allowed. With no parameter, queries holds [Denied,
		// Allowed] and seriesName ends as "Allowed Traffic", because the second block overwrites
		// it.
		if( !compareSeries.isPresent() || "denied".equalsIgnoreCase(compareSeries.get()) ) {
			final dbCall query = new dbCall( "QueryTrendTraffic" );
			query.keySet( "Denied Traffic" );
			query.colorSet( ChartSettings.getInstance().getColor(1) );
			query.useSafePropertiesFormattingSet(false);

			queries.add( query );
			// The first column is unqualified because the template already writes
			// "dashboard_summarytotals." just before {2}. Placed there, the expression reads
			// dashboard_summarytotals.deniedVisits + dashboard_summarytotals.deniedHits.
			calcs.add( "deniedVisits + dashboard_summarytotals.deniedHits" );
			seriesName = "Denied Traffic";
		}

		// With a value other than "denied" or "allowed", such as "both", neither block runs. The
		// builder then receives empty lists and an empty series name.
		if( !compareSeries.isPresent() || "allowed".equalsIgnoreCase(compareSeries.get()) ) {
			final dbCall query = new dbCall( "QueryTrendTraffic" );
			query.keySet( "Allowed Traffic" );
			query.colorSet( ChartSettings.getInstance().getColor(0) );
			query.useSafePropertiesFormattingSet(false);

			queries.add( query );
			// This builds allowed traffic the same way, summing visits and hits.
			calcs.add( "visits + dashboard_summarytotals.hits" );
			seriesName = "Allowed Traffic";
		}

		final ReportBuilder builder = ReportBuilderFactory.trendHitsNamed( params, queries, calcs, seriesName, "dashboard_summarytotals" );
		builder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        builder.setZone(zone);

		return builder.toJSON();
	}

	@Override
	public JSONObject getTrendClassifications( final Map<String,String> params) throws JSONException, SQLException{
		return new JSONObject();
	}

	@Override
	public JSONObject getChartData( final ChartConfig chartConfig, final Map<String,String> params, final ReportBuilderCallback callback ) throws JSONException, SQLException{
		final List<dbCall> queries = new ArrayList<>();

		for( final ChartSeries series : chartConfig.getSeries() ) {
			// The string switch throws NullPointerException if a series has no SQL file name. A
			// name not listed in any case adds no call for that series.
			switch( series.getSqlFile() ) {
				case "querySumUsers.sql":
					// The variable declared here is in scope for the whole switch block, which is
					// why the later cases assign it without declaring it again.
					dbCall query = new dbCall( "QuerySumUsers" );
					query.useSafePropertiesFormattingSet(false);
					queries.add( query );
					break;

				case "querySumCategories.sql":
					query = new dbCall( "QuerySumCategories" );
					query.useSafePropertiesFormattingSet(false);
					queries.add( query );
					break;

				case "querySumClassifications.sql":
					query = new dbCall( "QuerySumClassifications" );
					query.useSafePropertiesFormattingSet(false);
					queries.add( query );
					break;

				case "queryTrendEnterprise.sql":
					query = new dbCall( "QueryTrendEnterprise" );
					// Only the enterprise trend takes its key from the series configuration. The
					// sum queries are keyed by the rows they return.
					query.keySet( series.getKey() );
					query.useSafePropertiesFormattingSet(false);

					queries.add( query );
					break;
			}
		}

		// The builder's type comes from the chart configuration rather than a fixed factory
		// method. It is told the table the templates read.
		final ReportBuilder reportBuilder = ChartBuilderFactory.createBuilder( chartConfig, "dashboard_summarytotals" );
		// The builder gets its own copy of the call list, so later changes to queries here do not
		// reach it.
		reportBuilder.setCalls( new ArrayList<>(queries) );
		// The callback is passed as the drilldown type, so the caller decides how chart elements
		// drill down.
		reportBuilder.setDrilldownType( callback );
		reportBuilder.setDataProvider(ConfigProvider.getInstance().getCustomerConfig(getIdentityKey()));
		
        final ZoneId zone = ((params.containsKey("timezone")) ? ZoneId.of(params.get("timezone")) : ServiceLocator.getZoneSettings(identityKey).getTimeZone());
        reportBuilder.setZone(zone);

		return reportBuilder.toJSON();
	}
}
