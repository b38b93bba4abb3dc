package ifs.fnd.connect.jms;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.Logger;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * JmsMessageProducer is a helper class to send JMS messages
 * to the queue. This class serves as a parent class for simplifying the development
 * of the Jms producer classes.
 *
 */
public class JmsMessageProducer implements AutoCloseable {

    /**
     * The property names copied by copyProperties.
     */   
    public final String[] PROPERTY_NAMES = {
        "method", "queue", "application_message_id", "group_name", 
        "instance_name", "parameter_name", "execution_mode", "reader_message_id",
        "restricted_queue_check", "restricted_queue_thread_no", "restricted_queue_type", "restricted_queue_name"
    };

    private final ConnectionFactory factory;
    private final Destination destination;
    private final Logger log;
    
    private Connection connection;
    private Session session;
    private MessageProducer producer;
    
    public JmsMessageProducer(ConnectionFactory factory, Destination destination, Logger log) {
        this.factory = factory;
        this.destination = destination;
        this.log = log;
    }

    /**
     * Connection, session and producer are created together on first use and reused by every later
     * call.
     */
    private void init() throws JMSException {
        if (connection == null) {
            connection = factory.createConnection();
            session = connection.createSession();
            producer = session.createProducer(destination);
        }
    }

    /**
     * Sets the delivery delay
     *
     * @param delay the delivery delay (milliseconds)
     */ 
    public void setDeliveryDelay(long delay) throws JMSException {
        // The delay stays set on the producer, so it applies to every later send, not only the
        // next one.
        init();
        producer.setDeliveryDelay(delay);
    }

    /**
     * Creates a text message
     */ 
    public TextMessage createTextMessage() throws JMSException {
        init();
        return session.createTextMessage();     
    }

    /**
     * Creates a bytes message
     */ 
    public BytesMessage createBytesMessage() throws JMSException {
        init();
        return session.createBytesMessage();
    }    

    /**
     * Sends a JMS message to the queue
     *
     * @param msg the message to be sent
     */          
    public void sendLocal(Message msg) throws JMSException {
        init();
        producer.send(msg);
    }

    /**
     * Sends messages using the queue {@link BatchProcQueueMessage} object
     */
    public static void sendDistributed(Message msg) throws IfsException, JMSException {
        // Static, so this producer's connection is not used; the message goes through
        // ConnectFrameworkStorage.
        ConnectFrameworkStorage.sendJmsMessage(new BatchProcQueueMessage(msg));
    }
    
    /**
     * Decorates a JMS message that will be sent to a restricted queue with the
     * restricted_queue_type and restricted_queue_name properties.
     *
     */    
    public void setRestrictedQueue(Message msg, String restrictedQueueType, String restrictedQueueName) throws JMSException {
        // Both names are in PROPERTY_NAMES, so duplicate carries them over to the copy.
        msg.setStringProperty("restricted_queue_type", restrictedQueueType);
        msg.setStringProperty("restricted_queue_name", restrictedQueueName);
    }

    /**
     * Creates a duplicate JMS message including properties
     *
     * @param msg the message to be duplicated
     */      
    public Message duplicate(Message msg) throws JMSException {
        // Only the listed properties and the priority are copied; the body is not.
        Message newMsg = createBytesMessage();
        copyProperties(msg, newMsg);
        return newMsg;
    }

    /**
     * Creates and populates a new JMS message object based on the information in 
     * the queue message.
     *
     * @param msg the queue message containing necessary information
     */   
    public Message newJmsMessage(BatchProcQueueMessage msg) throws JMSException {
        Message jmsMsg = createBytesMessage();
        msg.defineJmsMessage(jmsMsg);
        return jmsMsg;
    }

    private void copyProperty(Message src, Message dest, String name) throws JMSException {
        String value = src.getStringProperty(name);
        // Absent properties stay absent on the copy instead of being set to null.
        if (value != null)
            dest.setStringProperty(name, value);
    }

    private void copyProperties(Message src, Message dest) throws JMSException {
        for (String name : PROPERTY_NAMES)
            copyProperty(src, dest, name);
        dest.setJMSPriority(src.getJMSPriority());
    }

    /**
     * Closes the producer's connection.
     */    
    @Override
    public void close() {
        // Closing the connection also closes the session and producer made from it. Errors are
        // logged, not thrown.
        if (connection != null) {
            try {
                connection.close();
            } catch(JMSException e) {
                log.error(e, "Ignored error while closing JMS connection: &1", e.toString());
            }
        }
    }

    /**
     * Return a human readable text describing the content of a JMS Message
     */
    public static final String formatDebugMessage(Message msg) {
        StringBuilder buf = new StringBuilder();
        try {
            buf.append("\n")
               .append("JMS message of type [").append(msg.getJMSType()).append("]\n")
               .append("================================================\n");

            // properties
            @SuppressWarnings("unchecked")
            Enumeration<String> names = (Enumeration<String>)msg.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                // Each property value is read through getStringProperty, so non-string values are
                // shown as strings.
                String value = msg.getStringProperty(name);
                buf.append(name).append("=").append(value).append("\n");
            }            
        }
        catch (JMSException e) {
            // Any JMS failure gives null, so callers must handle a null result.
            return null;
        }
        return buf.toString();
    }
}
