package ifs.fnd.connect.jms;

import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

/**
 * JmsTopicPublisher is a helper class to send JMS messages
 * to the topic.
 *
 */
public class JmsTopicPublisher extends JmsMessageProducer {

    public JmsTopicPublisher(ConnectionFactory factory, Topic topic, Logger log) {
        super(factory, topic, log);
    }

    public void publishLocal(Message msg) throws JMSException {
        // Same as sendLocal; the connection is made on first use and the message goes to the topic
        // given to the constructor.
        super.sendLocal(msg);
    }
}
