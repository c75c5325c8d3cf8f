package unnamed;

/**
 * Bean class to hold data about job request & result
 *
 */
public class JobRequestData {

    /** Table name where job request is stored */
    public String headerTableName = "cfsJobHeaderMaster";

    /** Owner of the submitted request */
    private final ProductConfigState owner;

    /** Job request object to be run */
    private ProfileRecord header;
    /** Job result object from running job */
    private ReportJobResults result;

    /**
     * Constructor
     * @param owner the owner of the request
     */
    public JobRequestData(final ProductConfigState owner) {
        // The owner is fixed here. Header and result stay null until their setters run, so readers
        // must handle null.
        this.owner = owner;
    }

    /**
     * Will get the job request object to be run
     * @return the job request to be run
     */
    public ProfileRecord getHeader() {
        return header;
    }

    /**
     * Will set the job request object to be run
     * @param header the job request object
     */
    public void setHeader(ProfileRecord header) {
        this.header = header;
    }

    /**
     * Will set the job results from running job
     * @param result the job results to set
     */
    public void setResult(ReportJobResults result) {
        // Setting the result neither checks nor changes the header.
        this.result = result;
    }

    /**
     * Will get the job results from running job
     * @return the job results
     */
    public ReportJobResults getResult() {
        return result;
    }

    /**
     * Will get the owner of submitted request
     * @return the job owner
     */
    public ProductConfigState getOwner() {
        return owner;
    }
}
