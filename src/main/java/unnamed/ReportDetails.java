package unnamed;

/**
 * The report details of an older browser account file. An account reads them and keeps none.
 */
public class ReportDetails {
}
