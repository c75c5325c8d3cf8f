package wc.utils.timeframes.filter;

/**
 * A timeframe filter of the REPORT action.
 */
public class TimeframeFilterReport extends TimeframeFilter {

    public TimeframeFilterReport() {
        super();
        this.type = Action.REPORT;
    }

    /**
     * The form that a saved filter script is replayed against.
     */
    public TimeframeFilterReport(final String aName, final Integer aUid, final Long aFlags, final String aOwner) {
        super(aName, aUid, aFlags, aOwner);
        this.type = Action.REPORT;
    }
}
