package unnamed;

import com.google.common.io.Resources;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class is responsible for discovering and loading email templates, the main method is
 * render() which takes the template name and map of string based variables. All of the includes
 * and variables are expanded into a RenderedEmail which contains the subject and body of the
 * template processed.
 */
public class EmailTemplateLoader {

    /**
     * Templates are classpath resources. Each template name is appended directly to this prefix.
     */
    private static final String TEMPLATE_PATH = "wc/config/adapter/cloud/queries/customer/email/";

    public static class RenderedEmail {

        /**
         * The subject line of the email
         */
        public String subject;

        /**
         * The body of the email
         */
        public String body;
    }

    /**
     * Render the email template as a RenderedEmail structure with the subject
     * and formatted body
     *
     * @throws IOException if a template cannot be read or parsed
     */
    public static RenderedEmail render( String templateName, Map<String,String> variables ) throws IOException {

        /*
            Set up the SAX parser
         */
        XMLReader reader = createXmlReader();


        /*
            Create a model that graphs the variables and sections that will be used
         */
        EmailTemplateHandler.TemplateModel model = new EmailTemplateHandler.TemplateModel();

        /*
            Seed the model with the nominal variables, this is always there.
         */
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            // Caller variables are marked non-overridable, so a template <var> of the same name
            // cannot replace them.
            model.setVariable( entry.getKey(), entry.getValue(), Boolean.FALSE.toString() );
        }

        /*
            We call the SAX parser in a loop to allow a template to reference other templates
            in a chain.  In order to prevent endless cycles we track the visited template
            names and stop if one repeats.
         */
        String resource = templateName;
        Object errorStr = null;
        EmailTemplateHandler handler = null;
        Set<String> templatesVisited = new HashSet<>();
        // Every template in the chain shares one model, so variables and sections accumulate
        // across it. A chain a -> b -> a parses a, then b, then stops.
        do {
            /*
                Create the event handler for SAX and attach it to the model
             */
            handler = new EmailTemplateHandler( resource );
            handler.setModel( model );
            reader.setContentHandler( handler );
            templatesVisited.add( resource );

            /*
                Read and process the template
             */
            try {
                // A missing resource surfaces as IllegalArgumentException from Guava, and is
                // reported below as an IOException.
                reader.parse( new InputSource(Resources.getResource( TEMPLATE_PATH + resource ).openStream()));
            } catch(IOException ioe) {
                throw ioe;
            } catch (IllegalArgumentException | SAXException e) {
                throw new IOException( "Unable to parse file: " + resource, e );
            }

            /*
                Determine if this template has a continuation and if it has been visited.  If so then we
                stop processing
             */
            resource = handler.getNextTemplate();
        }
        while( resource != null && ! templatesVisited.contains( resource ));

        /*
            Once the model is populated, we replace all of the section references (includes) in the
            main body of the last template.
         */
        String body = handler.getMainSection().content;
        if(handler.getMainSection().trim) {
            body = body.trim();
        }
        for (String secName : model.sections.keySet()) {
            EmailTemplateHandler.TemplateSection sec = model.sections.get( secName );
            if( sec == null ) {
                body = body.replace( "@sec{" + secName + "}", "" );
                continue;
            }
            String content = sec.content;
            if(sec.trim) {
                content = content.trim();
            }
            body = body.replace( "@sec{" + secName + "}", content );
        }

        /*
            Next, we expand self-references and nested variables (that can occur inside the sections themselves).  This
            is danger as someone can create a cycle that induce an infinite loop, we track each variable and stop parsing
            in the event of a cycle.
         */
        // Expands {name} references inside variable values. An unknown name or a null value
        // becomes empty. For example, a="{b}" with b="x" yields a="x".
        for (Map.Entry<String, EmailTemplateHandler.TemplateVariable> varEntry : model.variables.entrySet()) {
            String varValue = varEntry.getValue().value;
            if(null == varValue) {
                continue;
            }
            Set<String> visitedVariables = new HashSet<>();
            boolean changed = false;
            // Rescans until a scan finds no reference (changed stays true) or meets a name already
            // expanded in this variable's value.
            while( !changed ) {
                Pattern pattern = Pattern.compile( "[{]([^}]+)[}]" );
                Matcher matcher = pattern.matcher( varValue );
                changed = true;
                while( matcher.find()) {
                    changed = false;
                    String varName = matcher.group( 1 );
                    EmailTemplateHandler.TemplateVariable templateVariable = model.variables.get( varName );
                    String newStr = templateVariable == null ? "" : templateVariable.value;
                    if(templateVariable != null && newStr == null) {
                        newStr = "";
                    }
                    varValue = varValue.replace("{" + varName + "}", newStr);

                    if(visitedVariables.contains( varName )) {
                        changed = true;
                        break;
                    } else {
                        visitedVariables.add( varName );
                    }
                }
            }
            varEntry.getValue().value = varValue;
        }

        /*
            Now, replace all of the variables with their final, expanded value, these will be the latest
            values, and so the leaf values when all section references and internal variable references
            have been replaced.
         */
        for (Map.Entry<String, EmailTemplateHandler.TemplateVariable> varEntry : model.variables.entrySet()) {
            // Variables with a null value are skipped, so their {name} placeholders stay in the
            // body as written.
            if(null == varEntry.getValue().value) {
                continue;
            }
            body = body.replace( "{" + varEntry.getKey() + "}", varEntry.getValue().value );
        }

        RenderedEmail results = new RenderedEmail();
        results.subject = handler.getSubject();
        results.body = body;
        return results;
    }

    /**
     * Create the SAX XMLReader used by this loader
     */
    private static XMLReader createXmlReader() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill in localName, which the handler's element
        // switch relies on.
        factory.setNamespaceAware(true);
        XMLReader xmlReader;
        try {
            /*
                Do not resolve external entities or DTDs
             */
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            xmlReader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new RuntimeException( "Unable to initiate SAX parser: " + e.getMessage() );
        }
        return xmlReader;
    }
}
