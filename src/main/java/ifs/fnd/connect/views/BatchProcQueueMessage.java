/*
 * Keeps the properties of one batch processor queue JMS message as text, one slot per Props
 * constant, together with a node id and a sequence number. An instance is built empty, from a node
 * id and sequence number, or by reading an incoming JMS Message. The setProperty overloads turn
 * typed values into text, defineJmsMessage writes every set slot onto an outgoing message, and the
 * getters read slots back and parse them when needed. On the message each property is named after
 * its constant in lowercase, except PRIORITY, which travels in the JMS priority header.
 */
package ifs.fnd.connect.views;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.util.Str;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The parameter values for the Batch Processor Queue JMS messages.
 */
public class BatchProcQueueMessage
{
    /**
     * The supported types for the Batch Processor Queue JMS message properties.
     */
    public enum PropType
    {
        /**
         * The declared type is checked only by getLongProperty and getIntProperty; every value is
         * stored as text whatever its type.
         */
        TEXT, LONG, INT, BOOL
    }
    
    /**
     * The property names used by the Batch Processor Queue JMS messages.
     */
    public enum Props
    {
        /**
         * Each constant's ordinal is its slot in values, and its message property name is
         * name().toLowerCase(), so APPLICATION_MESSAGE_ID is read and written as
         * "application_message_id".
         */
        METHOD(PropType.TEXT),
        QUEUE(PropType.TEXT),
        APPLICATION_MESSAGE_ID(PropType.LONG),
        GROUP_NAME(PropType.TEXT),
        INSTANCE_NAME(PropType.TEXT),
        PARAMETER_NAME(PropType.TEXT),
        EXECUTION_MODE(PropType.TEXT),
        RESTRICTED_QUEUE_THREAD_NO(PropType.INT),
        RESTRICTED_QUEUE_CHECK(PropType.BOOL),
        RESTRICTED_QUEUE_NAME(PropType.TEXT),
        RESTRICTED_QUEUE_TYPE(PropType.TEXT),
        READER_MESSAGE_ID(PropType.TEXT),
        /**
         * PRIORITY is never a string property: it is read from getJMSPriority and written with
         * setJMSPriority.
         */
        PRIORITY(PropType.INT),
        JMS_QUEUE_NAME(PropType.TEXT),
        JMS_DELIVERY_DELAY(PropType.INT),
        PROPERTY_GROUP(PropType.TEXT),
        ADMIN_METHOD(PropType.TEXT),
        ADMIN_VALUE(PropType.TEXT)
        ;
        
        private Props(PropType type)
        {
            this.type = type;
        }
                
        public PropType getType()
        {
            return type;
        }

        private final PropType type;
   }
    
    /**
     * A sequence number of 0 and a null node id mean defineJmsMessage writes neither; METHOD
     * starts as "*", the same default the message-reading constructor uses.
     */
    public BatchProcQueueMessage()
    {
        nodeId = null;
        messageSeqNo = 0;
        values[Props.METHOD.ordinal()] = "*";
    }
    
    /**
     * Unlike the no-argument constructor, METHOD stays null here until it is set.
     */
    public BatchProcQueueMessage(String nodeId, long messageSeqNo)
    {
        this.nodeId = nodeId;
        this.messageSeqNo = messageSeqNo;
    }
    
    public BatchProcQueueMessage(Message jmsMsg) throws JMSException
    {
        nodeId = jmsMsg.getStringProperty("node_id");
        String seqNo = jmsMsg.getStringProperty("message_seq_no");
        // An absent "message_seq_no" gives 0; text that is not a number makes Long.parseLong throw
        // NumberFormatException.
        messageSeqNo = seqNo == null ? 0 : Long.parseLong(seqNo);
        
        for (Props prop : Props.values())
        {
            int pos = prop.ordinal();
            
            // Because the priority comes from the header, this slot is always filled after this
            // constructor, for example "4".
            if (prop == Props.PRIORITY)
                values[pos] = "" + jmsMsg.getJMSPriority();
            else
            {
                String value = jmsMsg.getStringProperty(prop.name().toLowerCase());
                // A message without a "method" property gets "*", matching the no-argument
                // constructor.
                if (value == null && prop == Props.METHOD) 
                    value = "*";
                values[pos] = value;
            }
        }
    }
    
