package unnamed;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Takes the messages that the other servers publish on the JMS topic (its own are left out) and
 * runs each through the assembler that the factory makes for its type.
 */
public class JmsListener implements MessageListener {

	private static final String LISTENER_NAME = "JmsListener";

	private final Connection connection;
	private final MessageFactory factory;

	public JmsListener(String instanceId, MessageFactory factory) throws JMSException {
		this.factory = factory;
		this.connection = JmsSender.connectionFactory().createConnection();
		final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		final MessageConsumer consumer = session.createConsumer(session.createTopic(JmsSender.TOPIC),
				JmsSender.SENDER_PROPERTY + " <> '" + instanceId.replace("'", "''") + "'");
		consumer.setMessageListener(this::handle);
	}

	private void handle(javax.jms.Message received) {
		try {
			if (!(received instanceof BytesMessage)) {
				return;
			}
			final BytesMessage message = (BytesMessage) received;
			final String type = message.getStringProperty(JmsSender.TYPE_PROPERTY);
			final MessageAssembler assembler = type == null ? null : factory.createCommand(type);
			if (assembler == null) {
				if (AppLogger.getInstance().isErrorEnabled()) {
					AppLogger.getInstance().error(LISTENER_NAME, "handle", "ERROR: No handler for message type " + type);
				}
				return;
			}
			final byte[] bytes = new byte[(int) message.getBodyLength()];
			message.readBytes(bytes);
			if (assembler.appendBytes(bytes, bytes.length) >= 0) {
				assembler.build();
			}
		} catch (JMSException | RuntimeException e) {
			if (AppLogger.getInstance().isErrorEnabled()) {
				AppLogger.getInstance().error(LISTENER_NAME, "handle", "ERROR: Unable to handle a queued message. " + e);
			}
		}
	}

	@Override
	public void start() throws JMSException {
		connection.start();
	}

	@Override
	public void stop() throws JMSException {
		connection.close();
	}
}
