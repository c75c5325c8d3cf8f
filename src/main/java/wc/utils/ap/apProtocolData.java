/*
 * Holds one protocol's definition: a name, a section, a filterable flag, and five ordered lists of
 * rules, ports, signatures, signature sequences and programs. Two static factories fill a new
 * instance from delimited text, skipping any field equal to the caller's empty marker. The first
 * reads the semicolon-joined form that the *GuiString methods emit. The second reads a form with
 * separate tcpPorts and udpPorts strings. The lists are rendered three ways: as readable text, as
 * XML set and class elements, and as a length-prefixed byte layout built from each element's own
 * getBytes. The lists only grow through the *Set methods, and callers see them read-only.
 */
package wc.utils.ap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.SignatureSequence;

/**
 * Ordered by name only, so two instances with equal names compare as 0 even though their uid
 * values differ.
 */
public final class apProtocolData implements Comparable 
{
    private static final String CURRENT_CLASS_NAME = apProtocolData.class.getSimpleName();

    /**
     * Shared by all instances and all threads; each constructor call takes the next value, so the
     * first instance created gets uid 1.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    
    /**
     * Per-instance number taken from instanceCounter; compareTo, toXml and getBytes do not use it.
     */
    private int uid;
    
    private String name;
    
    private String section;
    
    private boolean filterable;
    
    /**
     * Each list keeps insertion order and duplicates; the *Set methods append to it and the *Clear
     * methods empty it in place.
     */
    private List<apRuleData> rules = new ArrayList<apRuleData>();
    
    private List<apPortData> ports = new ArrayList<apPortData>();
    
    private List<apSignatureData> signatures = new ArrayList<apSignatureData>();

    private List<SignatureSequence> sequences = new ArrayList<SignatureSequence>();
    
    private List<apProgramData> programs = new ArrayList<apProgramData>();

    /**
     * Builds an instance from five semicolon-separated fields in the format the *GuiString methods
     * produce. A field equal to emptyValue is skipped and its list stays empty. Any other value is
     * split on ';' and each token goes, in order, to that element type's own parser. Every field
     * argument must be non-null, because equals is called on it. Example: rules "OI;R" gives two
     * rules, the first requiring port and signature, the second requiring program.
     */
    public static apProtocolData parseProtocolData(String name, 
                                                   String section, 
                                                   String rules, 
                                                   String ports, 
                                                   String signatures, 
                                                   String sequences, 
                                                   String programs, 
                                                   String emptyValue)
    {
        String CURRENT_METHOD_NAME = "parseProtocolData";
        
        // The constructor's "Miscellaneous" default is replaced here by the given section, even
        // when that value is null.
        apProtocolData protocolData = new apProtocolData(name);     
        protocolData.sectionSet(section);
        
        if (!rules.equals(emptyValue))
        {
            // StringTokenizer drops empty tokens, so "OI;;R" or a trailing ';' still yields just
            // two rules. An empty string that differs from emptyValue yields no rules at all.
            StringTokenizer tokenizer = new StringTokenizer(rules, ";");
            
            while (tokenizer.hasMoreTokens())
            {
                protocolData.ruleSet(apRuleData.parseRuleData(tokenizer.nextToken()));
            }
        }
        
        if (!ports.equals(emptyValue))
        {
            StringTokenizer tokenizer = new StringTokenizer(ports, ";");
            
            while (tokenizer.hasMoreTokens())
            {
                protocolData.portSet(apPortData.parsePortData(tokenizer.nextToken()));
            }
        }
        
        if (!signatures.equals(emptyValue))
        {
            StringTokenizer tokenizer = new StringTokenizer(signatures, ";");
            
            while (tokenizer.hasMoreTokens())
            {
                protocolData.signatureSet(apSignatureData.parseSignatureData(tokenizer.nextToken()));
            }
        }
        
        if (!sequences.equals(emptyValue))
        {
            StringTokenizer tokenizer = new StringTokenizer(sequences, ";");
            
            while (tokenizer.hasMoreTokens())
            {
                protocolData.sequenceSet(SignatureSequence.parseSequenceData(tokenizer.nextToken()));
            }
        }
        
        if (!programs.equals(emptyValue))
        {
            StringTokenizer tokenizer = new StringTokenizer(programs, ";");
            
            while (tokenizer.hasMoreTokens())
            {
                protocolData.programSet(apProgramData.parseProgramData(tokenizer.nextToken()));
            }
        }

        return (protocolData);
    }
    
