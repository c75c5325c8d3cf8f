package unnamed;

import java.io.File;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wc.utils.logging.logging;

/**
 * Reads a settings file written as
 * <pre>
 * &lt;instance class="..."&gt;
 *     &lt;set name="value"/&gt;
 * &lt;/instance&gt;
 * </pre>
 * and hands each value to the target's "nameSet(String)" method.
 */
public class XmlConfigReader
{
	private static final String CURRENT_CLASS_NAME = "XmlConfigReader";

	private final String fileName;
	private final Object target;

	public XmlConfigReader( String fileName, Object target )
	{
		this.fileName = fileName;
		this.target = target;
	}

	/**
	 * Applies every set element of the file to the target. A value without a setter is skipped.
	 */
	public void read()
	{
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( this.fileName ) ).getDocumentElement();
			apply( root, this.target );
		}
		catch ( Exception e )
		{
			if ( logging.getInstance().perrReady() )
				logging.getInstance().perr( CURRENT_CLASS_NAME, "read", "ERROR: unable to read (" + this.fileName + "). " + e );
		}
	}

	/**
	 * Calls "nameSet(value)" on the target for each attribute of the set children of parent.
	 */
	static void apply( Element parent, Object target )
	{
		NodeList children = parent.getChildNodes();
		for ( int i = 0; i < children.getLength(); i++ )
		{
			Node child = children.item( i );
			if ( child.getNodeType() != Node.ELEMENT_NODE || !"set".equals( child.getNodeName() ) )
				continue;
			NamedNodeMap attributes = child.getAttributes();
			for ( int a = 0; a < attributes.getLength(); a++ )
			{
				Node attribute = attributes.item( a );
				try
				{
					Method setter = target.getClass().getMethod( attribute.getNodeName() + "Set", String.class );
					setter.invoke( target, attribute.getNodeValue() );
				}
				catch ( ReflectiveOperationException e )
				{
					if ( logging.getInstance().perrReady() )
						logging.getInstance().perr( CURRENT_CLASS_NAME, "apply", "WARNING: no setter for (" + attribute.getNodeName() + "). " + e );
				}
			}
		}
	}
}
