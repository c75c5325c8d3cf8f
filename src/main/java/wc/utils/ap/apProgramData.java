package wc.utils.ap;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringUtils;
import unnamed.ConfigJsonHelper;
import unnamed.XmlScriptUtil;

public final class apProgramData 
{
    private static final String CURRENT_CLASS_NAME = "apProgramData";
    
    private String name;
    
    public static apProgramData parseProgramData(String data)
    {
        final String methodName = "parseProgramData";
        
        return new apProgramData(data);
    }  
    
	/**
	 * Converts this list of program names received from the configuration engine to objects
	 * 
	 * @param inProgramNames program names delimited by <CR><LF>
	 * @return list of programs to add to the profile entity
	 */
	public static List<apProgramData> parse(final String inProgramNames)
	{
		//create entities with programs broken out
        final String methodName = "parseProgramData";
        
        List<apProgramData> programs = new ArrayList<>();

        // Each line becomes one program entry and is lower-cased by the constructor.
        for(String pn: StringUtils.tokenizeToList(inProgramNames, "\r\n"))
        	programs.add(new apProgramData(ConfigJsonHelper.decodeXml(pn))); //in the portal we always get a string       
        
        return programs;
	}
    
    public apProgramData()
    {
        this("");
    }
        
    public apProgramData(String name)
    {
        final String methodName = "apProgramData";

        if(name != null) 
        {
            // Names are stored lower-cased, and a null name becomes "ERROR".
            this.name = name.toLowerCase();
        }
        else
        {
            this.name = "ERROR";
        }
    }
    
    @Override
    public String toString()
    {
        final String methodName = "toString";
               
        StringBuffer buf = new StringBuffer();        
        buf.append(name);
        buf.append("\n");
        
        return buf.toString();
    }
    
    public String toGuiString()
    {
        final String methodName = "toGuiString";               
        StringBuffer buf = new StringBuffer();        
        buf.append(name);        
        return buf.toString();
    }
    
    public String toXml()
    {
        final String methodName = "toXml";
        
        StringBuffer buf = new StringBuffer();
        buf.append("\t\t").append("<set name=\"").append(XmlScriptUtil.escape(name)).append("\"/>\n" );
        
        return buf.toString();
    }
    
    public byte[] getBytes()
    {
        final String methodName = "getBytes";
        
        byte[] nameBytes = name.getBytes();
        byte[] result = new byte[nameBytes.length + 2];
        
        // The layout is a length byte, the encoded name bytes, then a zero terminator. For example,
        // "abc" gives {3, 'a', 'b', 'c', 0}. The length byte keeps only the low 8 bits of the
        // length.
        result[0] = (byte) (nameBytes.length & 0xFF);
        System.arraycopy(nameBytes, 0, result, 1, nameBytes.length);
        result[result.length - 1] = 0;
        
        return result;
    }

    public String nameGet()
    {
        return name;
    }
    
    // *****************************************************************************************
    // SETTERS
    // *****************************************************************************************

    public void nameSet(final String name)
    {
        // This stores the value as given, without the lower-casing or null handling done by the
        // constructor.
        this.name = name;
    }
}