    /**
     * Alternate builder where ports arrive as two strings and regexes become programs. Rules and
     * sequences are never filled on this path, so toXml and getBytes emit no entries for them.
     * Each non-empty field is split by the element type's own list parser rather than on ';'.
     * Entries from tcpPorts are parsed with true as the first argument and added before those from
     * udpPorts, which are parsed with false.
     */
    public static apProtocolData parse(String name, String section, String tcpPorts, String udpPorts, String signatures, String regexes, String emptyValue)
    {
        String CURRENT_METHOD_NAME = "parse";
        
        apProtocolData protocolData = new apProtocolData(name);     
        protocolData.sectionSet(section);
        
        // Ports;
        
        if (!tcpPorts.equals(emptyValue))
        {
            List<apPortData> ports = apPortData.parse(true, tcpPorts);
            
            for (apPortData portData : ports)
            {
                protocolData.portSet(portData);
            }
        }
        
        if (!udpPorts.equals(emptyValue))
        {
            List<apPortData> ports = apPortData.parse(false, udpPorts);
            
            for (apPortData portData : ports)
            {
                protocolData.portSet(portData);
            }
        }

        if (!signatures.equals(emptyValue))
        {
            List<apSignatureData> signatureDataList = apSignatureData.parse(signatures);
            
            for (apSignatureData signatureData : signatureDataList)
            {
                protocolData.signatureSet(signatureData);
            }
        }
        
        if (!regexes.equals(emptyValue))
        {
            List<apProgramData> programsData = apProgramData.parse(regexes);
            
            for (apProgramData programData : programsData)
            {
                protocolData.programSet(programData);
            }
        }

        return (protocolData);
    }
    
    /**
     * Creates an instance whose name is the empty string; it still consumes a uid.
     */
    public apProtocolData()
    {
        this("");
    }
    
    /**
     * Assigns the next uid and the defaults that both factories start from: section
     * "Miscellaneous" and filterable true, with all lists empty.
     */
    public apProtocolData(String name)
    {
        String CURRENT_METHOD_NAME = "apProtocolData";
        
        uid = instanceCounter.incrementAndGet();
        
        this.name = name;
        this.section = "Miscellaneous";
        this.filterable = true;
    }
    
    /**
     * Multi-line dump: header lines for name, section and flag, then each list's size followed by
     * its elements. Elements are indented by two spaces, except sequences, which are appended as
     * they are. No separator is added between elements, so line breaks come from the elements' own
     * toString (apRuleData's ends with a newline).
     */
    @Override
    public String toString()
    {
        String CURRENT_METHOD_NAME = "toString";
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(name).append(":\n");
        buffer.append(" Section(").append(section).append("):\n");
        buffer.append(" Filterable(").append(filterable).append("):\n");
        
        buffer.append(" Rules(").append(rules.size()).append("):\n");
        
        for (apRuleData rule : rules)
        {
            buffer.append("  ").append(rule.toString());
        }
        
        buffer.append(" Ports(").append(ports.size()).append("):\n");
    
        for (apPortData port : ports)
        {
            buffer.append("  ").append(port.toString());
        }
            
        buffer.append(" Signatures(").append(signatures.size()).append("):\n");
        
        for (apSignatureData signature : signatures)
        {
            buffer.append("  ").append(signature.toString());
        }

        buffer.append(" Sequences(").append(sequences.size()).append("):\n");
        
        for (SignatureSequence sequence : sequences)
        {
            buffer.append(sequence.toString());
        }
        
        buffer.append(" Programs(").append(programs.size()).append("):\n");
        
        for (apProgramData program : programs)
        {
            buffer.append("  ").append(program.toString());
        }

        return (buffer.toString());
    }
    
