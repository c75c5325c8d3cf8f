package unnamed;

import java.io.InputStream;

import wc.utils.network.networkSystem;

public final class NetworkXmlReader extends XmlObjectReader {
/**
     * Reads the network configuration from a file or input stream and keeps the
     * networkSystem object found in it.
     */
	private static final String READER_TAG = "networkXmlReader";
    
    private networkSystem network;
    
    public NetworkXmlReader(InputStream is) {
        super(is);
    }
    
    public NetworkXmlReader(String file) {
        super(file);
    }
    
    /**
     * Keeps the last networkSystem that was completed and ignores every other object. getNetwork
     * returns null if none was seen.
     */
    @Override
    public void onObjectComplete(Object o) {
        if (o instanceof networkSystem) {
            network = (networkSystem) o;
        }    
    }
    
    public networkSystem getNetwork() {
    	return network;
    }
    
    
}
