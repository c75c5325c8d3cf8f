package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's Mercury messaging library: one connection between two servers that
 * carries messages both ways. A sent message goes as a frame (its type and its bytes); the
 * receiving side rebuilds it with the assembler that its message factory makes for the type, and
 * the message the assembler builds goes back as the response, which the sender rebuilds the same
 * way and hands to the message's callback. Failures go back to the callback as errors.
 */
public class MercurySession {

	/**
	 * Told when the session ends, with the messages that were sent but not answered.
	 */
	public interface CloseListener {
		void onClose(SessionCloseReason reason, List<Message> unanswered);
	}

	private static final byte REQUEST = 1;
	private static final byte RESPONSE = 2;
	private static final byte FAILURE = 3;
	private static final int CHUNK = 64 * 1024;

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final MessageFactory factory;
	private final AtomicLong ids = new AtomicLong();
	private final Map<Long, Message> pending = new ConcurrentHashMap<>();
	private volatile boolean closed = false;
	private volatile ReadyCheck readyCheck = () -> !isClosed();
	private volatile CloseListener closeListener;

	MercurySession(Socket socket, MessageFactory factory) throws IOException {
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.out = new DataOutputStream(socket.getOutputStream());
		this.factory = factory;
		final Thread reader = new Thread(this::readFrames, "MercurySession-" + socket.getRemoteSocketAddress());
		reader.setDaemon(true);
		reader.start();
	}

	public boolean isClosed() {
		return closed;
	}

	public ReadyCheck getReadyCheck() {
		return readyCheck;
	}

	public void setReadyCheck(ReadyCheck readyCheck) {
		this.readyCheck = readyCheck;
	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}

	/**
	 * Sends the message; its callback gets the response.
	 *
	 * @throws MercuryStateException when the session is closed
	 * @throws IOException when the message can't be written
	 */
	public void send(Message message) throws MercuryStateException, IOException {
		if (closed) {
			throw new MercuryStateException("Mercury session is closed.");
		}
		final long id = ids.incrementAndGet();
		pending.put(id, message);
		try {
			writeFrame(REQUEST, id, message.getType(), bytesOf(message));
		} catch (IOException e) {
			pending.remove(id);
			end(SessionCloseReason.STREAM_ERROR);
			throw e;
		}
	}

	public void close() {
		end(SessionCloseReason.CLOSED_LOCALLY);
	}

	private static byte[] bytesOf(Message message) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[CHUNK];
		int read;
		while ((read = message.read(buffer, 0)) > 0) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}

	private void writeFrame(byte kind, long id, String type, byte[] payload) throws IOException {
		synchronized (out) {
			out.writeByte(kind);
			out.writeLong(id);
			out.writeUTF(type == null ? "" : type);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}
	}

	private void readFrames() {
		SessionCloseReason reason = SessionCloseReason.CLOSED_BY_PEER;
		try {
			while (!closed) {
				final byte kind = in.readByte();
				final long id = in.readLong();
				final String type = in.readUTF();
				final byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				if (kind == REQUEST) {
					answer(id, type, payload);
				} else {
					deliver(kind, id, type, payload);
				}
			}
		} catch (EOFException e) {
			reason = SessionCloseReason.CLOSED_BY_PEER;
		} catch (IOException e) {
			reason = closed ? SessionCloseReason.CLOSED_LOCALLY : SessionCloseReason.STREAM_ERROR;
		}
		end(reason);
	}

	/**
	 * Builds the response to an incoming message with the assembler for its type.
	 */
	private void answer(long id, String type, byte[] payload) throws IOException {
		final MessageAssembler assembler = factory.createCommand(type);
		if (assembler == null) {
			writeFrame(FAILURE, id, "Unknown message type " + type, new byte[0]);
			return;
		}
		if (assembler.appendBytes(payload, payload.length) < 0) {
			writeFrame(FAILURE, id, "Unreadable message of type " + type, new byte[0]);
			return;
		}
		final Response2 response = assembler.build();
		if (response instanceof Message) {
			writeFrame(RESPONSE, id, response.getType(), bytesOf((Message) response));
		} else {
			writeFrame(RESPONSE, id, response == null ? "" : response.getType(), new byte[0]);
		}
	}

	private void deliver(byte kind, long id, String type, byte[] payload) {
		final Message message = pending.remove(id);
		if (message == null || message.getCallback() == null) {
			return;
		}
		if (kind == FAILURE) {
			message.getCallback().communicationError(new IOException(type));
			return;
		}
		final MessageAssembler assembler = type.isEmpty() ? null : factory.createCommand(type);
		Response2 response = new Response2();
		if (assembler != null && assembler.appendBytes(payload, payload.length) >= 0) {
			response = assembler.build();
		}
		message.getCallback().responseReceived(response);
	}

	/**
	 * Ends the session once: the unanswered messages go to the close listener, or, without one,
	 * each callback is told of the failure.
	 */
	private void end(SessionCloseReason reason) {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		final List<Message> unanswered = new ArrayList<>(pending.values());
		pending.clear();
		final CloseListener listener = closeListener;
		if (listener != null) {
			listener.onClose(reason, reason == SessionCloseReason.CLOSED_LOCALLY ? new ArrayList<>() : unanswered);
		}
		if (listener == null || reason == SessionCloseReason.CLOSED_LOCALLY) {
			for (Message message : unanswered) {
				if (message.getCallback() != null) {
					message.getCallback().communicationError(new IOException("Mercury session closed: " + reason));
				}
			}
		}
	}
}
