package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wc.utils.array.arrayData;
import wc.utils.logging.logging;

/**
 * Reads the members of the array from the file that array.toXml writes: a top element holding
 * one "new" element per member, whose "set" children give its settings.
 */
public class ArrayConfigParser
{
	private static final String CURRENT_CLASS_NAME = "ArrayConfigParser";

	private final String fileName;

	public ArrayConfigParser( String fileName )
	{
		this.fileName = fileName;
	}

	/**
	 * @return the members in the file; empty when there is no file or it can't be read
	 */
	public Set<arrayData> getArrays()
	{
		Set<arrayData> result = new HashSet<arrayData>();
		File file = new File( this.fileName );
		if ( !file.isFile() )
			return result;
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getDocumentElement();
			NodeList members = root.getElementsByTagName( "new" );
			for ( int i = 0; i < members.getLength(); i++ )
			{
				arrayData data = new arrayData();
				XmlConfigReader.apply( (Element) members.item( i ), data );
				result.add( data );
			}
		}
		catch ( Exception e )
		{
			if ( logging.getInstance().perrReady() )
				logging.getInstance().perr( CURRENT_CLASS_NAME, "getArrays", "ERROR: unable to read (" + this.fileName + "). " + e );
		}
		return result;
	}
}
