/*
 * Collects extensionData objects passed to onObjectComplete into a map keyed by the value of
 * extensionGet, ignoring objects of other types. A later object with the same key replaces the
 * earlier one, and getExtensions returns the live map.
 */
package unnamed;

import java.io.InputStream;
import java.util.HashMap;

import wc.utils.list.extensionData;

/**
 * Collects the extension data read, by extension.
 */
public final class ExtensionDataReader extends XmlObjectReader
{
    private static final String readerName = "extensionDataReader";

    private final HashMap<String, extensionData> extensionsByName = new HashMap<String, extensionData>();

    public ExtensionDataReader(InputStream in)
    {
        super(in);
    }

    public ExtensionDataReader(String file)
    {
      super(file);
    }

    @Override
    public void onObjectComplete(Object child)
    {
        final String methodName = "foundObject";

        if (child instanceof extensionData)
        {
            extensionData extension = (extensionData) child;
            extensionsByName.put(extension.extensionGet(), extension);
        }
    }

    public HashMap<String, extensionData> getExtensions()
    {
        return extensionsByName;
    }
}
