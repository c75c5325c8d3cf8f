package unnamed;

import java.util.TreeSet;

/**
 * An XML file reader specifically designed to parse the GAI Fields file
 * and create a set of field data objects.
 */
public final class GaiFieldsXmlReader extends XmlObjectReader
{
    /**
     * The name of this component, used for logging id.
     */
    private static final String COMPONENT_NAME = "gaiFieldsXmlReader";

    /**
     * The set container in which to push all the data found in the field
     * file.
     */
    public final TreeSet<Object> foundObjects;

    /**
     * Constructor of the parser needs very little, just the file in XML format
     * to be parsed and a set in which each field data object will be
     * stored.
     *
     * @param xmlFileName       The name of the XML GAI Fields property file.
     * @param gaiFDSet          The set in which all the GAI field data objects
     *                          parsed from the file are to be stored.
     */
    public GaiFieldsXmlReader(final String xmlFileName,
        final TreeSet<Object> gaiFDSet)
    {
        // Collects every object the parser completes. When the caller supplies a set, results land
        // directly in that set, which is how loadFields receives them.
        super(xmlFileName);

        // If they passed us no set container then we need to allocate one, else
        // save the one we have been given.
        if (gaiFDSet == null)
        {
            // With no set given, results are reachable only through foundObjects.
            foundObjects = new TreeSet<Object>();
        }
        else
        {
            foundObjects = gaiFDSet;
        }
    }


    /**
     * Each object completed by the parser is added to the set of all found
     * field data objects.
     *
     * @param completedObj      The completed object to be processed.
     */
    @Override
    public void onObjectComplete(
        final Object completedObj)
    {
        final String methodName = "foundObject";

        // TreeSet add drops an object that compares equal to one already held, and throws
        // ClassCastException for one that is not Comparable.
        foundObjects.add(completedObj);
    }
}
