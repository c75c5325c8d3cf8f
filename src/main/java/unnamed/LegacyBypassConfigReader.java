/*
 * Reads bypass configurations from a legacy XML document on the given input stream and turns each
 * entry element into a BypassConfig. Each set element inside an entry supplies one setting through
 * its first attribute: url, useragent, disable or reason. The store is read-only, and writing
 * throws UnsupportedOperationException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wc.utils.logging.loggingEvent;

public class LegacyBypassConfigReader implements BypassConfigStore {

    private static final String LOG_TAG = "BypassLegacyConfigFileReader";
    private final InputStream input;

    /**
     * Constructs a new configuration file reader.
     *
     * @param inputStream the configuration file input stream.
     */
    public LegacyBypassConfigReader(InputStream inputStream) {
        input = inputStream;
    }


    @Override
    public void writeConfigs(Collection<BypassConfig> bypassConfigs) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Reads bypass configs from a legacy XML configuration file.
     *
     * @return the collection of bypass configurations.
     * @throws java.io.IOException if an I/O error occurs.
     */
    @Override
    public Collection<BypassConfig> readConfigs() throws IOException {
        // A HashSet, so entries that are equal under BypassConfig.equals are kept only once.
        Collection<BypassConfig> configs = new HashSet<>();

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            javax.xml.parsers.DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document bypassDoc = documentBuilder.parse(input);

            // getElementsByTagName searches the whole document in document order, so entry
            // elements at any depth are read.
            NodeList entryNodes = bypassDoc.getElementsByTagName("entry");
            for (int i = 0; i < entryNodes.getLength(); ++i) {
                Element entryElement = (Element) entryNodes.item(i);

                NodeList settingNodes = entryElement.getElementsByTagName("set");
                // Defaults used when a setting is missing: no URL or user agent (null), not
                // blocked, and reason index 0.
                String bypassUrl = null;
                String userAgent = null;
                boolean blocked = false;
                int bypassReason = 0;
                for (int j = 0; j < settingNodes.getLength(); ++j) {
                    Element settingElement = (Element) settingNodes.item(j);
                    // Only the first attribute of each set element is examined. Its name, compared
                    // case-insensitively, selects the setting and its value supplies the data; for
                    // example, set url="x" sets the URL to x.
                    Node settingNode = settingElement.getAttributes().item(0);

                    // skip if NULL.
                    if (settingNode == null) {
                        continue;
                    }

                    if (settingNode.getNodeName().equalsIgnoreCase("url")) {
                        bypassUrl = settingNode.getNodeValue();
                    } else if (settingNode.getNodeName().equalsIgnoreCase("useragent")) {
                        userAgent = settingNode.getNodeValue();
                    } else if (settingNode.getNodeName().equalsIgnoreCase("disable")) {
                        // Blocked only when the value is "true" in any letter case; any other text
                        // leaves it false.
                        blocked = settingNode.getNodeValue().equalsIgnoreCase(
                            Boolean.valueOf(true).toString());
                    } else if (settingNode.getNodeName().equalsIgnoreCase("reason")) {
                        bypassReason = IntParser.parse(0, settingNode.getNodeValue());
                    }
                }

                // The reason number is used as an index into BypassReason.values(); for example, 1
                // selects the second declared constant.
                BypassConfig bypassEntry = new BypassConfig(bypassUrl, userAgent,
                    BypassConfig.BypassReason.values()[bypassReason]);
                bypassEntry.setBlocked(blocked);
                configs.add(bypassEntry);
            }
        } catch (ParserConfigurationException | SAXException | IOException | DOMException ex) {
            // A parse or DOM error stops the loop, and the entries collected before it are still
            // returned instead of an exception being thrown.
            loggingEvent.system("ERROR: Invalid bypass authentication xml file. " + ex);
        }

        return configs;
    }
}
