/*
 * Collects the apProtocolData objects that the base reader reports as it parses the given file, in
 * the order they complete, and ignores objects of any other type. getProtocols hands back the live
 * list, which ProtocolManager copies into its own.
 */
package unnamed;

import java.util.ArrayList;

import wc.utils.ap.apProtocolData;

public final class  ProtocolReader  extends  XmlObjectReader
{
    private static final String  PROTOCOL_READER_NAME = "apProtocolReader";

    private final ArrayList<apProtocolData> protocols = new ArrayList<apProtocolData>();
    
    public  ProtocolReader( String filePath )
    {
        super( filePath );
    }
    
    @Override
    public void  onObjectComplete( Object newObject )
    {
        final String methodName = "foundObject";

        if( newObject instanceof apProtocolData ) 
        {
            apProtocolData protocol = (apProtocolData)newObject;
            
            protocols.add( protocol );
        }
    }

    public ArrayList<apProtocolData>  getProtocols()
    {
        return( protocols );
    }
}
