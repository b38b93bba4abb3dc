package ifs.fnd.connect.jms;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.jms.Topic;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JmsTopic is a typesafe enumeration for setting up the gateway between Java
 * EE JMS topics and the post office. Update this class manually when it
 * is necessary to add new topics.
 *
 */
public enum JmsTopic {
    ADMIN_TOPIC("BatchProcessorAdminTopic"),
    FND_ADMIN_TOPIC("FndAdminTopic");
    

    private final String jmsTopicName; // JNDI name for a topic.
                                       // Prefixed with "java:/" outside
                                       // the main application
    private Topic jmsTopic;

    JmsTopic(String jmsTopicName) {
        this.jmsTopicName = jmsTopicName;
    }

    public String getJmsTopicName() {
        return jmsTopicName;
    }

    public Topic getJmsTopic() {
        return jmsTopic;
    }

    /**
    * Initialize topic objects. The main application uses the topic name
    * without prefix; other applications use the java:/ prefix.
    */
    public static void init(Logger log) {
        final boolean isMain = "ifsapp-main".equals(LogMgr.getApplicationName());
        for (JmsTopic t : JmsTopic.values()) {
            String name = t.getJmsTopicName();
            // Unlike JmsQueue, the main application looks up every topic, not only one.
            String jndiName = isMain ? name : "java:/" + name;
            try {
                t.jmsTopic = (Topic)InitialContext.doLookup(jndiName);
            }
            catch(NamingException e) {
                String errorMsg = "Failed to lookup JNDI name [&1] for JmsTopic enum [&2]";
                log.error(e, errorMsg, jndiName, t.name());
                // The first failed lookup ends init, and getJmsTopic() returns null for topics not
                // yet looked up.
                throw new IfsRuntimeException(e, errorMsg, jndiName, t.name());
            }
        }
    }
}
