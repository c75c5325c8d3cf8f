package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the template
 */
public class EmailTemplateHandler extends DefaultHandler {

    /**
     * The main section key is this prefix plus the template name, so each template in a chain
     * keeps a separate main section.
     */
    private static final String MAIN_SECTION_PREFIX = "__MAIN";
    private static final String SECTION_TAG_PREFIX = "@sec";

    private String nextTemplate;
    private String templateName;

    static class TemplateVariable {
        /**
         * The string value of the variable
         */
        public String value;

        /**
         * Are we allowed to override the value of the variable in
         * an includes files.  This is useful to define global values
         * that cannot be changed.
         */
        public boolean overridable = true;

        public TemplateVariable() {
        }
    }

    static class TemplateSection {
        public String name;
        public String content;
        public boolean trim = true;
        public TemplateSection(String name, String content, boolean trim) {
            this.name = name;
            this.content = content;
            this.trim = trim;
        }
        /**
         * A null or empty trim attribute means trim. Otherwise only "true", in any case, keeps
         * trimming; for example, "yes" turns it off.
         */
        public TemplateSection(String name, String content, String trim) {
            this.name = name;
            this.content = content;
            this.trim =  StringUtils.isEmpty( trim ) || Boolean.valueOf( trim );
        }

        @Override
        public String toString() {
            return name + ": " + content;
        }
    }
    /**
     * This contains the model built by the template parser: the includes (sections)
     * and the variables necessary to create the final email representation.
     */
    static class TemplateModel {

        /**
         * Track the sections available in the template.  These can be replaced
         * anywhere in the parsed text.  The main body of the email uses a special
         * name.
         */
        public Map<String,TemplateSection> sections = new HashMap<>();

        /**
         * The variables that provide substitutions in the email body.
         */
        public Map<String,TemplateVariable> variables = new HashMap<>();

        public TemplateModel() {
        }

        /**
         * Add a variable to the model unless an existing one cannot be overridden
         */
        public void setVariable(String name, String value, String overridable) {
            TemplateVariable tv = variables.get( name );
            if(null != tv && !tv.overridable) {
                /*
                    Cannot replace the variable
                 */
                return;
            }
            tv = new TemplateVariable();
            tv.value = value;
            if(!StringUtils.isEmpty( overridable )) {
                tv.overridable = Boolean.valueOf( overridable );
            }
            variables.put(name, tv);
        }

        /**
         * Add a section to the template if it does not exist, otherwise append it
         */
        public void addSection(TemplateSection copy) {
            // A repeated name appends its content to the first section. The first section's trim
            // flag is kept and the later one is discarded.
            TemplateSection prev = sections.get( copy.name );
            if(null != prev) {
                prev.content += copy.content;
            } else {
                sections.put( copy.name, copy );
            }
        }

        /**
         * Unlike addSection, this replaces any existing section of the same name.
         */
        public void defineSection(String name, String content, String trim) {
            sections.put(name, new TemplateSection( name, content, trim ));
        }


    }

    /**
     * Used to track the characters from the XML document.
     */
    private StringBuilder text = new StringBuilder(256);

    /**
     * Track the current section (either started by the top level <email> tag or
     * by a <define> tag, both of which act as sections).
     */
    private TemplateSection currentSection;

    private TemplateModel model;

    /**
     * Constructor storing the name of the template handled
     */
    public EmailTemplateHandler(String resource) {
        this.templateName = resource;
    }


    /**
     * Set the underlying model used to track the variables and section.
     */
    public void setModel(TemplateModel model) {
        this.model = model;
    }

    /**
     * Get the email subject.
     */
    public String getSubject() {
        // Precondition: a subject variable must exist in the model, otherwise this throws.
        return model.variables.get( "subject" ).value;
    }

    /**
     * Get the main section of the current template.
     */
    public TemplateSection getMainSection() {
        return model.sections.get( mainSectionKey() );
    }

    /**
     * Return the next template name if there is one.
     */
    public String getNextTemplate() {
        return nextTemplate;
    }

    /**
     * Generate a key used to uniquely identify the main section for the current template
     */
    private String mainSectionKey() {
        return MAIN_SECTION_PREFIX + templateName;
    }

    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes atts) {
        // Other elements are ignored, but their text is still collected while inside a section.
        switch(localName) {
            case "email":
                startEmail(namespaceURI, localName, qName, atts);
                break;
            case "define":
                startSection(namespaceURI, localName, qName, atts);
                break;
            case "var":
                defineVariable(namespaceURI, localName, qName, atts);
                break;
            case "insert":
                appendInsert(namespaceURI, localName, qName, atts);
                break;
        }
    }

    private void appendInsert(String namespaceURI, String localName, String qName, Attributes atts) {
        String secName = atts.getValue("name");
        // Writes a placeholder that the loader later replaces with the named section's content.
        text.append("@sec").append("{").append(secName).append("}");
    }

    private void startSection(String namespaceURI, String localName, String qName, Attributes atts) {
        String name = atts.getValue("name");
        String trim = atts.getValue("trim");
        currentSection = new TemplateSection(name, "", trim);
    }

    private void startEmail(String namespaceURI, String localName, String qName, Attributes atts) {
        // Subjects are stored as non-overridable, so the first subject in the chain, or one
        // supplied by the caller, wins.
        nextTemplate = atts.getValue("template");
        String subject = atts.getValue("subject");
        if(!StringUtils.isEmpty( subject )) {
            model.setVariable("subject", subject, Boolean.FALSE.toString());
        }
        // The main section is always trimmed.
        currentSection = new TemplateSection( mainSectionKey(), "", true );
    }

    private void defineVariable(String namespaceURI, String localName, String qName, Attributes atts) {

        String name = atts.getValue("name");
        String value = atts.getValue("value");
        String overridable = atts.getValue( "override" );

        model.setVariable( name, value, overridable );

    }

    /**
     * The characters are accumulated (if they are in a section), adds to text buffer
     */
    @Override
    public void characters(char ch[], int start, int length) {
        // Text outside a <define> or <email> element is dropped.
        if(null != currentSection) {
            text.append(ch, start, length);
        }
    }

    /**
     * Finishes the current section at the end of a <define> or <email> tag
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if("define".equals(localName) || "email".equals(localName)) {
            finishSection(namespaceURI, localName, qName);
        }
    }

    /**
     * Finish the section by recording the characters, then adding the section to the model.
     */
    public void finishSection(String namespaceURI, String localName, String qName) {
        if(null != currentSection) {
            currentSection.content = text.toString();
            model.addSection(currentSection);
        }

        // Clears the buffer and the current section so the next section starts empty.
        text.setLength(0);
        currentSection = null;
    }
}