    /**
     * Joins the rules' GUI strings with ';' and no trailing separator, giving the text
     * parseProtocolData splits back into rules; an empty list gives "". The ports, signatures,
     * sequences and programs variants below follow the same pattern.
     */
    public String rulesGuiString()
    {
        String CURRENT_METHOD_NAME = "rulesGuiString";
        
        StringBuffer buffer = new StringBuffer();
        
        Iterator iterator = rules.iterator();

        while (iterator.hasNext())
        {
            apRuleData rule = (apRuleData)iterator.next();
            buffer.append(rule.toGuiString());
            
            // The separator goes only between elements, because after the last one hasNext is
            // false.
            if (iterator.hasNext())
            {
                buffer.append(";");
            }
        }

        return (buffer.toString());
    }
    
    public String portsGuiString()
    {
        String CURRENT_METHOD_NAME = "portsGuiString";
        
        StringBuffer buffer = new StringBuffer();
        
        Iterator iterator = ports.iterator();

        while (iterator.hasNext())
        {
            apPortData port = (apPortData)iterator.next();
            buffer.append(port.toGuiString());
            
            if (iterator.hasNext())
            {
                buffer.append(";");
            }
        }

        return (buffer.toString());
    }
    
    public String signaturesGuiString()
    {
        String CURRENT_METHOD_NAME = "signaturesGuiString";
        
        StringBuffer buffer = new StringBuffer();
        
        Iterator iterator = signatures.iterator();

        while (iterator.hasNext())
        {
            apSignatureData signature = (apSignatureData)iterator.next();
            buffer.append(signature.toGuiString());
            
            if (iterator.hasNext())
            {
                buffer.append(";");
            }
        }

        return (buffer.toString());
    }
    
    public String sequencesGuiString()
    {
        String CURRENT_METHOD_NAME = "sequencesGuiString";
        
        StringBuffer buffer = new StringBuffer();
        
        Iterator iterator = sequences.iterator();

        while (iterator.hasNext())
        {
            SignatureSequence sequence = (SignatureSequence)iterator.next();
            buffer.append(sequence.toGuiString());
            
            if (iterator.hasNext())
            {
                buffer.append(";");
            }
        }

        return (buffer.toString());
    }
    
    public String programsGuiString()
    {
        String CURRENT_METHOD_NAME = "programsGuiString";
        
        StringBuffer buffer = new StringBuffer();
        
        Iterator iterator = programs.iterator();

        while (iterator.hasNext())
        {
            apProgramData program = (apProgramData)iterator.next();
            buffer.append(program.toGuiString());
            
            if (iterator.hasNext())
            {
                buffer.append(";");
            }
        }

        return (buffer.toString());
    }
    
