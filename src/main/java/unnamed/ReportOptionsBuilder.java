package unnamed;

/**
 * Fluent builder that switches individual options of one ReportOptions2 on or off; each call
 * changes the shared instance and returns the builder for chaining. Method names do not say the
 * direction, so check each: nine disable their option and seven enable theirs.
 */
public class ReportOptionsBuilder {

    private static String TAG = ReportOptionsBuilder.class.getSimpleName();
    private final ReportOptions2 options;

    /**
     * Starts from whatever a new ReportOptions2 holds; only options touched by a method differ
     * from those defaults.
     */
    private ReportOptionsBuilder() {
        this.options = new ReportOptions2();
    }

    public static ReportOptionsBuilder create() {
        return new ReportOptionsBuilder();
    }

    /**
     * Disables INTERACTIVE; enterpriseAllowed, thresholding, groupsAndIds and timeframeFilter
     * below likewise disable their option.
     */
    public ReportOptionsBuilder interactive() {
        options.disable(ReportOptions2.ReportOption.INTERACTIVE);
        return this;
    }

    public ReportOptionsBuilder enterpriseAllowed() {
        options.disable(ReportOptions2.ReportOption.ENTERPRISE_ALLOWED);
        return this;
    }

    public ReportOptionsBuilder thresholding() {
        options.disable(ReportOptions2.ReportOption.THRESHOLDING);
        return this;
    }

    public ReportOptionsBuilder groupsAndIds() {
        options.disable(ReportOptions2.ReportOption.GROUPS_AND_IDS);
        return this;
    }

    public ReportOptionsBuilder timeframeFilter() {
        options.disable(ReportOptions2.ReportOption.TIMEFRAME_FILTER);
        return this;
    }

    /**
     * Enables CATEGORIES, the only enabling method among the first ten.
     */
    public ReportOptionsBuilder categories() {
        options.enable(ReportOptions2.ReportOption.CATEGORIES);
        return this;
    }

    /**
     * typeOfId, anonymousIds, reportDelivery and reportFormat all disable their option.
     */
    public ReportOptionsBuilder typeOfId() {
        options.disable(ReportOptions2.ReportOption.TYPE_OF_ID);
        return this;
    }

    public ReportOptionsBuilder anonymousIds() {
        options.disable(ReportOptions2.ReportOption.ANONYMOUS_IDS);
        return this;
    }

    public ReportOptionsBuilder reportDelivery() {
        options.disable(ReportOptions2.ReportOption.REPORT_DELIVERY);
        return this;
    }

    public ReportOptionsBuilder reportFormat() {
        options.disable(ReportOptions2.ReportOption.REPORT_FORMAT);
        return this;
    }

    /**
     * From here through urls every method enables its option.
     */
    public ReportOptionsBuilder detailReportHitsVisits() {
        options.enable(ReportOptions2.ReportOption.DETAIL_REPORT_HITSVISITS);
        return this;
    }

    public ReportOptionsBuilder detailReportVisitsOnly() {
        options.enable(ReportOptions2.ReportOption.DETAIL_REPORT_VISITS_ONLY);
        return this;
    }

    public ReportOptionsBuilder detailReportUrlType() {
        options.enable(ReportOptions2.ReportOption.DETAIL_REPORT_URLTYPE);
        return this;
    }

    public ReportOptionsBuilder groupIndividualIds() {
        options.enable(ReportOptions2.ReportOption.GROUP_INDIVIDUAl_IDS);
        return this;
    }

    public ReportOptionsBuilder searchOptions() {
        options.enable(ReportOptions2.ReportOption.SEARCH_OPTIONS);
        return this;
    }

    public ReportOptionsBuilder urls() {
        options.enable(ReportOptions2.ReportOption.URLS);
        return this;
    }

    /**
     * Returns the builder's own instance, so further builder calls after build still change the
     * options already returned.
     */
    public ReportOptions2 build() {
        return options;
    }

}
