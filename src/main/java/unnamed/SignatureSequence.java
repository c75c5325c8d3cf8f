/*
 * Holds an ordered list of packet signatures, built either one at a time with addSignature or by
 * parseSequenceData from a |-separated string. It renders the list as numbered text, as a |-joined
 * GUI string, as XML fragments and as a byte block, each in list order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import wc.utils.ap.apSignatureData;

public final class SignatureSequence
{
    private static final String  LOG_NAME = "apSequenceData";
    
    // this parses a known sequence (string containing multiple signatures separated by |) and returns a 
    // signature sequence
    public static SignatureSequence parseSequenceData( String knownSequence )
    {
        final String methodName = "parseSequenceData";
        
        SignatureSequence signatureSequence = new SignatureSequence();
        
        // StringTokenizer skips empty tokens, so "a||b" yields two signatures and an empty string
        // yields an empty sequence.
        StringTokenizer stToks = new StringTokenizer( knownSequence, "|" );
        while( stToks.hasMoreTokens() == true )
        {
            apSignatureData signature = apSignatureData.parseSignatureData( stToks.nextToken() );
            signatureSequence.addSignature( signature );
        }
        
        return( signatureSequence );
    }
    
    private List<apSignatureData> signatures = null;

    public SignatureSequence()
    {
        signatures = new ArrayList<apSignatureData>();
    }

    // returns an output representation of this object
    public String toString()
    {
        final String methodName = "toString";
        
        StringBuffer sb = new StringBuffer();

        // Packets are numbered from 0 in list order.
        int packetCounter = 0;
        for( apSignatureData signature : signatures )
        {
            sb.append( "Packet " ).append( packetCounter++ ).append( ":\n" );
            sb.append( " " ).append( signature.toString() );
        }

        return( sb.toString() );
    }

    public String toGuiString()
    {
        final String methodName = "toGuiString";
        
        StringBuffer sb = new StringBuffer();
        Iterator<apSignatureData> iter = signatures.iterator();
        while( iter.hasNext() )
        {
            apSignatureData signature = iter.next();
            sb.append( signature.toGuiString() );
            // The separator goes only between entries, e.g. three signatures give a|b|c with no
            // trailing bar.
            if(iter.hasNext())
            {
                sb.append( "|" );
            }
        }

        return( sb.toString() );
    }

    // returns an xml representation of this object
    public String toXml()
    {
        final String methodName = "toXml";
        
        StringBuffer sb = new StringBuffer();
        for( apSignatureData signature : signatures )
        {
            sb.append( "\t" ).append( "<class packet=\"wc.utils.ap.apSignatureData\">\n" );
            sb.append( signature.toXml() );
            sb.append( "\t" ).append( "</class>\n" );
        }

        return( sb.toString() );
    }

    // returns the byte representation of this object
    public byte[] getBytes()
    {
        final String methodName = "getBytes";

        // Two bytes beyond the chunks: one leading count byte and one trailing zero byte.
        int length = 2;
        List<byte[]>  chunks = new ArrayList<byte[]>();
        for( apSignatureData signature : signatures )
        {
            byte[] chunk = signature.getBytes();
            length += chunk.length;
            chunks.add( chunk );
        }

        int offset = 0;
        byte[] result = new byte[length];
        // Only the low eight bits of the count are kept; e.g. 3 signatures write 0x03.
        result[offset++] = (byte)((chunks.size()) & 0xff);
        for( byte[] chunk : chunks )
        {
            System.arraycopy( chunk, 0, result, offset, chunk.length );
            offset += chunk.length;
        }
        // Fills the last slot, which the copy loop never reaches because length reserved it; an
        // empty sequence yields the two bytes 0x00 0x00.
        result[result.length-1] = (byte)0;              // trailing zero byte

        return( result );
    }

    // returns a read-only view of the signatures
    public List<apSignatureData> getSignatures()
    {
        // Wraps the live list, so later adds and clears show through the view.
        return( Collections.unmodifiableList( signatures ) );
    }

    public void clearSignatures()
    {
        signatures.clear();
    }

    public void addSignature( apSignatureData newEntry )
    {
        signatures.add( newEntry );
    }
}
