/*
 * Reads an XML configuration from a file or an input stream with SAX and copies each param
 * element's keyword and value attributes into a map the caller supplies. Either constructor only
 * stores its inputs, and nothing is read until load() is called. load() checks the inputs, opens
 * the file if there is one, and then parses with this object as the handler, so startElement fills
 * the map during the parse. If a parse fails, saveOriginal copies a file-based configuration to a
 * ".save" file beside it.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wc.utils.logging.logging;

/****
* Reads a xml config file.  No namespaces support.
*
*/
public class ConfigReader extends DefaultHandler {
    private static final String LOG_NAME       = "utilConfigReader";
    private static final String ELEMENT_PARAM  = "param";
    private static final String ATTR_KEYWORD   = "keyword";
    private static final String ATTR_VALUE     = "value";

    /**
     * The stream constructor sets this, or load() sets it after opening the file; when it is null,
     * load() skips parsing and returns false.
     */
    private InputSource source;
    private File file;
    private Map<String,String> params;
    
    /**
     * Constructor for a file.
     * @param       filename File name to parse
     * @param       pparams Place to stick extracted keyword/values.
     */
    public ConfigReader(final String filename, final Map<String,String> pparams) {
        final String funcName = "constructor";
        params = pparams;
        file = new File(filename);
    }
    /**
     * Constructor for a stream.
     * @param       sm Contents to parse
     * @param       pparams Place to stick extracted keyword/values.
     */
    public ConfigReader(final InputStream sm, final Map<String,String> pparams) {
        final String funcName = "constructor";
        // A null stream leaves source null, so a later load() reports failure without parsing
        // anything.
        if(sm != null) {
            source = new InputSource(sm);
        } else {
            source = null;
        }
        file = null;
        params = pparams;
    }
    
    @Override
    public void startElement(final String namespaceUri, final String localName, 
                             final String qualifiedName, final Attributes attributes)
    {
        final String funcName = "startElement";
        // Names are compared exactly, with no namespace handling. For example, <param
        // keyword="port" value="80"/> stores "port" mapped to "80". A later param with the same
        // keyword replaces the earlier value, and any attribute that is absent is passed to put as
        // null.
        if (qualifiedName.equals(ELEMENT_PARAM)) {
            params.put(attributes.getValue(ATTR_KEYWORD),
                      attributes.getValue(ATTR_VALUE));
        }
    }
    
    /**
     * Returns true only when the parser ran to the end without throwing; a missing file, null
     * storage, a failed open, or a parse error all give false.
     */
    public boolean load() {
        final String funcName = "load";
        boolean isgood = false;
        
        if (file != null) {
            if(file.exists() != true) {
                if(logging.getInstance().perrReady())logging.getInstance().perr(LOG_NAME, funcName, "ERROR: Configuration file ("+file+") does not exist.");
                source = null;
                // The map is dropped here, so a later call to load() on this object takes the
                // null-storage branch.
                params = null;
                
            } else if (params == null) {
                if(logging.getInstance().perrReady())logging.getInstance().perr(LOG_NAME, funcName, "ERROR: Did not pass in proper storage for the configuration file ("+file+").");
                source = null;
                
            } else {
                try {
                    FileInputStream sm = new FileInputStream(file);
                    source = new InputSource(sm);
                } catch (Exception e) {
                    if(logging.getInstance().perrReady())logging.getInstance().perr(LOG_NAME, funcName, "ERROR: Opening configuration file ("+file+").");
                    source = null;
                }
            }
        } else {
            // For stream input, null storage also clears source, so nothing is parsed.
            if (params == null) {
                if(logging.getInstance().perrReady())logging.getInstance().perr(LOG_NAME, funcName, "ERROR: Did not pass in proper storage for the stream configuration file.");
                source = null;
            }
        }
        
        if (source!=null) {
            if(logging.getInstance().pminReady())logging.getInstance().pmin(LOG_NAME, funcName, "Parsing XML File: "+((file!=null)?""+file:"<stream>"));
            
            SAXParserFactory sax = SAXParserFactory.newInstance();
            // Some parser implementations do not recognise these features; the failure is ignored
            // and parsing goes ahead with the parser's defaults.
            try {
                // keep external entities out of the parsed configuration
                sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not know these features; parse as before
            }
            SAXParser sp = null;
            try {
                sp = sax.newSAXParser();
                sp.parse(source, this);
                isgood = true;
                
            } catch (SAXException e) {
                
                if(logging.getInstance().perrReady())logging.getInstance().perr(LOG_NAME, funcName, "Parser Error -> "+e);
                // Keeps a copy of the file that failed to parse; for stream input this does
                // nothing.
                saveOriginal();

            } catch (Throwable e) {
                if(logging.getInstance().perrReady())logging.getInstance().perr(LOG_NAME, funcName, "A Parse Error Occured");
                if(logging.getInstance().perrReady())logging.getInstance().perrStackTrace(LOG_NAME, funcName, e);
                saveOriginal();
                
            }
            if(logging.getInstance().pminReady())logging.getInstance().pmin(LOG_NAME, funcName, (isgood?"DONE":"ERROR")+" Parsing XML File: "+((file!=null)?""+file:"<stream>"));
        }
        
        return(isgood);
    }
    /**
     * For file based.  Tries to save any configuration file that fails.
     * Makes a simple reference to it as .save to copy it off...
     */
    public void saveOriginal() {
        final String funcName = "saveOriginal";
        // Only file-based readers have something to copy; the copy goes to the canonical path plus
        // ".save", so /etc/app.xml becomes /etc/app.xml.save.
        if (file != null) {
            try {
                (new FileHelper()).copyFile(file.getCanonicalPath(), file.getCanonicalPath()+".save");
            } catch (IOException e) {
                if(logging.getInstance().perrReady())logging.getInstance().perr(LOG_NAME, funcName, "ERROR: Cannot copy file ("+file.getName()+") to .save");
            }
        }
    }
}
