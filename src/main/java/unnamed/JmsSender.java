package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Publishes messages on the servers' JMS topic of the broker at the wc.mercury.jmx.url address.
 * Each message goes as bytes, with its type and the sending server's id as properties.
 */
public class JmsSender implements MessageSender {

	static final String TOPIC = "wc.mercury.messages";
	static final String TYPE_PROPERTY = "type";
	static final String SENDER_PROPERTY = "sender";

	private final String instanceId;
	private final Connection connection;
	private final Session session;
	private final MessageProducer producer;

	public JmsSender(String instanceId) throws JMSException {
		this.instanceId = instanceId;
		this.connection = connectionFactory().createConnection();
		this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		this.producer = session.createProducer(session.createTopic(TOPIC));
	}

	/**
	 * The broker's connection factory, found through the ActiveMQ JNDI context of the broker URL.
	 */
	static ConnectionFactory connectionFactory() throws JMSException {
		final Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		env.put(Context.PROVIDER_URL, System.getProperty("wc.mercury.jmx.url"));
		try {
			return (ConnectionFactory) new InitialContext(env).lookup("ConnectionFactory");
		} catch (NamingException e) {
			final JMSException failure = new JMSException("No JMS connection factory for " + System.getProperty("wc.mercury.jmx.url") + ": " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}

	@Override
	public synchronized void send(Message message) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = message.read(buffer, 0)) > 0) {
				bytes.write(buffer, 0, read);
			}
			final BytesMessage out = session.createBytesMessage();
			out.setStringProperty(TYPE_PROPERTY, message.getType());
			out.setStringProperty(SENDER_PROPERTY, instanceId);
			out.writeBytes(bytes.toByteArray());
			producer.send(out);
		} catch (JMSException e) {
			throw new JMSRuntimeException(e.getMessage(), e.getErrorCode(), e);
		}
	}

	@Override
	public void close() throws JMSException {
		connection.close();
	}
}
