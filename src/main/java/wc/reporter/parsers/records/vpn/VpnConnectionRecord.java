/*
 * Adds a VPN server name to a firewall connection record. Equality, hashing and text form extend
 * the inherited versions with that one field.
 */
package wc.reporter.parsers.records.vpn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import wc.reporter.parsers.records.firewall.ConnectionRecord;

public class VpnConnectionRecord extends ConnectionRecord {

  /**
   * Jackson fills this field from the JSON key "vpnserver", so input that spells the key any other
   * way leaves it null.
   */
  @JsonProperty("vpnserver")
  private String vpnServer;

  public String getVpnServer() { return vpnServer; }

  public void setVpnServer(String value) { vpnServer = value;}

  @Override
  public String toString() {
    return "VpnConnectionRecord{"
        + "vpnServer=" + vpnServer + ","
        + super.toString() + "}";
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();
    // The parent's hash is the seed, and the server name is mixed in with multiplier 67; a null
    // name adds 0 through Objects.hashCode.
    hash = 67 * hash + Objects.hashCode(this.vpnServer);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The exact class test means this record never equals a plain parent record, even when every
    // shared field matches.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final VpnConnectionRecord other = (VpnConnectionRecord) obj;
    if (!Objects.equals(this.vpnServer, other.vpnServer)) {
      return false;
    }
    return super.equals(obj);
  }
}