    /**
     * Writes the protocol as tab-indented XML set and class elements with no enclosing element.
     * Rule blocks are not taken from the rules list. One block is written for each non-empty list
     * among ports, signatures, sequences and programs, and each requires only its own kind.
     * Example: a protocol with ports and programs but no signatures or sequences yields a
     * port-only block, then a program-only block, then the port and program instances.
     */
    public String toXml()
    {
        String CURRENT_METHOD_NAME = "toXml";
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("\t").append("<set name=\"").append(name).append("\"/>").append("\n");
        buffer.append("\t").append("<set section=\"").append(section).append("\"/>").append("\n");
        buffer.append("\t").append("<set filterable=\"").append(filterable).append("\"/>").append("\n");
        
        // Create rules;
        
        if (!ports.isEmpty())
        {
            buffer.append("\t").append("<class rule=\"wc.utils.ap.apRuleData\">").append("\n");
            {
                buffer.append("\t\t").append("<set portRequired=\"true\"/>").append("\n");
                buffer.append("\t\t").append("<set signatureRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set sequenceRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set programRequired=\"false\"/>").append("\n");
            }
            buffer.append("\t").append("</class>").append("\n");
        }

        if (!signatures.isEmpty())
        {
            buffer.append("\t").append("<class rule=\"wc.utils.ap.apRuleData\">").append("\n");
            {
                buffer.append("\t\t").append("<set portRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set signatureRequired=\"true\"/>").append("\n");
                buffer.append("\t\t").append("<set sequenceRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set programRequired=\"false\"/>").append("\n");
            }
            buffer.append("\t").append("</class>").append("\n");
        }

        if (!sequences.isEmpty())
        {
            buffer.append("\t").append("<class rule=\"wc.utils.ap.apRuleData\">").append("\n");
            {
                buffer.append("\t\t").append("<set portRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set signatureRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set sequenceRequired=\"true\"/>").append("\n");
                buffer.append("\t\t").append("<set programRequired=\"false\"/>").append("\n");
            }
            buffer.append("\t").append("</class>").append("\n");
        }

        if (!programs.isEmpty())
        {
            buffer.append("\t").append("<class rule=\"wc.utils.ap.apRuleData\">").append("\n");
            {
                buffer.append("\t\t").append("<set portRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set signatureRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set sequenceRequired=\"false\"/>").append("\n");
                buffer.append("\t\t").append("<set programRequired=\"true\"/>").append("\n");
            }
            buffer.append("\t").append("</class>").append("\n");
        }

        // Instantiate ports;
        
        for (apPortData port : ports)
        {
            buffer.append("\t").append("<class port=\"wc.utils.ap.apPortData\">").append("\n");
            {
                buffer.append(port.toXml());
            }
            buffer.append("\t").append("</class>").append("\n");
        }
        
        // Instantiate signatures;

        for (apSignatureData signature : signatures)
        {
            buffer.append("\t").append("<class signature=\"wc.utils.ap.apSignatureData\">").append("\n");
            {
                buffer.append(signature.toXml());
            }
            buffer.append("\t").append("</class>").append("\n");
        }

        // Instantiate sequences;

        for (SignatureSequence sequence : sequences)
        {
            buffer.append("\t").append("<class sequence=\"wc.utils.ap.apSequenceData\">").append("\n");
            {
                buffer.append(sequence.toXml());
            }
            buffer.append("\t").append("</class>").append("\n");
        }

        // Instantiate programs;

        for (apProgramData program : programs)
        {
            buffer.append("\t").append("<class program=\"wc.utils.ap.apProgramData\">").append("\n");
            {
                buffer.append(program.toXml());
            }
            buffer.append("\t").append("</class>").append("\n");
        }

        return (buffer.toString());
    }
    
    /**
     * Serialises into one array: a name length byte, the name's bytes, and four zero bytes. Then
     * come rules, ports, signatures, sequences and programs in that order, each as a one-byte
     * count followed by each element's getBytes output. Segments are collected first so the total
     * size is known before the array is allocated. Example: name "ab" with every list empty gives
     * 12 bytes: 02, the two name bytes, four zeros, then five zero counts.
     */
    public byte[] getBytes()
    {
        String CURRENT_METHOD_NAME = "getBytes";
        
        ArrayList<byte[]> segments = new ArrayList<byte[]>();
        int segmentLength = 0;
        
        // Covers the name length byte, the four zero bytes written after the name, and
        // name.length() bytes for the name itself.
        segmentLength += name.length() + 5;
        
        segmentLength += 1;
        // Each count is stored in one byte, so only its low 8 bits survive: 300 entries are
        // recorded as 44, while all 300 elements are still written after it.
        segments.add(new byte[]{(byte)(rules.size() & 0xFF)});
        
        for (apRuleData rule : rules)
        {
            byte bytes[] = rule.getBytes();
            segmentLength += bytes.length;
            segments.add(bytes);
        }
        
        segmentLength += 1;
        segments.add(new byte[]{(byte)(ports.size() & 0xFF)});
        
        for (apPortData port : ports)
        {
            byte bytes[] = port.getBytes();
            segmentLength += bytes.length;
            segments.add(bytes);
        }
        
        segmentLength += 1;
        segments.add(new byte[]{(byte)(signatures.size() & 0xFF)});
        
        for (apSignatureData signature : signatures)
        {
            byte bytes[] = signature.getBytes();
            segmentLength += bytes.length;
            segments.add(bytes);
        }
        
        segmentLength += 1;
        segments.add(new byte[]{(byte)(sequences.size() & 0xFF)});

        for (SignatureSequence sequence : sequences)
        {
            byte bytes[] = sequence.getBytes();
            segmentLength += bytes.length;
            segments.add(bytes);
        }
        
        segmentLength += 1;
        segments.add(new byte[]{(byte)(programs.size() & 0xFF)});

        for (apProgramData program : programs)
        {
            byte bytes[] = program.getBytes();
            segmentLength += bytes.length;
            segments.add(bytes);
        }

        byte bytes[] = new byte[segmentLength];
        
        // The name length is masked to one byte in the same way, while the copy below still writes
        // name.length() bytes.
        bytes[0] = (byte)(name.length() & 0xFF);
        System.arraycopy(name.getBytes(), 0, bytes, 1, name.length());
        
        int ofs = name.length() + 1;
        
        // Four zero bytes sit between the name and the first count; this class writes no other
        // value there.
        bytes[ofs++] = 0;
        bytes[ofs++] = 0;
        bytes[ofs++] = 0;
        bytes[ofs++] = 0;
        
        // Segments were queued in write order, so copying them back to back reproduces the
        // count-then-elements sequence for each list.
        Iterator<byte[]> segmentIterator = segments.iterator();
        
        while (segmentIterator.hasNext())
        {
            byte[] currentSegment = segmentIterator.next();
            
            System.arraycopy(currentSegment, 0, bytes, ofs, currentSegment.length);
            
            ofs += currentSegment.length;
        }

        return (bytes);
    }

