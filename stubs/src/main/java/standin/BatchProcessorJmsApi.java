/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Batch_Processor_Jms_API as H2 aliases
 * (schema Batch_Processor_Jms_API, see standin/schema.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Batch_Processor_Jms_API: posts JMS messages through the batch_processor_queue table.
 */
public final class BatchProcessorJmsApi
{
   /**
    * The parameters of Send_Jms_Message in their positional order (= BatchProcQueueMessage.Props order, lower case,
    * with the trailing '_' of the PL/SQL parameter names). A call in named notation (x_ => ?) is turned into a
    * positional call by placing each value at the index of its name here, null for the absent ones.
    */
   public static final String[] PARAMETERS = {
      "method_", "queue_", "application_message_id_", "group_name_", "instance_name_", "parameter_name_",
      "execution_mode_", "restricted_queue_thread_no_", "restricted_queue_check_", "restricted_queue_name_",
      "restricted_queue_type_", "reader_message_id_", "priority_", "jms_queue_name_", "jms_delivery_delay_",
      "property_group_", "admin_method_", "admin_value_"
   };

   static final int METHOD = 0, QUEUE = 1, APPLICATION_MESSAGE_ID = 2, EXECUTION_MODE = 6, RESTRICTED_QUEUE_THREAD_NO = 7,
         RESTRICTED_QUEUE_NAME = 9, RESTRICTED_QUEUE_TYPE = 10, JMS_QUEUE_NAME = 13;

   private static final String COLUMNS = "method, queue, application_message_id, group_name, instance_name, parameter_name, "
         + "execution_mode, restricted_queue_thread_no, restricted_queue_check, restricted_queue_name, restricted_queue_type, "
         + "reader_message_id, priority, jms_queue_name, jms_delivery_delay, property_group, admin_method, admin_value";

   private BatchProcessorJmsApi()
   {
   }

   /**
    * Send_Jms_Message(method_ => ?, queue_ => ?, ...): called in named notation, so the storage stand-in hands the
    * names as written and their values; each value is placed at the index of its name in PARAMETERS (null for the
    * absent ones) and a batch_processor_queue row is inserted.
    */
   public static void sendJmsMessage(Connection c, String[] names, String[] values) throws SQLException
   {
      String[] row = new String[PARAMETERS.length];
      for (int i = 0; i < names.length; i++)
      {
         int index = Arrays.asList(PARAMETERS).indexOf(names[i].toLowerCase());
         if (index < 0)
            throw new SQLException("Send_Jms_Message has no parameter " + names[i]);
         row[index] = values[i];
      }
      insert(c, row);
   }

   /**
    * Send_Response_Message(message_id_, state_, message_body_seq_no_): the answer to a synchronous (outbound invoke)
    * message, stored in batch_processor_response; the state is taken as client or database value and stored as the latter.
    */
   public static void sendResponseMessage(Connection c, String messageId, String state, String messageBodySeqNo) throws SQLException
   {
      Database.update(c, "INSERT INTO batch_processor_response(message_id, state, message_body_seq_no) VALUES (?, ?, ?)",
            messageId, Enums.of(Enums.MESSAGE_STATE_TYPES).db(state), messageBodySeqNo == null ? null : Long.valueOf(messageBodySeqNo.trim()));
   }

   /**
    * Inserts a batch_processor_queue row with the 18 values (PARAMETERS order). A message to a topic (jms_queue_name
    * ending with "Topic") goes to node '*' (every node); any other to the registered node with the lowest load
    * factor (its cluster in cluster_name), or to '*' when no node is registered. Method defaults to '*'.
    * @return the message_seq_no of the new row
    */
   static long insert(Connection c, String[] values) throws SQLException
   {
      String node = "*";
      String cluster = null;
      String jmsQueue = values[JMS_QUEUE_NAME];
      if (jmsQueue == null || !jmsQueue.endsWith("Topic"))
      {
         try (PreparedStatement ps = c.prepareStatement("SELECT node_id, cluster_name FROM connect_node ORDER BY load_factor, last_update DESC, node_id");
              ResultSet rs = ps.executeQuery())
         {
            if (rs.next())
            {
               node = rs.getString(1);
               cluster = rs.getString(2);
            }
         }
      }
      long seqNo = Database.nextval(c, "BATCH_PROCESSOR_QUEUE_SEQ");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO batch_processor_queue_tab(node_id, message_seq_no, " + COLUMNS
            + ", cluster_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
      {
         ps.setString(1, node);
         ps.setLong(2, seqNo);
         for (int i = 0; i < PARAMETERS.length; i++)
         {
            String v = values[i];
            if (i == METHOD && v == null)
               v = "*";
            ps.setString(i + 3, v == null ? null : v);
         }
         ps.setString(PARAMETERS.length + 3, cluster);
         ps.executeUpdate();
      }
      ConnectNodeApi.notifyWaiters();
      return seqNo;
   }
}
