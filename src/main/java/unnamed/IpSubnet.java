/*
 * Represents a network given as an address and a mask. Both are converted to numbers by ipToLong
 * once, at construction. Membership is tested by comparing masked values.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class IpSubnet extends AbstractIpSpec {

    private final String network;
    private final String subnetMask;
    private final long networkValue;
    private final long maskValue;
    
    /**
     * Both strings must pass NetworkUtils.isIpAddress before getByName runs; the original strings
     * are kept as given for toJson.
     */
    public IpSubnet(String network, String subnetMask) throws UnknownHostException{
        
        if (!NetworkUtils.isIpAddress(network)){
            throw new IllegalArgumentException("Network not an IP Address");
        }

        if (!NetworkUtils.isIpAddress(subnetMask)){
            throw new IllegalArgumentException("Subnet Mask not an IP Address");
        }
        
        this.network = network;
        this.subnetMask = subnetMask;

        InetAddress inetNetwork = InetAddress.getByName(this.network);
        InetAddress inetSubnetMask = InetAddress.getByName(this.subnetMask);

        this.networkValue = ipToLong(inetNetwork);
        this.maskValue = ipToLong(inetSubnetMask);
    }

    @Override
    public boolean contains(long ip) {
        return (this.networkValue & this.maskValue) == 
                (ip & this.maskValue);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("ipspectype","NETWORK");
        jo.put("network", this.network);
        jo.put("subnetmask", this.subnetMask);
        return jo;
    }

    @Override
    public long [] getMaskedAddress(){
        // One-element array holding the masked network value.
        return new long [] { this.networkValue & this.maskValue};
    }
}
