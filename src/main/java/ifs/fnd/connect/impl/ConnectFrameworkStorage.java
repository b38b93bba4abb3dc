/*
 * Wraps the database calls of the connect framework: PL/SQL procedures and functions for queue
 * control, reader messages, node registration and the batch processor queue, plus queries for
 * properties, printer mappings and stored binary files, and a bulk insert of message statistics.
 * Most public methods follow one pattern: get a PL/SQL connection from the current server context
 * through getConnection, create a statement, bind parameters in the order of the ? placeholders,
 * prepare, then execute, with try-with-resources closing statement and connection. Function calls
 * define the OUT result first so it fills the leading "? :=" placeholder and is read back at
 * position 1. Batch processor queue rows are mapped through the BatchProcQueueMessage.Props enum,
 * whose order drives both the selected column list and the column positions read back. Statistic
 * spooling measures the offset between the database clock and the JVM clock once, then shifts
 * every timestamp by it before batch-inserting.
 */
package ifs.fnd.connect.impl;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndOracleStatementForOracle;
import ifs.fnd.sf.storage.FndResultSet;
import ifs.fnd.sf.storage.FndStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * PLSQL database storage for connect objects.
 */
public final class ConnectFrameworkStorage 
{
   //select constants
   private static final String SELECT_CONNECT_PROPERTIES = 
      "select property_name, property_value " +
      "from jsf_property " +
      "where property_group_db = 'IFS'";
   
   /**
    * Single-row read of the database clock, used by getDatabaseTimeMillis to compare database time
    * against JVM time.
    */
   private static final String GET_DATABASE_TIMESTAMP =
      "SELECT SYSTIMESTAMP FROM dual";
   
   //insert constants
   private static final String INSERT_APP_MSG_STAT = 
      "INSERT INTO " +
      "application_message_stat_tab" +
      "(application_message_id, " +
      "stat_type, " +
      "stat_category, "+
      "start_timestamp, " +
      "end_timestamp, " +
      "rowversion) " +
      "VALUES" +
      "(?, ?, ?, ?, ?, 1)";
   
   //call constants
   private static final String STOP_QUEUE = 
      "BEGIN App_Message_Processing_API.Stop_Queue(?); END;";
   
   /**
    * Procedure taking only the queue name, bound by releaseSuspendedMessages.
    */
   private static final String RELEASE_SUSPENDED_MESSAGES = 
      "BEGIN App_Message_Processing_API.Release_Suspended_Messages_(?); END;";
   
   /**
    * Function call: the first ? is the return value, so isQueueStopped defines its OUT parameter
    * before the queue name to keep positions aligned.
    */
   private static final String IS_QUEUE_STOPPED = 
      "BEGIN ? := App_Message_Processing_API.Is_Queue_Stopped_(?); END;";
   
   /**
    * Takes a single numeric application message id, bound through the long overload of
    * defineInParameter.
    */
   private static final String RAISE_MISSING_APP_MSG_EVENT = 
      "BEGIN App_Message_Processing_API.Raise_Missing_App_Msg_Event_(?); END;";
   
   /**
    * Four IN values bound in order: message text, reader, message id, and the disable flag as the
    * text TRUE or FALSE.
    */
   private static final String RAISE_READER_PROC_ERR_EVENT =
      "BEGIN Connect_Reader_Queue_API.Raise_Reader_Proc_Err_Event__(?, ?, ?, ?); END;";
   
   /**
    * The fourth placeholder receives the raw message body bytes, bound without the typed helper
    * overloads.
    */
   private static final String NEW_MESSAGE = 
      "BEGIN Connect_Reader_Queue_API.New_Message__(?, ?, ?, ?); END;";
   
   private static final String UPDATE_STATE = 
      "BEGIN Connect_Reader_Queue_API.Update_State__(?); END;";
   
   /**
    * Binds the reader name first, then the message id; order must match the procedure's parameter
    * list.
    */
   private static final String DELETE_MESSAGE = 
      "BEGIN Connect_Reader_Queue_API.Delete_Message__(?, ?); END;";
   
   private static final String DISABLE_READER = 
      "BEGIN Connect_Reader_Queue_API.Disable_Reader(?); END;";
   
   /**
    * Three IN values: message id, state, and the body sequence number passed as text.
    */
   private static final String SEND_RESPONSE_AQ_MESSAGE = 
      "BEGIN Batch_Processor_Jms_API.Send_Response_Message(?, ?, ?); END;";
   
   private static final String QUEUE_PARAMETER_CHANGED =
      "BEGIN App_Message_Processing_API.Queue_Parameter_Changed_(?, ?); END;";
   
   /**
    * Function call whose text result is compared with "TRUE"; queue type, name and thread number
    * follow the OUT placeholder.
    */
   private static final String LOCK_RESTRICTED_QUEUE =
      "BEGIN ? := App_Message_Processing_API.Lock_Restricted_Queue_(?, ?, ?); END;";
   
   /**
    * Besides the reader name, binds the JVM's current time in milliseconds and the server name
    * constant.
    */
   private static final String LOCK_READER_TIMER =
      "BEGIN ? := App_Message_Processing_API.Lock_Reader_Timer_(?, ?, ?); END;";
   
   private static final String SET_ERROR = 
      "BEGIN App_Message_Processing_API.Set_Error_(?, ?, ?); END;";
   
