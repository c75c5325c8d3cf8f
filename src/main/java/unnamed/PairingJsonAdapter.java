/*
 * Converts a PairingCode to and from a JSON object with the keys pairingphrase, status, state and
 * serverhost. fromJson parses the phrase first, then applies each other key only when it is
 * present. toJson writes status and state every time, so both must be non-null. The timestamped
 * variants ignore the timestamp and delegate.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingJsonAdapter implements JsonSerializer2<PairingCode> {

  @Override
  public PairingCode fromJson(JSONObject object) throws JSONException {
    if (object.has("pairingphrase")) {
      PairingCode pairing = PairingCode.parse(object.getString("pairingphrase"));
      if (object.has("status")) {
        // Enum valueOf throws IllegalArgumentException for an unknown name; that exception is not
        // a JSONException.
        pairing.setStatus(PairingCode.PairingStatus.valueOf(object.getString("status")));
      }
      if (object.has("state")) {
        pairing.setState(PairingCode.RunState.valueOf(object.getString("state")));
      }
      if (object.has("serverhost")) {
        pairing.setHostOverride(object.getString("serverhost"));
      }
      return pairing;
    } else {
      // With no pairingphrase key, a fixed default code is returned instead of an error, so
      // callers cannot tell absent input from that code.
      return new PairingCode("12345-12345");
    }
  }

  
  @Override
  public JSONObject toJson(PairingCode pairing) throws JSONException {
    JSONObject object = new JSONObject();
    object.put("pairingphrase", pairing.getCode());
    // An empty override is left out, so reading the result back leaves the host override as
    // PairingCode.parse set it.
    if (!pairing.getHostOverride().isEmpty()) {
      object.put("serverhost", pairing.getHostOverride());
    }
    object.put("status", pairing.getStatus().toString());
    object.put("state", pairing.getState().toString());
    return object;
  }


  @Override
  public PairingCode fromJsonAt(JSONObject object, long timestamp) throws JSONException {
    return fromJson(object);
  }


  @Override
  public JSONObject toJsonAt(PairingCode device, long timestamp) throws JSONException {
    return toJson(device);
  }
}
