package unnamed;

/**
 * The chart details of an older browser account file. An account reads them and keeps none.
 */
public class ChartDetails {
}
