/*
 * Gathers the server, license, customer and request settings that a report or import run reads,
 * all in the static create method, and exposes them through getters. With no request, create fills
 * server-wide defaults. With one, it resolves the customer from the request and applies its
 * category, timeframe, recipient and report choices. For site audit reports it also creates a URL
 * policy, which reloadPolicy later deletes. It also picks the numeric filter that accepts
 * consults, and serves as the factory for HTTP query executors.
 */
package unnamed;

import java.time.Duration;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;

import wc.cf.server.cfsCfgMaster;
import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;
import wc.proxy.proxyConfiguration;
import wc.reporter.configurables.classificationManager;
import wc.reporter.reports.Report;
import wc.utils.logging.logging;
import wc.utils.timeframes.filter.TimeframeFilter;

public class ProductConfigState implements ExecutorFactory {
    private static final String STATE_TAG = "ProductConfigState";
    /**
     * Chosen in create: it rejects every value for missing requests, imports and site audit
     * reports, and otherwise applies the threshold rule set up at the end of create.
     */
    private IntFilter filter;
    private int categoryLimit;
    private GaiIdNormalizer policy;
    private long startTime;
    private String reportName;
    private int pageSize;
    private TimeframeFilter timeframe;
    private PrincipalSet stateInfo;
    private GaiDirectInterfaceWrapper licenseState;
    private DeviceAddress customerKey;
    private StaticCategoriesSet categoryFilterState;
    /**
     * -1 means no policy was created; only site audit reports set it in create, and reloadPolicy
     * acts only on other values.
     */
    private int policyId = -1;
    private PrincipalSet secondaryState;
    private boolean groupReports = true;
    private boolean compressReports = false;
    private boolean addUngroupedIds = true;
    private boolean addExtraIdToAuditDetails = true;
    private boolean showDetails = true;
    private boolean evaluationLicense = false;
    private boolean allowCustomHeader = false;
    private boolean showLogo = false;
    /**
     * create replaces this default with the report store value, which itself defaults to 40000.
     */
    private int maxUrlsWithHyperlinks = 50000;
    private String companyName;
    private String serverName;
    private String serverLabel;
    /**
     * Stays Long.MAX_VALUE when there is no request or the customer has no expiration value.
     */
    private long expirationTime = Long.MAX_VALUE;
    private ZoneId zoneId = ZoneId.systemDefault();
    private Optional<MetricServerConfiguration> userFilter = Optional.empty();
    private Optional<Duration> usernameCacheTimeout = Optional.empty();
    private Optional<Report> report = Optional.empty();
    private Optional<ReportTemplate> reportTemplate = Optional.empty();
    private Optional<String> customHeader = Optional.empty();
    /**
     * Network segment names from the request other than all, held in a set so exact repeats
     * collapse.
     */
    private Collection<String> excludedUsers = new HashSet();

    /**
     * Predicate over one int, chosen per state by create.
     */
    public interface IntFilter {
        boolean accepts(int i);
    }

