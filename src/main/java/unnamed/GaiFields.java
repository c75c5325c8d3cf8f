package unnamed;

import java.util.Iterator;
import java.util.TreeSet;

import wc.utils.gai.gaiFieldData;
import wc.utils.logging.logging;

/**
 * The collection of GAI field data, looked up by field name.
 */
public final class GaiFields
{
    /**
     * The name of this component, used for logging id.
     */
    private static final String COMPONENT_NAME = "gaiFields";

    /**
     * The single instance.
     */
    private static GaiFields instance = null;

    /**
     * The collection of field data to describe each field.
     */
    private TreeSet<Object> fieldData;


    /**
     * The only time we need to instantiate the gaiFields object is the first
     * time they want it.
     *
     * @return The single instance.
     */
    public static GaiFields getInstance()
    {
        // Created on the first call. Every later call returns the same object.
        final String methodName = "getInstance";

        if (instance == null)
        {
            instance = new GaiFields();
        }

        return(instance);
    }


    /**
     * Create an empty collection of field data.
     */
    private GaiFields()
    {
        final String methodName = "gaiFields";

        // A TreeSet with natural ordering, so every stored element must be Comparable with the
        // others. Otherwise adding it throws ClassCastException.
        this.fieldData = new TreeSet<Object>();
    }


    /**
     * If successful this method should replace all current field data with the
     * new data found in the given file.  If no data is found then the current
     * data is kept.
     *
     * @param gaiFieldsFileName The name of the XML GAI Fields file.
     */
    public void loadFields(final String gaiFieldsFileName)
    {
        final String methodName = "loadFields";

        if (logging.getInstance().pminReady()) logging.getInstance().pmin(COMPONENT_NAME, methodName,
            "BEGIN...");

        // Retain the current values unless we can find a replacement set.
        TreeSet<Object> defaultFieldData = this.fieldData;

        // Load a new set of field values.
        this.fieldData = new TreeSet<Object>();
        // The new set is already installed while the parse runs, so getFieldData called meanwhile
        // sees only what has been parsed so far.
        new GaiFieldsXmlReader(gaiFieldsFileName, this.fieldData).parse();
        // An empty result counts as failure, and the previous set is put back.
        if (this.fieldData.size() == 0) {
            this.fieldData = defaultFieldData;
        }

        if (logging.getInstance().pminReady()) logging.getInstance().pmin(COMPONENT_NAME, methodName,
            "END.");
    }


    /**
     * @return An iterator to move through the list of fields.
     */
    public Iterator iterator()
    {
        String          methodName  = "iteratator";

        return(this.fieldData.iterator());
    }


    /**
     * Get the field data for the field with the specified name.
     *
     * @param gaiFieldName The name of the field.
     * @return The found field, or null if no field was found.
     */
    public gaiFieldData getFieldData(final String gaiFieldName)
    {
        final String          methodName  = "getFieldData";
        gaiFieldData            gaiFD       = null;

        if (gaiFieldName != null)
        {
            // Linear scan ignoring case. The first match in TreeSet order wins, and an element
            // that is not gaiFieldData throws ClassCastException.
            for (Iterator i = this.iterator(); i.hasNext(); )
            {
                gaiFD = (gaiFieldData) i.next();

                if (gaiFD.fieldNameGet().equalsIgnoreCase(gaiFieldName))
                {
                    break;
                }

                // Reset so that running off the end of the loop returns null rather than the last
                // element examined.
                gaiFD   = null;
            }
        }

        return(gaiFD);
    }
}
