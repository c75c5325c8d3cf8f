package unnamed;

import javax.jms.JMSException;

/**
 * Takes the messages that the other servers of the installation send, while started.
 */
public interface MessageListener {

	void start() throws JMSException;

	void stop() throws JMSException;
}
