/*
 * Sends a request over a paired link. The link id is looked up in the account's log source, and
 * the value found selects a pairing. If that pairing is ready, the request is sent and the reply
 * awaited. A reply with an "exception" key becomes a QueryException carrying that text; otherwise
 * its "response" string is returned. A missing or unready pairing, or a null reply, ends in
 * "Hybrid link is not available at this time".
 */
package unnamed;

import java.util.Optional;

import org.json.JSONObject;

public class HybridLinkQueryExecutor implements QueryExecutor {
	private final String linkId;
	private final DeviceAddress account;
	
	
	public HybridLinkQueryExecutor(DeviceAddress account, String linkId) {
		this.account = account;
		this.linkId = linkId;
	}
	
	@Override
	public String execute(RestRequest query) throws QueryException {
		var optCb = ServiceLocator.getPairingService(account).findByCode(ServiceLocator.getLogSource(account).getValue(linkId));
		
		if (optCb.isPresent() && ServiceLocator.getPairingService(account).isPairingReady(optCb.get())) {
			var response = ServiceLocator.getPairingService(account).sendAndAwait(optCb.get(), query).awaitResponse();
			if (response != null) {
			
				if (response.has("exception")) {
					throw new QueryException(response.getString("exception"));
				}
				return response.getString("response");
			}
		}
		
		throw new QueryException("Hybrid link is not available at this time");
	}
	
		

}
