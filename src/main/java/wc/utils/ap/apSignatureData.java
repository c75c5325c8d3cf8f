/*
 * Holds a byte pattern with an offset and a hex flag. Data that starts with "0x" is decoded as
 * hex; anything else is taken as the string's bytes. The hex flag then decides whether the
 * renderers print the bytes as hex or as text. getBytes writes the fixed binary record that
 * apProtocolData.getBytes embeds for each signature.
 */
package wc.utils.ap;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConfigJsonHelper;
import unnamed.IntParser;
import unnamed.NtlmUtils;
import unnamed.StringUtils;
import unnamed.XmlScriptUtil;

public final class apSignatureData 
{
    private static final String CURRENT_CLASS_NAME = apSignatureData.class.getSimpleName();
    
    private int offset;

    private byte[] signature;
    
    private boolean hex;
    
    /**
     * Splits at the first comma only, so any later commas stay in the data. Input without a comma
     * returns the default instance: offset 0, an empty signature and hex false.
     */
    public static apSignatureData parseSignatureData(String signatureString)
    {
        String CURRENT_METHOD_NAME = "parseSignatureData";
        
        apSignatureData signatureData = new apSignatureData();
        
        int delimiterIndex = signatureString.indexOf(",");
        
        if (delimiterIndex > -1)
        {
            String offsetString = signatureString.substring(0, delimiterIndex);
            String dataString = signatureString.substring(delimiterIndex+1);

            signatureData.offsetSet(offsetString);
            signatureData.signatureSet(dataString);
            signatureData.hexSet(dataString.startsWith("0x") ? true : false);
        }
        
        return (signatureData);
    }
    
    /**
     * Reads one entry per line. A line is kept only when StringUtils.getTokenAt returns non-null
     * for both positions 1 and 2; other lines are dropped without error. The data token passes
     * through ConfigJsonHelper.decodeXml before conversion, while the hex flag is decided from the
     * raw token.
     */
    public static List<apSignatureData> parse(String signatureString)
    {
        String CURRENT_METHOD_NAME = "parseSignatureData";
        
        List<apSignatureData> signatureDataList = new ArrayList<apSignatureData>();

        for (String token : StringUtils.tokenizeToList(signatureString, "\r\n"))
        {
            String offsetString = StringUtils.getTokenAt(token, ",", 1);
            String dataString = StringUtils.getTokenAt(token, ",", 2);

            if ((offsetString != null) &&
                (dataString != null))
            {
                apSignatureData signatureData = new apSignatureData();
                
                signatureData.offsetSet(offsetString);
                signatureData.signatureSet(ConfigJsonHelper.decodeXml(dataString));
                signatureData.hexSet(dataString.startsWith("0x"));
                
                signatureDataList.add(signatureData);
            }
        }

        return (signatureDataList);
    }
    
    public apSignatureData()
    {
        this(0, new byte[0], false);
    }
    
    public apSignatureData(int offset, byte[] signature, boolean hex)
    {
        String CURRENT_METHOD_NAME = "apSignatureData";
        
        this.offset = offset;
        this.signature = signature;
        this.hex = hex;
    }
    
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(offset);
        buffer.append("->");
        buffer.append(hex ? NtlmUtils.toHexString(signature) : new String(signature));

        return (buffer.toString());
    }
    
    /**
     * Uses the offset, comma, data shape that parseSignatureData splits on.
     */
    public String toGuiString()
    {
        String CURRENT_METHOD_NAME = "toGuiString";
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(offset);
        buffer.append(",");
        buffer.append(hex ? NtlmUtils.toHexString(signature) : new String(signature));

        return (buffer.toString());
    }
    
    public String toXml()
    {
        String CURRENT_METHOD_NAME = "toXml";
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("\t\t").append("<set offset=\"").append(offset).append("\"/>").append("\n");
        buffer.append("\t\t").append("<set signature=\"");
        
        if (hex)
        {
            buffer.append(NtlmUtils.toHexString(signature));
        }
        else
        {
            // Plain text is escaped for XML, while the hex form is written as
            // NtlmUtils.toHexString returns it.
            buffer.append(XmlScriptUtil.escape(new String(signature)));
        }
        buffer.append("\"/>").append("\n");
        
        buffer.append("\t\t").append("<set hex=\"").append(hex).append("\"/>").append("\n");

        return (buffer.toString());
    }
    
    /**
     * Record layout: offset as two big-endian bytes, signature length as two big-endian bytes, the
     * signature itself, then a flag byte with 0x01 for hex. Example: offset 300 with a 3-byte text
     * signature gives 01 2C 00 03, the three bytes, then 00, eight bytes in all. Offsets and
     * lengths above 65535 keep only their low 16 bits.
     */
    public byte[] getBytes()
    {
        String CURRENT_METHOD_NAME = "getBytes";
        
        byte[] bytes = new byte[2 + 2 + signature.length + 1];
        
        bytes[0] = (byte)((offset >> 8) & 0xFF);
        bytes[1] = (byte)((offset >> 0) & 0xFF);
        bytes[2] = (byte)((signature.length >> 8) & 0xFF);
        bytes[3] = (byte)((signature.length >> 0) & 0xFF);
        System.arraycopy(signature, 0, bytes, 4, signature.length);
        
        bytes[bytes.length - 1] = 0;
        bytes[bytes.length - 1] |= (hex ? 0x01 : 0x00);

        return (bytes);
    }

    // Getters and setters;
    
    public int offsetGet()
    {
        return (offset);
    }
    
    /**
     * Returns the stored array itself, so writes by the caller change this signature.
     */
    public byte[] signatureGet()
    {
        return (signature);
    }
    
    public boolean hexGet()
    {
        return (hex);
    }
    
    public void offsetSet(int offset)
    {
        this.offset = offset;
    }
    
    public void signatureSet(byte signature[])
    {
        this.signature = signature;
    }
    
    public void hexSet(boolean hex)
    {
        this.hex = hex;
    }
    
    public void offsetSet(String offsetString)
    {
        this.offset = IntParser.parse(0, offsetString);
    }
    
    public void signatureSet(String signatureString)
    {
        // Text without the 0x prefix is encoded with the platform default charset, which is also
        // what new String uses in toString and toXml to turn it back.
        this.signature = signatureString.startsWith("0x") ? NtlmUtils.hexStringToBytes(signatureString) : signatureString.getBytes();
    }
    
    public void hexSet(String hexString)
    {
        this.hex = hexString.equalsIgnoreCase("true") ? true : false;
    }
}