    /**
     * Passing null clears the slot, so defineJmsMessage then skips this property.
     */
    public void setProperty(Props prop, String value)
    {
        values[prop.ordinal()] = value;
    }
    
    public void setProperty(Props prop, long value)
    {
        values[prop.ordinal()] = "" + value;
    }
     
    public void setProperty(Props prop, int value)
    {
        values[prop.ordinal()] = "" + value;
    }
    
    public void setProperty(Props prop, boolean value)
    {
        values[prop.ordinal()] = value ? "true" : "false";
    }
    
    public void defineJmsMessage(Message jmsMsg) throws JMSException
    {
        // Sequence numbers of 0 or less are not written, and a reader of such a message gets 0
        // back from its constructor default.
        if (messageSeqNo > 0)
            jmsMsg.setStringProperty("message_seq_no", "" + messageSeqNo);
            
        if (nodeId != null)
            jmsMsg.setStringProperty("node_id", nodeId);
        
        for (Props prop : Props.values())
        {
            int pos = prop.ordinal();
            // Null slots are skipped, so a property already present on jmsMsg is left as it was.
            if (values[pos] != null)
            {
                if (prop == Props.PRIORITY)
                    jmsMsg.setJMSPriority(Integer.valueOf(values[pos]));
                else
                    jmsMsg.setStringProperty(prop.name().toLowerCase(), values[pos]);
            }
        }
    }
    
    public String getStringProperty(Props prop)
    {
        return values[prop.ordinal()];
    }
    
    /**
     * Same as getStringProperty, but a null slot raises IfsRuntimeException naming the lowercase
     * property, such as 'queue'.
     */
    public String forceStringProperty(Props prop)
    {
        String value = values[prop.ordinal()];
        if (value == null)
            throw new IfsRuntimeException("Missing mandatory Batch Processor Queue Message property '&1'", 
                                                                new String[]{prop.name().toLowerCase()});
        return value;
    }
    
    public long getLongProperty(Props prop)
    {
        // Only APPLICATION_MESSAGE_ID is declared LONG, so any other constant is rejected before
        // its slot is read.
        if (prop.getType() != PropType.LONG)
            throw new IfsRuntimeException("Batch Processor Queue Message property '&1' is not of type LONG", 
                                                                new String[]{prop.name().toLowerCase()});
        String value = values[prop.ordinal()];
        // A value that Str.isEmpty reports as empty yields 0; non-numeric text throws
        // NumberFormatException.
        return Str.isEmpty(value) ? 0 : Long.parseLong(value);
    }
    
    public int getIntProperty(Props prop)
    {
        // RESTRICTED_QUEUE_THREAD_NO, PRIORITY and JMS_DELIVERY_DELAY are the INT constants
        // accepted here.
        if (prop.getType() != PropType.INT)
            throw new IfsRuntimeException("Batch Processor Queue Message property '&1' is not of type INT", 
                                                                new String[]{prop.name().toLowerCase()});
        String value = values[prop.ordinal()];
        return Str.isEmpty(value) ? 0 : Integer.parseInt(value);
    }
    
    /**
     * Writes one name=value line per field and constant; unset slots appear as "null".
     */
    public String formatDebugMessage()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("messageSeqNo=").append(messageSeqNo).append('\n');
        buf.append("nodeId=").append(nodeId).append('\n');
        for (Props prop : Props.values())
        {
            buf.append(prop.name()).append('=').append(values[prop.ordinal()]).append('\n');
        }
        
        return buf.toString();
    }
    
    public final long messageSeqNo;
    public final String nodeId;
    
    /**
     * Sized from the enum, so adding a constant adds a slot without other changes.
     */
    private final String[] values = new String[Props.values().length];
}
