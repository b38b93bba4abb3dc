package ifs.fnd.connect.jms;

import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

/**
 * JmsQueueSender is a helper class to send JMS messages
 * to the queue.
 *
 */
public class JmsQueueSender extends JmsMessageProducer {
    
    /**
     * Adds nothing to the parent; the queue becomes the destination.
     */
    public JmsQueueSender(ConnectionFactory factory, Queue queue, Logger log) {
        super(factory, queue, log);
    }
}