   /**
    * Four IN placeholders followed by an OUT blob at position 5, which getBlobData reads with
    * getBinary(5).
    */
   private static final String GET_BLOB_DATA_FOR_REST =
      "BEGIN Plsql_Rest_Sender_API.Get_Blob_Item(?, ?, ?, ?, ?); END;";
   
   /**
    * Function call whose single text result is returned as is, including null.
    */
   private static final String DECRYPT =
      "BEGIN ? := Connect_Config_API.Decrypt_(?); END;";
   
   /**
    * Shared parameter shape with UPDATE_CONNECT_NODE: node id, cluster name, then a double load
    * factor.
    */
   private static final String REGISTER_CONNECT_NODE =
      "BEGIN Connect_Node_API.Register_Node_(?, ?, ?); END;";
   
   private static final String UNREGISTER_CONNECT_NODE =
      "BEGIN Connect_Node_API.Unregister_Node_(?); END;";
   
   private static final String UPDATE_CONNECT_NODE =
      "BEGIN Connect_Node_API.Update_Node_(?, ?, ?); END;";
   
   /**
    * Used for messages not in Invoke mode. The node id is bound twice: the first matches rows for
    * this node or the wildcard '*', the second subtracts rows already recorded as sent to this
    * node. Rows come back in ascending sequence order.
    */
   private static final String BATCH_PROC_QUEUE_POST_WHERE_STMT = 
         "where message_seq_no in (select message_seq_no " +
          "from batch_processor_queue " +
          "where node_id in ( ?, '*') " +
          "minus " +
          "select message_seq_no " +
          "from batch_processor_queue_sent " +
          "where node_id = ? ) " +
          "and (execution_mode is null or execution_mode <> 'Invoke') " +
          "order by message_seq_no";
   
   /**
    * Invoke-mode variant: only rows addressed exactly to this node qualify, with no wildcard
    * match, and execution_mode must equal 'Invoke'.
    */
   private static final String BATCH_PROC_QUEUE_INVOKE_WHERE_STMT = 
         "where message_seq_no in (select message_seq_no " +
          "from batch_processor_queue " +
          "where node_id = ? " +
          "minus " +
          "select message_seq_no " +
          "from batch_processor_queue_sent " +
          "where node_id = ? ) " +
          "and execution_mode = 'Invoke' " +
          "order by message_seq_no";
   
   /**
    * Three IN values: node id, the invoke flag as TRUE or FALSE, and an integer timeout.
    */
   private static final String WAIT_FOR_NOTIFICATION = 
         "BEGIN Connect_Node_API.Wait_For_Notification_(?, ?, ?); END;";
   
   /**
    * Function call; lockBatchProcQueueMsg reports success only when the returned text is exactly
    * "TRUE".
    */
   private static final String LOCK_BATCH_PROC_QUEUE_MSG =
      "BEGIN ? := Batch_Processor_Queue_API.Lock_Message_(?); END;";
   
   private static final String BATCH_PROC_QUEUE_MSG_SENT =
      "BEGIN Batch_Processor_Queue_API.Message_Sent_(?, ?); END;";
   
   private static final String REMOVE_BATCH_PROC_QUEUE_MSG =
      "BEGIN Batch_Processor_Queue_API.Remove_Message_(?); END;";
   
   /**
    * The single bound value is an age in seconds, passed from an int through the long overload.
    */
   private static final String CLEANUP_CONNECT_NODES =
      "BEGIN Connect_Node_API.Cleanup_Nodes_(?); END;";
   
   private static final String CLEANUP_TOPIC_MESSAGES =
      "BEGIN Batch_Processor_Queue_API.Cleanup_Topic_Messages_(?); END;";
   
   /**
    * Has no placeholders, so cleanupSentMessages binds nothing before preparing it.
    */
   private static final String CLEANUP_SENT_MESSAGES =
      "BEGIN Batch_Processor_Queue_API.Cleanup_Sent_Messages_; END;";
   
   private static final String INIT_JSF_PROPERTIES =
      "BEGIN Jsf_Property_API.Init_(?, ?); END;";
   
   /**
    * Three binds in order: cluster name, node id, age in seconds. Wildcard '*' rows and rows with
    * is_locked 'TRUE' are excluded; results are ordered by sequence number.
    */
   private static final String BATCH_PROC_QUEUE_OLD_WHERE_STMT = 
      "where node_id <> '*' and cluster_name = ? and (node_id = ? or age_in_seconds > ? )" +
         "and is_locked = 'FALSE' order by message_seq_no";
   
   /**
    * Sorted by property name so getJsfProperties produces its lines in a stable order.
    */
   private static final String SELECT_JSF_PROPERTIES =
      "select property_name, property_value " +
         "from jsf_property " +
         "where property_group_db = ? order by property_name";
   
   /**
    * Two binds in order: group name, then instance name; only the first matching row is read by
    * getCustomJar.
    */
   private static final String SELECT_CUSTOM_JAR =
      "select jar_file from custom_connector_library " +
          "where group_name = ? and instance_name = ?";
   
   /**
    * Each row becomes one entry of the map returned by getPrinterMappings, keyed by logical
    * printer id.
    */
   private static final String SELECT_PRINTER_MAPPINGS =
      "select logical_printer_id, physical_printer from printer_mapping " +
          "where template_instance_name = ?";
   
