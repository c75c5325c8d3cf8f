/*
 * Four independent flags named portRequired, signatureRequired, sequenceRequired and
 * programRequired. They are read from a letter code and written back as letters, as readable text,
 * as XML set lines or as a single bit byte.
 */
package wc.utils.ap;

public final class apRuleData 
{
    private static final String CURRENT_CLASS_NAME = apRuleData.class.getSimpleName();
    
    private boolean portRequired;

    private boolean signatureRequired;
    
    private boolean sequenceRequired;
    
    private boolean programRequired;

    /**
     * Lower-cases the input and sets each flag when its letter occurs anywhere in it: o for port,
     * i for signature, e for sequence, r for program. Order and other characters are ignored, so
     * "RO" equals "OR". A word such as "port" sets both port (o) and program (r), and a string
     * with none of these letters clears all four flags.
     */
    public static apRuleData parseRuleData(String ruleString)
    {
        String CURRENT_METHOD_NAME = "parseRuleData";
        
        boolean portRequired = (ruleString.toLowerCase().indexOf("o") > -1);
        boolean signatureRequired = (ruleString.toLowerCase().indexOf("i") > -1);
        boolean sequenceRequired = (ruleString.toLowerCase().indexOf("e") > -1);
        boolean programRequired = (ruleString.toLowerCase().indexOf("r") > -1);
        
        return (new apRuleData(portRequired, signatureRequired, sequenceRequired, programRequired));
    }
    
    public apRuleData()
    {
        this(false, false, false, false);
    }

    public apRuleData(boolean portRequired, boolean signatureRequired, boolean sequenceRequired, boolean programRequired)
    {
        String CURRENT_METHOD_NAME = "apRuleData";
        
        this.portRequired = portRequired;
        this.signatureRequired = signatureRequired;
        this.sequenceRequired = sequenceRequired;
        this.programRequired = programRequired;
    }
    
    @Override
    public String toString()
    {
        String CURRENT_METHOD_NAME = "toString";
        
        StringBuffer buffer = new StringBuffer();
        
        if (portRequired == true)
        {
            buffer.append("(PORT)");
        }
        
        if (signatureRequired == true)
        {
            buffer.append("(SIGNATURE)");
        }
        
        if (sequenceRequired == true)
        {
            buffer.append("(SEQUENCE)");
        }
        
        if (programRequired == true)
        {
            buffer.append("(PROGRAM)");
        }
        
        buffer.append("\n");
        
        return (buffer.toString());
    }
    
    /**
     * Writes the letters in the fixed order O, I, E, R, which parseRuleData reads back
     * case-insensitively. With all flags false it returns "", and since StringTokenizer drops
     * empty tokens, such a rule is not recreated when the joined rules string is parsed again.
     */
    public String toGuiString()
    {
        String CURRENT_METHOD_NAME = "toGuiString";
        
        StringBuffer buffer = new StringBuffer();
        
        if (portRequired == true)
        {
            buffer.append("O");
        }
        
        if (signatureRequired == true)
        {
            buffer.append("I");
        }
        
        if (sequenceRequired == true)
        {
            buffer.append("E");
        }
        
        if (programRequired == true)
        {
            buffer.append("R");
        }
        
        return (buffer.toString());
    }
    
    /**
     * Writes set lines only for flags that are true, so all-false flags give an empty string.
     * apProtocolData.toXml writes its own rule blocks and does not call this.
     */
    public String toXml()
    {
        String CURRENT_METHOD_NAME = "toXml";
        
        StringBuffer buffer = new StringBuffer();
        
        if (portRequired == true)
        {
            buffer.append("\t\t").append("<set portRequired=\"").append(portRequired).append("\"/>").append("\n");
        }
        
        if (signatureRequired == true)
        {
            buffer.append("\t\t").append("<set signatureRequired=\"").append(signatureRequired).append("\"/>").append("\n");
        }
        
        if (sequenceRequired == true)
        {
            buffer.append("\t\t").append("<set sequenceRequired=\"").append(sequenceRequired).append("\"/>").append("\n");
        }
        
        if (programRequired == true)
        {
            buffer.append("\t\t").append("<set programRequired=\"").append(programRequired).append("\"/>").append("\n");
        }

        return (buffer.toString());
    }
    
    /**
     * Packs the flags into one byte: 0x01 port, 0x02 signature, 0x04 sequence, 0x08 program, with
     * the upper four bits left zero. Example: port and program set gives 0x09.
     */
    public byte[] getBytes() 
    {
        String CURRENT_METHOD_NAME = "getBytes";
     
        // Bit array;
        
        byte[] bytes = new byte[1];
        
        bytes[0] = 0;
        
        bytes[0] |= ((portRequired == true) ? 0x01 : 0x00);
        bytes[0] |= ((signatureRequired == true) ? 0x02 : 0x00);
        bytes[0] |= ((sequenceRequired == true) ? 0x04 : 0x00);
        bytes[0] |= ((programRequired == true) ? 0x08 : 0x00);
        
        return (bytes);
    }
    
    // Getters and setters;

    public boolean portRequiredGet()
    {
        return (portRequired);
    }
    
    public boolean signatureRequiredGet()
    {
        return (signatureRequired);
    }
    
    public boolean sequenceRequiredGet()
    {
        return (sequenceRequired);
    }
    
    public boolean programRequiredGet()
    {
        return (programRequired);
    }
    
    public void portRequiredSet(boolean portRequired)
    {
        this.portRequired = portRequired;
    }
    
    public void signatureRequiredSet(boolean signatureRequired)
    {
        this.signatureRequired = signatureRequired;
    }
    
    public void sequenceRequiredSet(boolean sequenceRequired)
    {
        this.sequenceRequired = sequenceRequired;
    }
    
    public void programRequiredSet(boolean programRequired)
    {
        this.programRequired = programRequired;
    }
    
    /**
     * Only "true" in any letter case sets the flag and any other text clears it; a null argument
     * throws NullPointerException because equalsIgnoreCase is called on it. The three setters
     * below behave the same way.
     */
    public void portRequiredSet(String portRequired)
    {
        this.portRequired = portRequired.equalsIgnoreCase("true") ? true : false;
    }
    
    public void signatureRequiredSet(String signatureRequired)
    {
        this.signatureRequired = signatureRequired.equalsIgnoreCase("true") ? true : false;
    }
    
    public void sequenceRequiredSet(String sequenceRequired)
    {
        this.sequenceRequired = sequenceRequired.equalsIgnoreCase("true") ? true : false;
    }
   
    public void programRequiredSet(String programRequired)
    {
        this.programRequired = programRequired.equalsIgnoreCase("true") ? true : false;
    }
}
