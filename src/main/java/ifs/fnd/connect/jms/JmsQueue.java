package ifs.fnd.connect.jms;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Queue;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JmsQueue is a typesafe enumeration for setting up the gateway between Java
 * EE JMS queues and the post office queues. Update this class manually
 * when it is necessary to add new queues.
 *
 */
public enum JmsQueue {
    /**
     * The names are JNDI names and also the keys of the reverse map.
     */
    DEAFAULT("BatchProcessorDefaultQueue"),
    IN_SEQUENCE("BatchProcessorInSequenceQueue"),
    IN_ORDER("BatchProcessorInOrderQueue"),
    INVOKE("BatchProcessorInvokeQueue"),
    READER("BatchProcessorReaderQueue"),
    ADMIN("BatchProcessorAdminQueue");
    
    private final String jmsQueueName; // JNDI name for a queue.
                                       // Prefixed with "java:/" outside
                                       // the main application
    private Queue jmsQueue;

    // map JMS Queue name to the enum
    private static final Map<String, JmsQueue> map = new HashMap<>();

    JmsQueue(String jmsQueueName) {
        this.jmsQueueName = jmsQueueName;
    }

    public String getJmsQueueName() {
        return jmsQueueName;
    }

    public Queue getJmsQueue() {
        return jmsQueue;
    }

    @Override
    public String toString() {
        return "JmsQueue{"
               + "jmsQueueName=" + jmsQueueName
               + ", jmsQueue=" + jmsQueue
               + '}';
    }

    /**
    * Initialize queue objects. The main application looks up only the invoke
    * queue, using the queue name without prefix; other applications look up
    * all queues using the java:/ prefix.
    */
    public static void init(Logger log) {
        final boolean isMain = "ifsapp-main".equals(LogMgr.getApplicationName());
        for (JmsQueue q : JmsQueue.values()) {
            String name = q.getJmsQueueName();
            // In the main application only the invoke queue is looked up. The others keep a null
            // queue and are not mapped, so getJmsQueue(String) throws for them.
            if (isMain && !"BatchProcessorInvokeQueue".equals(name))
                continue;
            String jndiName = isMain ? name : "java:/" + name;
            try {
                q.jmsQueue = (Queue)InitialContext.doLookup(jndiName);
            }
            catch(NamingException e) {
                String errorMsg = "Failed to lookup JNDI name [&1] for JmsQueue enum [&2]";
                log.error(e, errorMsg, jndiName, q.name());
                // The first failed lookup ends init, and later queues stay unset.
                throw new IfsRuntimeException(e, errorMsg, jndiName, q.name());
            }
            // The map is keyed by the name without the "java:/" prefix.
            map.put(q.getJmsQueueName(), q);
            if (log.info)
                log.info("Mapped JMS queue [&1] to JmsQueue enum [&2]", jndiName, q.name());
        }
    }

    /**
    * Lookup reverse mapping
    * @param jmsQueueName the JMS queue name
    * @return the queue
    */
    public static Queue getJmsQueue(String jmsQueueName) {
        // Throws for any name that is not mapped, including every name before init has run.
        JmsQueue q = map.get(jmsQueueName);
        if (q == null) {
            Logger log = LogMgr.getBatchProcessorLogger();
            String errorMsg = "No JmsQueue enum is mapped to JMS queue name [&1]";
            log.error(errorMsg, jmsQueueName);
            throw new IfsRuntimeException(errorMsg, jmsQueueName);
        }
        return q.getJmsQueue();
    }
}