   /**
    * Like the following SELECT constants, takes one instance-name bind and yields one binary
    * column, the shape getBinaryFile requires.
    */
   private static final String SELECT_TRANSFORMER_FILE = 
      "select trans_file_content from connect_transformer " +
          "where instance_name = ?";
   
   /**
    * Read through getBinaryFile; no matching row gives null.
    */
   private static final String SELECT_ENVELOPE_FILE =
      "select envelope_file_content from connect_envelope " +
          "where instance_name = ?";
   
   /**
    * Reader-side counterpart of SELECT_KNOWNHOSTS_FILE_BLOB_FOR_SFTP_SENDER, same column read from
    * connect_reader.
    */
   private static final String SELECT_KNOWNHOSTS_FILE_FOR_SFTP_READER =
      "select knownhosts_content from connect_reader " +
             "where instance_name = ?";

   /**
    * Reader-side private key content, fetched through getBinaryFile by instance name.
    */
   private static final String SELECT_PRV_KEY_FILE_BLOB_FOR_SFTP_READER =
      "select prvkey_content from connect_reader " +
             "where instance_name = ?";
   
   /**
    * Sender-side known-hosts content, fetched through getBinaryFile by instance name.
    */
   private static final String SELECT_KNOWNHOSTS_FILE_BLOB_FOR_SFTP_SENDER =
      "select knownhosts_content from connect_sender " +
             "where instance_name = ?";

   /**
    * Sender-side private key content, fetched through getBinaryFile by instance name.
    */
   private static final String SELECT_PRV_KEY_FILE_BLOB_FOR_SFTP_SENDER =
      "select prvkey_content from connect_sender " +
             "where instance_name = ?";


   /**
    * Extended class of FndOracleStatement that makes 
    * the underlying Oracle statement available.
    */
   static class ExtendedFndStatement extends FndOracleStatementForOracle
   {
      /**
       * Builds the wrapper on the given connection; the inherited protected field stmt is then
       * exposed so spoolApplicationMessageStat can use plain JDBC batching (addBatch,
       * executeBatch, clearBatch) on it.
       */
      ExtendedFndStatement(FndConnection conn)
      {
         super(conn);
      }
      
      /**
       * Returns the underlying JDBC statement; it is only meaningful after prepare has been called
       * on this wrapper.
       */
      PreparedStatement getPreparedStatement()
      {
         return stmt;
      }
   }
   
   
   /**
    * Loads every name/value pair of the fixed property group into a map and returns it read-only.
    * When a name appears twice the later row wins; no rows give an empty map. SQLException is
    * rethrown as SystemException carrying its message.
    */
   public static Map<String, String> getConnectProperties() throws IfsException
   {
      Map<String, String> map = new HashMap<String, String>();
      
      try (FndConnection conn = getConnection())
      {
         try (FndStatement stmt = conn.createStatement())
         {
            stmt.prepare(SELECT_CONNECT_PROPERTIES);
            stmt.executeQuery();
            
            FndResultSet rs = stmt.getFndResult();
            while (rs.next())
            {
               map.put(stmt.getText(1), stmt.getText(2));
            }
         }
         catch (SQLException e)
         {
            throw new SystemException(e, e.getMessage());
         }
      }
      
      return Collections.unmodifiableMap(map);
   }
   
   
   /**
    * Calls the stop procedure for one queue on its own connection; nothing is returned.
    */
   public static void stopQueue(String queue) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Queue", queue);
         
