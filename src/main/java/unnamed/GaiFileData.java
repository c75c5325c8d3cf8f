package unnamed;

/**
 * Simple definition of data used in the file loading batch thread.  Essentially
 * provides a container for a growing file.
 */
public final class GaiFileData
{
    /** The name of this component, used for logging id. */
    private static final String COMPONENT_NAME = "gaiFileData";

    /**
     * Plain holder without validation. Any field may be null, or 0 for the uid.
     */
    private           String          name;       // File name.
    private           long            uid;        // Content UID.
    private           GaiFileRunnable loader;     // Responsible for the growing file.


    /**
     * Constructor used to initialize data identifying the container of the
     * growing file and the file itself.
     *
     * @param   name        The file name to be held.
     * @param   uid         The Gai content UID associated with the file.
     * @param   runner      The runnable responsible for growing the file.
     */
    public GaiFileData(
        final String            name,
        final long              uid,
        final GaiFileRunnable runner
        )
    {
        // The constructor goes through the setters, so a check added to a setter also applies at
        // construction.
        this.setName(name);
        this.setUid(uid);
        this.setLoader(runner);
    }


    //##########################################################
    //##                                                      ##
    //##  P R O P E R T Y   M E T H O D S                     ##
    //##                                                      ##
    //##########################################################

    /**
     * Method used to set the name of the file being held.
     *
     * @param   name        The new name for the file.
     */
    public final void setName(
        final String            name
        )
    {
        this.name = name;
    }


    /**
     * Method used to set the UID for this file/group.
     *
     * @param   uid         The technical UID associated with this file.
     */
    public final void setUid(
        final long              uid
        )
    {
        this.uid = uid;
    }


    /**
     * Setter method for the runnable delegated to load the files.
     *
     * @param   runner      The runnable be held.
     */
    public final void setLoader(
        final GaiFileRunnable runner
        )
    {
        this.loader = runner;
    }


    /**
     * Method used to retrieve the name of the file being held.
     *
     * @return  The name of the file.
     */
    public final String getName()
    {
        return(this.name);
    }


    /**
     * Method used to retrieve the UID for this file/group.
     *
     * @return  The technical UID associated with this file.
     */
    public final long getUid()
    {
        return(this.uid);
    }


    /**
     * Getter method for the runnable delegated to load the files.
     *
     * @return  The runnable holding the growing file.
     */
    public final GaiFileRunnable getLoader()
    {
        return(this.loader);
    }
}
