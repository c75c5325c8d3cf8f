package wc.utils.timeframes.filter;

/**
 * A timeframe filter of the BLOCK action.
 */
public class TimeframeFilterBlock extends TimeframeFilter {

    public TimeframeFilterBlock() {
        super();
        this.type = Action.BLOCK;
    }

    /**
     * The form that a saved filter script is replayed against.
     */
    public TimeframeFilterBlock(final String aName, final Integer aUid, final Long aFlags, final String aOwner) {
        super(aName, aUid, aFlags, aOwner);
        this.type = Action.BLOCK;
    }
}