         stmt.prepareCall(STOP_QUEUE);
         stmt.execute();
      }
   }
   
   
   public static void releaseSuspendedMessages(String queue) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Queue", queue);
         
         stmt.prepareCall(RELEASE_SUSPENDED_MESSAGES);
         stmt.execute();
      }
   }
   
   
   /**
    * The OUT parameter is defined first so it sits at position 1; the result is true only for the
    * exact text "TRUE", so null or any other value gives false.
    */
   public static boolean isQueueStopped(String queue) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         stmt.defineOutParameter("Result", FndSqlType.TEXT);
         defineInParameter(stmt, "Queue", queue);
         
         stmt.prepareCall(IS_QUEUE_STOPPED);
         stmt.execute();
         
         return "TRUE".equals(stmt.getText(1));
      }
   }
   
   
   /**
    * Passes the id through the long overload of defineInParameter before calling the event
    * procedure.
    */
   public static void raiseMissingAppMsgEvent(long applicationMessageId) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "ApplicationMessageId", applicationMessageId);
         
         stmt.prepareCall(RAISE_MISSING_APP_MSG_EVENT);
         stmt.execute();
      }   
   }
   
   
   /**
    * The boolean stopReader is converted to the text "TRUE" or "FALSE" because the PL/SQL
    * parameter is bound as text.
    */
   public static void raiseReaderProcessingErrorEvent(String message, 
         String reader, 
         String messageId,
         boolean stopReader)
      throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Message", message);
         defineInParameter(stmt, "Reader", reader);
         defineInParameter(stmt, "MessageId", messageId);
         defineInParameter(stmt, "DisableReader", stopReader ? "TRUE" : "FALSE");
         
         stmt.prepareCall(RAISE_READER_PROC_ERR_EVENT);
         stmt.execute();
      }   
   }
   
   
   /**
    * Stores one incoming reader message; the first three values use the String helper, while the
    * body is bound directly as bytes.
    */
   public static void newMessage(String reader, 
         String messageId, 
         String messageName, 
         byte[] messageBody)
      throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Reader", reader);
         defineInParameter(stmt, "MessageId", messageId);
         defineInParameter(stmt, "MessageName", messageName);
         // Bound with FndSqlValue directly because the helper overloads cover only String, long
         // and double.
         stmt.defineInParameter(new FndSqlValue("MessageBody", messageBody));
         
         stmt.prepareCall(NEW_MESSAGE);
         stmt.execute();
      }
   }
   
   
   /**
    * Single numeric bind, then the state update procedure runs with no result read back.
    */
   public static void updateState(long seqNo) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "SeqNo", seqNo);
         
         stmt.prepareCall(UPDATE_STATE);
         stmt.execute();
      }
   }
   
   
   /**
    * Deletes one reader message identified by reader name and message id, bound in that order.
    */
   public static void deleteMessage(String reader, String messageId) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Reader", reader);
         defineInParameter(stmt, "MessageId", messageId);
         
         stmt.prepareCall(DELETE_MESSAGE);
         stmt.execute();
      }
   }
   
   
   public static void disableReader(String reader) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Reader", reader);
         
         stmt.prepareCall(DISABLE_READER);
         stmt.execute();
      }
   }
   
   /**
    * Sends a response through the batch processor procedure; the body sequence number is passed as
    * decimal text, so 42 is bound as "42".
    */
   public static void sendRespAqMessage(String messageId, String state, long bodySeqNo) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "MessageId", messageId);
         defineInParameter(stmt, "State", state);
         defineInParameter(stmt, "MessageBodySeqNo", String.valueOf(bodySeqNo));
         
         stmt.prepareCall(SEND_RESPONSE_AQ_MESSAGE);
         stmt.execute();
      }
   }
   
   
   /**
    * Binds queue name then parameter name for the change notification procedure.
    */
   public static void queueParameterChanged(String queue, String parameterName) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Queue", queue);
         defineInParameter(stmt, "ParameterName", parameterName);
         
         stmt.prepareCall(QUEUE_PARAMETER_CHANGED);
         stmt.execute();
      }
   }
   
   
   /**
    * queueThreadNo widens from int to long and uses that overload. Returns true only when the
    * function yields exactly "TRUE".
    */
   public static boolean lockRestrictedQueue(String queueType, String queueName,
         int queueThreadNo)
      throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         stmt.defineOutParameter("Result", FndSqlType.TEXT);
         defineInParameter(stmt, "QueueType", queueType);
         defineInParameter(stmt, "QueueName", queueName);
         defineInParameter(stmt, "QueueThreadNo", queueThreadNo);
         
         stmt.prepareCall(LOCK_RESTRICTED_QUEUE);
         stmt.execute();
         
         return "TRUE".equals(stmt.getText(1));
      }
   }
   
   
   /**
    * The timestamp bound is System.currentTimeMillis(), JVM time rather than database time. The
    * result is true only for the exact text "TRUE".
    */
   public static boolean lockReaderTimer(String readerName) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         stmt.defineOutParameter("Result", FndSqlType.TEXT);
         defineInParameter(stmt, "ReaderName", readerName);
         defineInParameter(stmt, "Timestamp", System.currentTimeMillis());
         defineInParameter(stmt, "ServerName", IfsConstants.IFS_MWS_SERVER);
         
         stmt.prepareCall(LOCK_READER_TIMER);
         stmt.execute();
         
         return "TRUE".equals(stmt.getText(1));
      }
   }
   
   
   /**
    * Binds object id, object version and error text in the order the Set_Error_ call expects.
    */
   public static void setError(String objId, String objVer, String errMsg) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "ObjId", objId);
         defineInParameter(stmt, "ObjVersion", objVer);
         defineInParameter(stmt, "ErrorText", errMsg);
         
         stmt.prepareCall(SET_ERROR);
         stmt.execute();
      }
   }
   
   
   /**
    * The load factor is bound through the double overload; register and update share this
    * parameter order.
    */
   public static void registerConnectNode(String nodeId, String clusterName, double loadFactor) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "NodeID", nodeId);
         defineInParameter(stmt, "ClusterName", clusterName);
         defineInParameter(stmt, "LoadFactor", loadFactor);
         
         stmt.prepareCall(REGISTER_CONNECT_NODE);
         stmt.execute();
      }   
   }
   
   
   /**
    * Unregisters a node by id with a single bind.
    */
   public static void unregisterConnectNode(String nodeId) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "NodeID", nodeId);
         
         stmt.prepareCall(UNREGISTER_CONNECT_NODE);
         stmt.execute();
      }
   }
   
   
   /**
    * Same bind order as registerConnectNode: node id, cluster name, load factor.
    */
   public static void updateConnectNode(String nodeId, String clusterName, double loadFactor) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "NodeID", nodeId);
         defineInParameter(stmt, "ClusterName", clusterName);
         defineInParameter(stmt, "LoadFactor", loadFactor);
         
         stmt.prepareCall(UPDATE_CONNECT_NODE);
         stmt.execute();
      }
   }
   
   
   /**
    * Builds "select node_id, message_seq_no" followed by every Props name in lower case in
    * declaration order, then the given where clause. With props A and B it gives "select node_id,
    * message_seq_no, a, b from batch_processor_queue where ...". That order must match the column
    * positions read in newBatchProcQueueMessage.
    */
   private static String buildBatchProcQueueStmt(String whereClause)
   {
      StringBuilder buf = new StringBuilder();
      
      buf.append("select node_id, message_seq_no");
      
      for (BatchProcQueueMessage.Props prop : BatchProcQueueMessage.Props.values())
      {
         buf.append(", ").append(prop.name().toLowerCase());
      }
      
      buf.append(" from batch_processor_queue ");
      buf.append(whereClause);
      
      return buf.toString();
   }
   
   
   /**
    * Reads the current result row: column 1 is the node id, column 2 the sequence number, and each
    * prop sits at its ordinal plus 3. The getter is chosen by the prop's PropType; any other type
    * raises SystemException.
    */
   private static BatchProcQueueMessage newBatchProcQueueMessage(FndStatement stmt) throws IfsException
   {
      BatchProcQueueMessage msg = new BatchProcQueueMessage(stmt.getText(1), stmt.getLong(2));
      
      for (BatchProcQueueMessage.Props prop : BatchProcQueueMessage.Props.values())
      {
         // Offset 3 skips the two leading columns, so a prop with ordinal 0 is read from column 3.
         int pos = prop.ordinal() + 3;
         BatchProcQueueMessage.PropType type = prop.getType();
         
         switch (type)
         {
            case TEXT: msg.setProperty(prop, stmt.getText(pos)); break;
            case LONG: msg.setProperty(prop, stmt.getLong(pos)); break;
            case INT:  msg.setProperty(prop, stmt.getInt(pos));  break;
            case BOOL: msg.setProperty(prop, stmt.getBoolean(pos)); break;
            default: throw new SystemException("Unrecognized type [&1]", type.toString());
         }
      }
      
      return msg;
   }
   
   
   /**
    * Runs on the caller's connection, which stays open; only the statement is closed here. Returns
    * matching messages in sequence order, or an empty list when none qualify.
    */
   public static List<BatchProcQueueMessage> getBatchProcQueueMessages(FndConnection conn, String nodeId, boolean isInvoke)
      throws IfsException
   {
      List<BatchProcQueueMessage> list = new ArrayList<BatchProcQueueMessage>();
      
      try
      {
         try (FndStatement stmt = conn.createStatement())
         {
            // Bound twice because both where clauses use the node id in two placeholders, first
            // for the target match and then for the sent-message subtraction.
            defineInParameter(stmt, "NodeID", nodeId);
            defineInParameter(stmt, "NodeID", nodeId);
            
            stmt.prepare(buildBatchProcQueueStmt(isInvoke ? BATCH_PROC_QUEUE_INVOKE_WHERE_STMT : BATCH_PROC_QUEUE_POST_WHERE_STMT));
            stmt.executeQuery();
            
            FndResultSet rs = stmt.getFndResult();
            while (rs.next())
            {
               list.add(newBatchProcQueueMessage(stmt));
            }
         }
         
         return list;
      }
      catch (SQLException e)
      {
         throw new SystemException(e, e.getMessage());
      }
   }
   
   
   /**
    * Runs on the caller's connection and leaves it open, as getBatchProcQueueMessages does; the
    * invoke flag is passed as TRUE or FALSE text.
    */
   public static void waitForNotification(FndConnection conn, String nodeId, boolean isInvoke, int timeout)
      throws IfsException
   {
      try (FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "NodeID", nodeId);
         defineInParameter(stmt, "Invoke", isInvoke ? "TRUE" : "FALSE");
         defineInParameter(stmt, "Timeout", timeout);
         
         stmt.prepareCall(WAIT_FOR_NOTIFICATION);
         stmt.execute();
      }
   }
   
   
   /**
    * Returns true only when the lock function yields exactly "TRUE"; any other text or null gives
    * false.
    */
   public static boolean lockBatchProcQueueMsg(long messageSeqNo) throws IfsException 
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         stmt.defineOutParameter("Result", FndSqlType.TEXT);
         defineInParameter(stmt, "MessageSeqNo", messageSeqNo);
         
         stmt.prepareCall(LOCK_BATCH_PROC_QUEUE_MSG);
         stmt.execute();
   
         return "TRUE".equals(stmt.getText(1));
      }
   } 
   
   
   /**
    * Binds node id then sequence number so the pair is recorded as sent for that node.
    */
   public static void batchProcQueueMsgSent(String nodeId, long messageSeqNo) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "NodeId", nodeId);
         defineInParameter(stmt, "MessageSeqNo", messageSeqNo);
         
         stmt.prepareCall(BATCH_PROC_QUEUE_MSG_SENT);
         stmt.execute();
      }
   }
   
   
   /**
    * Removes one queue message by its sequence number with a single long bind.
    */
   public static void removeBatchProcQueueMsg(long messageSeqNo) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "MessageSeqNo", messageSeqNo);
         
         stmt.prepareCall(REMOVE_BATCH_PROC_QUEUE_MSG);
         stmt.execute();
      }
   }
   
   
   /**
    * ageInSec widens to long; the procedure is given the age threshold only.
    */
   public static void cleanupConnectNodes(int ageInSec) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Age", ageInSec);
         
         stmt.prepareCall(CLEANUP_CONNECT_NODES);
         stmt.execute();
      }
   }
   
   
   /**
    * Same age-only bind as cleanupConnectNodes, aimed at the topic-message cleanup procedure.
    */
   public static void cleanupTopicMessages(int ageInSec) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "Age", ageInSec);
         
         stmt.prepareCall(CLEANUP_TOPIC_MESSAGES);
         stmt.execute();
      }
   }
   
   
   /**
    * No parameters are defined because the call text contains no placeholders.
    */
   public static void cleanupSentMessages() throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         stmt.prepareCall(CLEANUP_SENT_MESSAGES);
         stmt.execute();
      }
   }
   
   
   /**
    * Selects messages of one cluster using BATCH_PROC_QUEUE_OLD_WHERE_STMT, with three binds in
    * the order cluster, node id, age. Uses its own connection and returns rows in sequence order,
    * or an empty list.
    */
   public static List<BatchProcQueueMessage> getOldBatchProcQueueMessages(String clusterId, int age) throws IfsException
   {
      List<BatchProcQueueMessage> list = new ArrayList<BatchProcQueueMessage>();
      
      try (FndConnection conn = getConnection())
      {
         try (FndStatement stmt = conn.createStatement())
         {
            defineInParameter(stmt, "ClusterName", clusterId);
            defineInParameter(stmt, "NodeId", "?");
            defineInParameter(stmt, "Age", age);
            
            stmt.prepare(buildBatchProcQueueStmt(BATCH_PROC_QUEUE_OLD_WHERE_STMT));
            stmt.executeQuery();
            
            FndResultSet rs = stmt.getFndResult();
            while (rs.next())
            {
               list.add(newBatchProcQueueMessage(stmt));
            }
         }
         catch (SQLException e)
         {
            throw new SystemException(e, e.getMessage());
         }                  
      }
      
      return list;
   }
   
   
   /**
    * Joins the group's properties into "name=value" lines, each ending in a newline; rows (a,1)
    * and (b,2) give "a=1\nb=2\n". No rows give an empty string, and a null value is appended as
    * the text "null".
    */
   public static String getJsfProperties(String group) throws IfsException
   {
      StringBuilder buf = new StringBuilder();
      
      try (FndConnection conn = getConnection())
      {
         try (FndStatement stmt = conn.createStatement())
         {
            defineInParameter(stmt, "PropertyGroup", group);
            
            stmt.prepare(SELECT_JSF_PROPERTIES);
            stmt.executeQuery();
            
            FndResultSet rs = stmt.getFndResult();
            
            while (rs.next())
            {
               buf.append(stmt.getText(1)).append('=').append(stmt.getText(2)).append('\n');
            }
         }
         catch (SQLException e)
         {
            throw new SystemException(e, e.getMessage());
         }
      }
      
      return buf.toString();
   }
   
   
   /**
    * Passes the group and the properties text unchanged to the Init_ procedure.
    */
   public static void initJsfProperties(String group, String properties) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "PropertyGroup", group);
         defineInParameter(stmt, "Properties", properties);
         
         stmt.prepareCall(INIT_JSF_PROPERTIES);
         stmt.execute();
      }
   }
   
   
   /**
    * Builds a named-notation call containing only props whose string value is non-null. With A
    * null, B "x" and C "y" the text becomes "...Send_Jms_Message(b_ => ?, c_ => ?); END;". Each
    * bind is defined in the same iteration that appends its placeholder, which keeps bind order
    * and placeholder order identical.
    */
   public static void sendJmsMessage(BatchProcQueueMessage msg) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         StringBuilder buf = new StringBuilder();
         buf.append("BEGIN Batch_Processor_Jms_API.Send_Jms_Message(");
         boolean first = true;
         
         for (BatchProcQueueMessage.Props prop : BatchProcQueueMessage.Props.values())
         {
            String value = msg.getStringProperty(prop);
            
            if (value != null)
            {
               String name = prop.name().toLowerCase();
               
               defineInParameter(stmt, name, value);
               
               // A separator is written only before the second and later included props, so no
               // leading comma appears.
               if (!first)
               {
                  buf.append(", ");
               }
               
               buf.append(name).append("_ => ?");
               first = false;
            }
         }
         
         buf.append("); END;");
         
         stmt.prepareCall(buf.toString());
         stmt.execute();
      }
   }
   
   
   /**
    * Returns the text result of the decrypt function read from position 1.
    */
   public static String decrypt(String text) throws IfsException
   {
      try (FndConnection conn = getConnection();
            FndStatement stmt = conn.createStatement())
      {
         stmt.defineOutParameter("Result", FndSqlType.TEXT);
         defineInParameter(stmt, "Text", text);
         
         stmt.prepareCall(DECRYPT);
         stmt.execute();
         
         return stmt.getText(1);
      }
   }
   
   
   /**
    * The method name is spliced into the call text, and the data is bound as its single argument.
    * The result is defined as LONG_TEXT and read with getLongText.
    */
   public static String executePlsqlMethod(String method, String data) throws IfsException
   {
      try (FndConnection conn = getConnection();
            FndStatement stmt = conn.createStatement())
      {
         stmt.defineOutParameter("Result", FndSqlType.LONG_TEXT);
         stmt.defineInParameter(new FndSqlValue("Data", data, true, true));
         
         stmt.prepareCall("BEGIN ? := " + method + "(?); END;");
         stmt.execute();
         
         return stmt.getLongText(1);
      }
   }
   
   
   /**
    * Returns the jar bytes from the first matching row, or null when no row matches. SQLException
    * is rethrown as SystemException.
    */
   public static byte[] getCustomJar(String groupName, String instanceName) throws IfsException
   {
      try (FndConnection conn = getConnection())
      {
         try (FndStatement stmt = conn.createStatement())
         {
            defineInParameter(stmt, "GroupName", groupName);
            defineInParameter(stmt, "InstanceName", instanceName);
            
            stmt.prepare(SELECT_CUSTOM_JAR);
            stmt.executeQuery();
            
            FndResultSet rs = stmt.getFndResult();
            
            if (rs.next())
            {
               return stmt.getBinary(1);
            }
         }
         catch (SQLException e)
         {
            throw new SystemException(e, e.getMessage());
         }
      }
      
      return null;
   }
   
   
   /**
    * Maps logical printer id to physical printer for one template instance; duplicate ids keep the
    * last row, and the map is returned read-only.
    */
   public static Map<String, String> getPrinterMappings(String instanceName) throws IfsException
   {
      Map<String, String> map = new HashMap<String, String>();
      
      try (FndConnection conn = getConnection())
      {
         try (FndStatement stmt = conn.createStatement())
         {
            defineInParameter(stmt, "InstanceName", instanceName);
            
            stmt.prepare(SELECT_PRINTER_MAPPINGS);
            stmt.executeQuery();
            
            FndResultSet rs = stmt.getFndResult();
            while (rs.next())
            {
               map.put(stmt.getText(1), stmt.getText(2));
            }
         }
         catch (SQLException e)
         {
            throw new SystemException(e, e.getMessage());
         }
      }
      
      return Collections.unmodifiableMap(map);
   }
   
   /**
    * Shared by the six file getters: the query must take exactly one instance-name bind and return
    * the binary content in column 1. Only the first row is read, and no row gives null.
    */
   private static byte[] getBinaryFile(String instName, String select) throws IfsException
   {
      try (FndConnection conn = getConnection())
      {
         try (FndStatement stmt = conn.createStatement())
         {
            defineInParameter(stmt, "InstanceName", instName);
            
            stmt.prepare(select);
            stmt.executeQuery();
            
            FndResultSet rs = stmt.getFndResult();
            
            if (rs.next())
            {
               return stmt.getBinary(1);
            }
         }
         catch (SQLException e)
         {
            throw new SystemException(e, e.getMessage());
         }
      }
      
      return null;
   }
   
   
   public static byte[] getTransformerFile(String instName) throws IfsException
   {
      return getBinaryFile(instName, SELECT_TRANSFORMER_FILE);   
   }
   
   
   public static byte[] getEnvelopeFile(String instName) throws IfsException
   {
      return getBinaryFile(instName, SELECT_ENVELOPE_FILE); 
   }
   
   
   public static byte[] getKnownHostFileBlobForSftpReader(String instName) throws IfsException
   {
      return getBinaryFile(instName, SELECT_KNOWNHOSTS_FILE_FOR_SFTP_READER); 
   }
   
   
   public static byte[] getPrvKeyFileBlobForSftpReader(String instName) throws IfsException
   {
      return getBinaryFile(instName, SELECT_PRV_KEY_FILE_BLOB_FOR_SFTP_READER); 
   }
   
   
   public static byte[] getKnownHostFileBlobForSftpSender(String instName) throws IfsException
   {
      return getBinaryFile(instName, SELECT_KNOWNHOSTS_FILE_BLOB_FOR_SFTP_SENDER); 
   }
   
   
   public static byte[] getPrvKeyFileBlobForSftpSender(String instName) throws IfsException
   {
      return getBinaryFile(instName, SELECT_PRV_KEY_FILE_BLOB_FOR_SFTP_SENDER); 
   }
   
   
   /**
    * The four IN values fill the first four placeholders, so the OUT blob defined last lands at
    * position 5 and is read with getBinary(5).
    */
   public static byte[] getBlobData(String tableName, String blobField, String keyField, String keyValue) throws IfsException
   {
      try (FndConnection conn = getConnection();
           FndStatement stmt = conn.createStatement())
      {
         defineInParameter(stmt, "TableName", tableName);
         defineInParameter(stmt, "BlobField", blobField);
         defineInParameter(stmt, "KeyField", keyField);
         defineInParameter(stmt, "KeyValue", keyValue);
         stmt.defineOutParameter("BlobValue", FndSqlType.BINARY);
         
         stmt.prepareCall(GET_BLOB_DATA_FOR_REST);
         stmt.execute();
         
         return stmt.getBinary(5);
      }
   }
   
   
   /**
    * Reads SYSTIMESTAMP on the caller's connection and returns it as epoch milliseconds through
    * Timestamp.getTime.
    */
   private static long getDatabaseTimeMillis(FndConnection conn) throws IfsException
   {
      try
      {
         try (FndStatement stmt = conn.createStatement())
         {
            stmt.prepare(GET_DATABASE_TIMESTAMP);
            stmt.setMaxRows(1);
            stmt.executeQuery();
            
            stmt.getFndResult().next();
            
            return stmt.getTimestamp(1).getTime();
         }
      }
      catch (SQLException e)
      {
         throw new SystemException(e, e.getMessage());
      }
   }
   
   
   /**
    * Estimates how far the database clock is ahead of the JVM clock, in ms. The first call warms
    * the connection so setup time does not skew the measured pair.
    */
   private static int computeTimeDiff(FndConnection conn) throws IfsException
   {
      //Make sure connection is established so we don't include
      //connection setup time in the time difference computed below
      getDatabaseTimeMillis(conn);
      
      // The database read is bracketed by two JVM readings; their midpoint approximates the JVM
      // time at the moment of the database read.
      long t1 = System.currentTimeMillis();
      long tdb = getDatabaseTimeMillis(conn);
      long t2 = System.currentTimeMillis();
      
      // Example: t1 = 1000, t2 = 1010, tdb = 1500 gives tavg = 1005 and a result of 495, meaning
      // the database is 495 ms ahead. A negative result means it is behind.
      long tavg = (t1 + t2) / 2;
      
      return (int)(tdb - tavg);
   }
   
   
   /**
    * Executes the queued inserts, logs the elapsed time when info logging is on, then clears the
    * batch so the next group starts empty.
    */
   private static void executeApplicationMessageStatBatch(PreparedStatement ps, int batchSize, Logger log) throws SQLException
   {
      long t1 = System.currentTimeMillis();
            
      ps.executeBatch();
      
      long t2 = System.currentTimeMillis();
      
      if (log.info) log.info("Inserted ApplicationMessageStat batch of size [&1] in [&2] ms", batchSize, t2-t1);
      
      ps.clearBatch();
   }
   
   
   /**
    * Converts epoch milliseconds into a JDBC Timestamp for the insert.
    */
   private static Timestamp toTimestamp(long millis)
   {
      return Timestamp.from(Instant.ofEpochMilli(millis));
   }
   
   
   /**
    * Spools a set of application-message-statistics into database.
    */
   public static void spoolApplicationMessageStat(Iterator<ApplicationMessageStat.Entry> iter) throws IfsException
   {
      // Rows are sent in batches of 1000; 2500 entries give two full batches in the loop and a
      // last batch of 500 after it.
      final int BATCH_SIZE = 1000;
      
      Logger log = LogMgr.getIntegrationLogger();
      
      int spooledCount = 0;
      
      if (log.info) log.info("Spooling ApplicationMessageStat entries");
      
      try (FndConnection conn = getConnection())
      {
         try (ExtendedFndStatement stmt = new ExtendedFndStatement(conn))
         {
            // The UTC calendar tells the driver to interpret the Timestamp values in UTC instead
            // of the JVM default zone.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Left null until the first entry, so an empty iterator never queries the database
            // clock; after that the offset is measured once per spool.
            Integer diff = null;
            
            stmt.prepare(INSERT_APP_MSG_STAT);
            
            // Raw JDBC statement taken after prepare so rows can be added with addBatch.
            PreparedStatement ps = stmt.getPreparedStatement();
            
            int batchSize = 0;
            
            while (iter.hasNext())
            {
               if (diff == null)
               {
                  diff = ConnectFrameworkStorage.computeTimeDiff(conn);
                  
                  if (log.info) log.info("Time difference between database and JVM is currently [&1] ms", diff);
               }
               
               ApplicationMessageStat.Entry e = iter.next();
               
               ps.setLong(1, e.getAppMsgId());
               ps.setString(2, e.getType());
               ps.setString(3, e.getCategory());               
               // Start and end times are shifted by the measured offset to land on the database
               // clock; a start of 10000 with an offset of 495 is stored as 10495.
               ps.setTimestamp(4, toTimestamp(e.getStartTime() + diff), cal);
               ps.setTimestamp(5, toTimestamp(e.getEndTime() + diff), cal);
               
               ps.addBatch();
               
               // The pre-increment counts the row just added, so the batch is flushed exactly when
               // it reaches 1000 rows.
               if (++batchSize >= BATCH_SIZE)
               {
                  ConnectFrameworkStorage.executeApplicationMessageStatBatch(ps, batchSize, log);
                  spooledCount += batchSize;
                  batchSize = 0;
               }
            }
            
            // Flushes the remaining partial batch that the loop left unsent.
            if (batchSize > 0)
            {
               ConnectFrameworkStorage.executeApplicationMessageStatBatch(ps, batchSize, log);
               spooledCount += batchSize;
            }
         }
         catch (SQLException e)
         {
            throw new SystemException(e, e.getMessage());
         }
      }
      
      // The total is logged only when at least one entry was written.
      if (spooledCount > 0 && log.info) log.info("Spooled [&1] ApplicationMessageStat entries", spooledCount);
   }
   
   
   /**
    * Returns the PL/SQL connection from the connection manager of the current thread's server
    * context; the methods here close it when their try block ends.
    */
   public static FndConnection getConnection() throws IfsException
   {
      return FndServerContext.getCurrentServerContext()
                             .getConnectionManager()
                             .getPlsqlConnection();
   }
   
   
   /**
    * One of three overloads; int arguments elsewhere widen to the long version, and each call
    * appends one IN parameter in definition order.
    */
   private static void defineInParameter(FndStatement stmt, String name, String value) throws SystemException
   {
      stmt.defineInParameter(new FndSqlValue(name, value));
   }
   
   
   private static void defineInParameter(FndStatement stmt, String name, long value) throws SystemException
   {
      stmt.defineInParameter(new FndSqlValue(name, value));
   }
   
   
   private static void defineInParameter(FndStatement stmt, String name, double value) throws SystemException
   {
      stmt.defineInParameter(new FndSqlValue(name, value));
   }
}
