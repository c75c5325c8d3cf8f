package unnamed;

import java.io.InputStream;

/**
 * Only onObjectComplete is overridden; all reading behaviour comes from XmlObjectReader.
 */
public final class ClassificationPolicyReader extends XmlObjectReader{

	public ClassificationPolicyReader(InputStream in) {
		super(in);
	}

	@Override
	public void onObjectComplete(Object obj) {
		// Read objects need no further handling here.
	}
}
