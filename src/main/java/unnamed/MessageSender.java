package unnamed;

import javax.jms.JMSException;

/**
 * Sends messages to the other servers of the installation.
 */
public interface MessageSender {

	void send(Message message);

	void close() throws JMSException;
}