    public static ProductConfigState create(ReportRequest request, cfsCfgMaster server) {
        String fname = "initialize";
        ProductConfigState state = new ProductConfigState();
        state.categoryLimit = server.getHttpPort();
        state.startTime = server.getStartMillis();
        state.reportName = server.getLicenseStatus();
        state.companyName = server.organizationNameGet();
        state.serverName = cfsCfgMaster.productInfo.getServerName();
        state.serverLabel = cfsCfgMaster.productInfo.getServerLabel();
        state.pageSize = 25;
        // Boolean.valueOf yields true only for the text true in any case, so a store value such as
        // yes turns the flag off.
        state.groupReports = Boolean.valueOf(CfsData.reportStore.getValueOrDefault("group.reports", "true"));
        state.compressReports = Boolean.valueOf(CfsData.reportStore.getValueOrDefault("compress.reports", "false"));
        state.addUngroupedIds = Boolean.valueOf(CfsData.reportStore.getValueOrDefault("addUngroupedIds", "true"));
        state.showDetails = server.isPausedCheck();
        // A non-numeric store value makes parseInt throw, which ends create with a
        // NumberFormatException.
        state.maxUrlsWithHyperlinks = Integer.parseInt(CfsData.reportStore.getValueOrDefault("maxUrlsWithHyperlinks", "40000"));
        state.addExtraIdToAuditDetails = Boolean.valueOf(CfsData.reportStore.getValueOrDefault("addExtraIdToAuditDetails", "true"));
        LicenseInfo license = cfsCfgMaster.productInfo.getLicenseSnapshot();
        int licensedUsers = license.getBufferedNumberOfUsers();
        int sessionResetTime = server.getReceiveTimeout();
        // Without a request every setting is server-wide: the null customer address, the Default
        // timeframe and category configuration, and a cached principal set from the configuration
        // provider.
        if (request == null) {
            state.customerKey = DeviceAddress.getNullAddress();
            state.timeframe = TimeframeFilterManager.getInstance().findReportConfiguration("Default");
            state.categoryFilterState = new StaticCategoriesSet(ServiceLocator.getPluginView(state.customerKey), classificationManager.getInstance().getConfigurationByName("Default"));
            state.stateInfo = PrincipalSetBuilder.create().withCache().withConfigProvider(state.customerKey).build();
        } else {
            // The request is changed in place here and below (server alias, recipients), so
            // callers see these edits after create returns.
            request.setServerAlias(server.getProductName());
            String entityName = request.getTimezone();
            // The customer is the serial held in the request's getTimezone value; when that is
            // null, the null address is used, as it is without a request.
            state.customerKey = entityName != null ? DeviceAddress.ofSerial(entityName) : DeviceAddress.getNullAddress();
            state.companyName = ServiceLocator.getDataValue(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME");
            // Customer data overrides the server company name and supplies the expiry and page
            // size, with Long.MAX_VALUE and 25 as fallbacks.
            state.expirationTime = ServiceLocator.getDataLongOr(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "EXPIRATION_DATE_KEYWORD", Long.MAX_VALUE);
            state.pageSize = ServiceLocator.getDataIntOr(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "MAXIMUM_IDS", 25);
            boolean customHeaderEnabled = ServiceLocator.getDataBooleanOr(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_REPORT_CUSTOM_HEADER_ENABLED", false);
            // The header is kept only when the customer enables it and the stored text is
            // non-empty, so customHeader stays empty otherwise.
            if (customHeaderEnabled) {
                String customHeader = ServiceLocator.getDataValue(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "REPORT_CUSTOM_HEADER");
                if (customHeader != null && !customHeader.isEmpty()) {
                    state.customHeader = Optional.of(customHeader);
                }
            }
            state.showLogo = license.isPaloaltoEnabled();
            state.allowCustomHeader = license.isOffice365Enabled();
            // Standalone products use the JVM's default zone; others use the customer's zone
            // settings.
            state.zoneId = cfsCfgMaster.productInfo.isStandalone() ? ZoneId.systemDefault() : ServiceLocator.getZoneSettings(state.customerKey).getZoneId();
            state.categoryFilterState = new StaticCategoriesSet(ServiceLocator.getPluginView(state.customerKey), classificationManager.getInstance().getConfigurationByName("Default"));
            state.categoryFilterState.applySelections(request.getSelectedCategories(), request.getReportType());
            String disabledCategories = ServiceLocator.getDataValue(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "DISABLED_CATEGORIES");
            // Imports skip this step. The value is read as a JSON array of category numbers, e.g.
            // [3,7] disables 3 and 7. On a parse error the failure is logged, and categories
            // disabled before the bad element stay disabled.
            if (!request.getRequestType().isImport() && disabledCategories != null && !disabledCategories.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(disabledCategories);
                    for (int i = 0; i < array.length(); i++) {
                        state.categoryFilterState.disableCategory(array.getInt(i));
                    }
                } catch (JSONException ex) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(STATE_TAG, "initialize", "ERROR: Cannot set disabled categories (" + disabledCategories + "). " + ex);
                        logging.getInstance().perrStackTrace(STATE_TAG, "initialize", ex);
                    }
                }
            }
            int lastHoursOffset = request.getRowLimit();
            TimeframeFilter filter = ServiceLocator.getTimeframeFilters(state.customerKey).getFilterByName(request.getTimeframeFilter());
            // A row limit of -1 keeps the named timeframe filter; any other value builds a
            // single-hour filter from the report timestamp, that offset and the named filter.
            state.timeframe = lastHoursOffset != -1 ? TimeframeFilterManager.createSingleHourReportFilter(request.getReportTimestamp(), lastHoursOffset, filter) : filter;
            // The customer's licensed user count replaces the license snapshot value and becomes
            // the filter threshold at the end of create.
            licensedUsers = ServiceLocator.getDataInteger(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "LICENSED_USERS");
            GroupTree groups = ServiceLocator.getAccountService(state.customerKey).getDirectory();
            // licenseState wraps a direct copy of the customer's directory, and the same directory
            // feeds both principal sets below.
            state.licenseState = new GaiDirectInterfaceWrapper(new ProviderCopy(groups, ProviderCopy.CopyMode.DIRECT));
            if (request.getRequestType().isReport()) {
                // Template reports load the template by id, using -1 when the request has none;
                // other reports load the report by its English name with reloading allowed.
                if (request.getReportType() == ReportType.REPORT_TEMPLATE) {
                    ReportTemplateRepository database = ServiceLocator.getReportTemplatesByAccount(request.getRequestIdentity());
                    state.reportTemplate = database.findById(request.getTemplateId().orElse(-1L));
                } else {
                    state.report = ReportRepository.getInstance().findReportOptionallyReloading(request.getReportType().getEnglishName(), true);
                }
                // Report types without group and id options are limited to the root group; this
                // must run before stateInfo is built from the recipients below.
                if (!request.getReportType().getOptions().isGroupsAndIds()) {
                    request.getRecipients().clear();
                    request.getRecipients().addGroupId(GaiDirectInterfaceWrapper.getRootUid());
                }
                // Site audit reports get a new URL policy built from the requested category
                // strings; the policy engine is reloaded right after, and the category filter then
                // uses the new policy's index.
                if (request.getReportType() == ReportType.SITE_AUDIT_DETAIL || request.getReportType() == ReportType.SITE_AUDIT_SUMMARY) {
                    UrlCategoryStore policies = ServiceLocator.getUrlCategoryStore(state.customerKey);
                    state.policyId = policies.createPolicy(request.getCategoryStrings());
                    ServiceLocator.getPluginView(state.customerKey).getPolicyEngine().reloadPolicyEntries();
                    state.categoryFilterState.setPolicyIndex(state.policyId);
                }
                if (!request.getNetworkSegments().isEmpty()) {
                    // Example: segments [all, Sales, sales] add both Sales and sales, since only
                    // all (in any case) is dropped.
                    state.excludedUsers.addAll(request.getNetworkSegments().stream().filter(g -> {
                        return !"all".equalsIgnoreCase(g);
                    }).collect(Collectors.toSet()));
                }
            }
            // stateInfo is a cached, read-only set of the request's recipients; secondaryState is
            // built on the same directory without a recipient set or cache.
            state.stateInfo = PrincipalSetBuilder.create().withDirectProvider(groups).withSet(request.getRecipients()).withCache().makeReadOnly().build();
            state.secondaryState = PrincipalSetBuilder.create().withDirectProvider(groups).build();
            // The cache timeout is set unless username_cache is disabled (in any case);
            // username_cache_timeout is in minutes with a default of 15, and a non-numeric value
            // makes create throw.
            if (!"disabled".equalsIgnoreCase(proxyConfiguration.getInstance().getParameter("username_cache", "enabled"))) {
                state.usernameCacheTimeout = Optional.of(Duration.ofMinutes(Long.parseLong(proxyConfiguration.getInstance().getParameter("username_cache_timeout", "15"))));
            }
            // The indexes are named as the import names them: by the customer serial on a
            // multi-tenant product, else by the requested configuration unless it is "all",
            // which leaves logName empty (every configuration's index).
            String logName = "";
            if (cfsCfgMaster.productInfo.isMultiTenant()) {
                logName = state.customerKey.getSerialNumber();
            } else if (!"all".equalsIgnoreCase(request.getLogConfiguration())) {
                logName = request.getLogConfiguration();
            }
            state.userFilter = ServiceLocator.createMetricReporter(logName);
        }
        // Runs for both branches, so the normaliser and the evaluation flag come from the null
        // address when there is no request.
        state.policy = ServiceLocator.getAccountService(state.customerKey).getIdNormalizer();
        state.evaluationLicense = "Evaluation".equalsIgnoreCase(ServiceLocator.getDataValue(state.customerKey, ServiceLocator.DataScope.CUSTOMER_DATA, "LICENSE_TYPE"));
        // The null request is tested first, so the later getRequestType and getReportType calls
        // are never made on null.
        if (request == null || request.getRequestType().isImport() || request.getReportType() == ReportType.SITE_AUDIT_DETAIL || request.getReportType() == ReportType.SITE_AUDIT_SUMMARY) {
            state.filter = l -> {
                return false;
            };
        } else {
            state.filter = new IntFilter() {
                private int threshold;
                private int limit;

                private IntFilter configure(int threshold, int limit) {
                    this.threshold = threshold;
                    this.limit = limit;
                    return this;
                }

                @Override
                public boolean accepts(int number) {
                    // Accepts values above the smaller of the two bounds: with a licensed count of
                    // 100 and a receive timeout of 30, 50 is accepted and 20 is not.
                    return number > this.threshold || number > this.limit;
                }
            }.configure(licensedUsers, sessionResetTime);
        }
        return state;
    }

    /**
     * Deletes the policy that create made for a site audit report and reloads the policy entries;
     * with policyId still -1 it does nothing.
     */
    public void reloadPolicy() {
        if (this.policyId != -1) {
            UrlCategoryStore policies = ServiceLocator.getUrlCategoryStore(this.customerKey);
            policies.deletePolicy(this.policyId);
            ServiceLocator.getPluginView(this.customerKey).getPolicyEngine().reloadPolicyEntries();
        }
    }

    /**
     * Returns showLogo, which is set from the license snapshot only when create had a request, and
     * is false otherwise.
     */
    public boolean isHidden() {
        return this.showLogo;
    }

    /**
     * Returns allowCustomHeader, which is likewise set from the license snapshot only when create
     * had a request.
     */
    public boolean isLimited() {
        return this.allowCustomHeader;
    }

    public boolean isEvaluation() {
        return this.evaluationLicense;
    }

    /**
     * Delegates to the filter that create chose; filter is set only in create.
     */
    public boolean accepts(int value) {
        return this.filter.accepts(value);
    }

    public int getCategoryLimit() {
        return this.categoryLimit;
    }

    public GaiIdNormalizer getPolicy() {
        return this.policy;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public String getReportName() {
        return this.reportName;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public TimeframeFilter getTimeframe() {
        return this.timeframe;
    }

    public PrincipalSet getStateInfo() {
        return this.stateInfo;
    }

    public PrincipalSet getSecondaryState() {
        return this.secondaryState;
    }

    public GaiDirectInterfaceWrapper getLicenseState() {
        return this.licenseState;
    }

    public DeviceAddress getCustomerKey() {
        return this.customerKey;
    }

    public StaticCategoriesSet getCategoryFilterState() {
        return this.categoryFilterState;
    }

    public boolean isGroupReports() {
        return this.groupReports;
    }

    public boolean isCompressReports() {
        return this.compressReports;
    }

    public boolean isAddUngroupedIds() {
        return this.addUngroupedIds;
    }

    public boolean isShowDetails() {
        return this.showDetails;
    }

    public final int getMaxUrlsWithHyperlinks() {
        return this.maxUrlsWithHyperlinks;
    }

    public boolean isAddExtraIdToAuditDetails() {
        return this.addExtraIdToAuditDetails;
    }

    public Optional<Report> getReport() {
        return this.report;
    }

    public Optional<ReportTemplate> getReportTemplate() {
        return this.reportTemplate;
    }

    public Optional<String> getCustomHeader() {
        return this.customHeader;
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getServerLabel() {
        return this.serverLabel;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public long getExpirationTime() {
        return this.expirationTime;
    }

    public ZoneId getZoneId() {
        return this.zoneId;
    }

    public Optional<MetricServerConfiguration> getUserFilter() {
        return this.userFilter;
    }

    public Optional<Duration> getUsernameCacheTimeout() {
        return this.usernameCacheTimeout;
    }

    @Override
    public QueryExecutor createExecutor(Optional<MetricServerConfiguration> userFilter) {
        return new HttpQueryClient(userFilter);
    }

    /**
     * The live set is returned, so changes made by callers alter this state.
     */
    public Collection<String> getExcludedUsers() {
        return this.excludedUsers;
    }
}
