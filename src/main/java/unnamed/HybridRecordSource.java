/*
 * A RecordFilter whose records come from a paired remote device rather than local offers. start
 * sends a START message whose reply supplies a session id, drain sends a POLL carrying that id and
 * returns what is queued, and stop sends STOP. Both reply listeners write the shared session and
 * status fields: any reply clears status, and a communication error sets it to a fixed message.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsonMessages.JsonObjectMessage;
import unnamed.RtmSessionTransferMessages.RtmSessionTransferMessage;
import unnamed.RtmSessionTransferMessages.SessionAction;

public class HybridRecordSource extends RecordFilter {

	private static final RecordJsonConverter recordFactory = new RecordJsonConverter();
	
	private final PairingService service;
	private final PairingCode handle;
	private final RecordsListener listener;

	private String session = "";
	private String status = "";
	
	public HybridRecordSource(String name, DeviceAddress connection, String code) {
		super(name, connection);
		
		this.service = ServiceLocator.getPairingService(connection);
		// The pairing code also becomes the listener's sessionId, which tags every received
		// record.
		this.handle = service.findByCode(code).get();
		this.listener = new RecordsListener(connection, code);
	}

	@Override
	public List<MetricLogRecord> drain() {
		// Until the START reply arrives, session is still the empty string it starts with.
		final RtmSessionTransferMessage message = new RtmSessionTransferMessage(SessionAction.POLL);
		message.setSession(session);
		message.setCallback(listener);

		service.sendCustomMessage(handle, message);
		
		// Records carried by the POLL reply are tagged and passed to the connection's transaction
		// mapper, not added here, so this returns only what was already queued.
		return super.drain();
	}

	@Override
	public void stop() {
		final RtmSessionTransferMessage message = new RtmSessionTransferMessage(SessionAction.STOP);
		service.sendCustomMessage(handle, message);
	}

	@Override
	public void start() {
		final RtmSessionTransferMessage message = new RtmSessionTransferMessage(SessionAction.START);
		message.setCallback(new SessionListener());
		service.sendCustomMessage(handle, message);
	}

	@Override
	public boolean isPollable() {
		return true;
	}

	@Override
	public boolean isActive() {
		// Activity follows the pairing's readiness, not whether START got a reply.
		return service.isPairingReady(handle);
	}

	@Override
	public String getStatus() {
		return this.status;
	}
	
	private final class SessionListener implements ErrorListener {
		public SessionListener() {
		}

		@Override
		public void responseReceived(Response2 response) {
			if (response instanceof JsonObjectMessage) {
				final JSONObject json = ((JsonObjectMessage)response).toJson();
				// A reply without a session key leaves the previous session id in place.
				if (json.has("session")) {
					session = json.getString("session");
				}
			}
			status = "";
		}

		@Override
		public void communicationError(IOException ex) {
			if (AppLogger.instance().isErrorEnabled()) 
				AppLogger.instance().error("RecordsReceived", "communicationError", ex.getMessage());
			status = "Hybrid link is not available at this time";
		}
	}

	private final class RecordsListener implements ErrorListener {
		private final DeviceAddress connection;
		private final String sessionId;
		
		public RecordsListener(DeviceAddress connection, String sessionId) {
			this.connection = connection;
			this.sessionId = sessionId;
		}

		@Override
		public void responseReceived(Response2 response) {
			if (response instanceof JsonObjectMessage) {
				final JSONObject json = ((JsonObjectMessage)response).toJson();
				if (json.has("records")) {
					final JSONArray records = json.getJSONArray("records");
					for (int i = 0; i < records.length(); i++) {
						MetricLogRecord tx = recordFactory.fromJson(records.getJSONObject(i));
						// This tag is what RecordFilter's userFilter is compared against.
						tx.getInfo().setTag(sessionId);
						ServiceLocator.getTransactionMapper(connection).accept(tx);
					}
				}
			}
			status = "";
		}

		@Override
		public void communicationError(IOException ex) {
			if (AppLogger.instance().isErrorEnabled()) 
				AppLogger.instance().error("RecordsReceived", "communicationError", ex.getMessage());
			status = "Hybrid link is not available at this time";
		}
	}
}