    // Implement Comparable;

    @Override
    public int compareTo(Object object)
    {
        String CURRENT_METHOD_NAME = "compareTo";
        
        // Starts at -1, so any argument that is not an apProtocolData, null included, makes this
        // instance sort first. Otherwise the result is a case-sensitive String.compareTo of the
        // two names.
        int compareResult = -1;
        
        if (object instanceof apProtocolData)
        {
            apProtocolData otherProtocolData = (apProtocolData)object;
            compareResult = name.compareTo(otherProtocolData.nameGet());
        }
        
        return (compareResult);
    }
    
    // Setters and getters;
    
    public String nameGet()                         { return (name); }
    public String sectionGet()                      { return (section); }
    public boolean filterableGet()                  { return (filterable); }
    /**
     * Read-only views over the live lists. Callers see later additions but get
     * UnsupportedOperationException if they try to modify them, so changes go through the *Set and
     * *Clear methods.
     */
    public List<apRuleData> rulesGet()              { return (Collections.unmodifiableList(rules)); }
    public List<apPortData> portsGet()              { return (Collections.unmodifiableList(ports)); }
    public List<apSignatureData> signaturesGet()    { return (Collections.unmodifiableList(signatures)); }
    public List<SignatureSequence> sequencesGet()      { return (Collections.unmodifiableList(sequences)); }
    public List<apProgramData> programsGet()        { return (Collections.unmodifiableList(programs)); }
    /**
     * uid is fixed at construction and has no setter.
     */
    public int uidGet()                             { return (uid); }
    
    
    public void nameSet(String name)                { this.name = name; }
    public void sectionSet(String section)          { this.section = section; }
    /**
     * Boolean.valueOf accepts "true" in any letter case; every other string, and null, gives
     * false.
     */
    public void filterableSet(String filterable)    { this.filterable = Boolean.valueOf(filterable).booleanValue(); }
    /**
     * Appends without checking for null or duplicates, so an element added twice is written twice
     * by every renderer.
     */
    public void ruleSet(apRuleData rule)            { rules.add(rule); }
    public void portSet(apPortData port)            { ports.add(port); }
    public void signatureSet(apSignatureData signature) { signatures.add(signature); }
    public void sequenceSet(SignatureSequence sequence) { sequences.add(sequence); }
    public void programSet(apProgramData program)   { programs.add(program); }
    
    /**
     * Empties one list in place; views returned earlier by the getters then show it empty as well.
     */
    public void rulesClear()        { rules.clear(); }
    public void portsClear()        { ports.clear(); }
    public void signautresClear()   { signatures.clear(); }
    public void sequencesClear()    { sequences.clear(); }
    public void programsClear()     { programs.clear(); }
}
