/*
 * Stand-in for the Oracle database of IFS: PL/SQL package App_Message_Processing_API as H2 aliases
 * (schema App_Message_Processing_API, see standin/schema.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

/**
 * App_Message_Processing_API. A queue is stopped by its MessageQueues config parameter STOP_QUEUE = TRUE.
 */
public final class AppMessageProcessingApi
{
   /** Database values of MessageStateTypes (application_message.state_db). */
   static final String RELEASED = Enums.messageState("RELEASED");
   static final String WAITING = Enums.messageState("WAITING");
   static final String FAILED = Enums.messageState("FAILED");
   static final String SUSPENDED = Enums.messageState("SUSPENDED");
   /** Database values of AddressLabelState (address_label.state_db). */
   static final String ADDRESS_RELEASED = Enums.of(Enums.ADDRESS_LABEL_STATE).dbOfConstant("RELEASED");
   static final String ADDRESS_RETRY = Enums.of(Enums.ADDRESS_LABEL_STATE).dbOfConstant("RETRY");

   /** group_name_db of the message queue config instances (database value of ConfigInstanceGroup MessageQueues) */
   static final String QUEUE_GROUP = Enums.queueGroupDb();

   /** A restricted queue lock older than this is free again (the holder is taken as gone). */
   static final long RESTRICTED_QUEUE_LOCK_SECONDS = 60;
   /** A reader timer lock held by another server is taken over when older than this. */
   static final long READER_TIMER_LOCK_MILLIS = 60000;

   private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "standin-one-time-task");
      t.setDaemon(true);
      return t;
   });

   private AppMessageProcessingApi()
   {
   }

   /** Stop_Queue(queue_): sets the queue's config parameter STOP_QUEUE to TRUE (creating the queue instance if needed). */
   public static void stopQueue(Connection c, String queue) throws SQLException
   {
      setQueueParameter(c, queue, "STOP_QUEUE", "TRUE");
   }

   /** Is_Queue_Stopped_(queue_) RETURN 'TRUE'/'FALSE'. */
   public static String isQueueStopped(Connection c, String queue) throws SQLException
   {
      return Database.bool(isStopped(c, queue));
   }

   /** Release_Suspended_Messages_(queue_): SUSPENDED messages of the queue become RELEASED (and so are posted). */
   public static void releaseSuspendedMessages(Connection c, String queue) throws SQLException
   {
      Database.update(c, "UPDATE application_message SET state_db = ?, state_date = LOCALTIMESTAMP "
            + "WHERE queue = ? AND state_db = ?", RELEASED, queue, SUSPENDED);
   }

   /**
    * Queue_Parameter_Changed_(queue_, parameter_name_): after a change of the queue's configuration the RELEASED
    * messages of a running queue that wait for no batch_processor_queue post are posted again.
    */
   public static void queueParameterChanged(Connection c, String queue, String parameterName) throws SQLException
   {
      if (isStopped(c, queue))
         return;
      List<Object[]> rows = new ArrayList<>();
      try (PreparedStatement ps = c.prepareStatement("SELECT application_message_id, queue_thread_no FROM application_message m "
            + "WHERE queue = ? AND state_db = ? AND NOT EXISTS (SELECT 1 FROM batch_processor_queue_tab b "
            + "WHERE b.application_message_id = m.application_message_id) ORDER BY application_message_id"))
      {
         ps.setString(1, queue);
         ps.setString(2, RELEASED);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
               rows.add(new Object[]{rs.getLong(1), rs.getLong(2)});
         }
      }
      for (Object[] row : rows)
         ReleasedMessageTrigger.post(c, (Long) row[0], queue, (Long) row[1]);
   }

   /** Raise_Missing_App_Msg_Event_(application_message_id_): stores an event row. */
   public static void raiseMissingAppMsgEvent(Connection c, long applicationMessageId) throws SQLException
   {
      Database.update(c, "INSERT INTO connect_event(event_seq, event_name, application_message_id, message_text) VALUES (?, ?, ?, ?)",
            Database.nextval(c, "CONNECT_EVENT_SEQ"), "APPLICATION_MESSAGE_MISSING", applicationMessageId,
            "Application message " + applicationMessageId + " does not exist");
   }

   /**
    * Lock_Restricted_Queue_(queue_type_, queue_name_, queue_thread_no_) RETURN 'TRUE' when this call got the lock.
    * The lock belongs to the calling database session; it is free when nobody holds it, when its session is gone
    * or when it is older than {@link #RESTRICTED_QUEUE_LOCK_SECONDS}. The same session gets it again.
    */
   public static synchronized String lockRestrictedQueue(Connection c, String queueType, String queueName, long threadNo) throws SQLException
   {
      long session = Long.parseLong(Database.queryString(c, "SELECT SESSION_ID()"));
      String holder = Database.queryString(c, "SELECT session_id FROM restricted_queue_lock WHERE queue_type = ? AND queue_name = ? AND thread_no = ?",
            queueType, queueName, threadNo);
      if (holder != null && Long.parseLong(holder) != session)
      {
         String alive = Database.queryString(c, "SELECT COUNT(*) FROM information_schema.sessions WHERE session_id = ?", Long.parseLong(holder));
         String fresh = Database.queryString(c, "SELECT COUNT(*) FROM restricted_queue_lock WHERE queue_type = ? AND queue_name = ? AND thread_no = ? "
               + "AND lock_time > DATEADD('SECOND', ?, LOCALTIMESTAMP)", queueType, queueName, threadNo, -RESTRICTED_QUEUE_LOCK_SECONDS);
         if (!"0".equals(alive) && !"0".equals(fresh))
            return "FALSE";
      }
      Database.update(c, "MERGE INTO restricted_queue_lock(queue_type, queue_name, thread_no, session_id, lock_time) "
            + "KEY(queue_type, queue_name, thread_no) VALUES (?, ?, ?, ?, LOCALTIMESTAMP)", queueType, queueName, threadNo, session);
      return "TRUE";
   }

   /**
    * Lock_Reader_Timer_(reader_name_, timestamp_, server_name_) RETURN 'TRUE' when this call got the lock:
    * nobody holds it, this server holds it, or the other server's lock is older than {@link #READER_TIMER_LOCK_MILLIS}
    * (timestamps are milliseconds since 1970). The lock row then carries this server and timestamp.
    */
   public static synchronized String lockReaderTimer(Connection c, String readerName, long timestamp, String serverName) throws SQLException
   {
      String server = null;
      long last = 0;
      boolean found = false;
      try (PreparedStatement ps = c.prepareStatement("SELECT server_name, lock_timestamp FROM connect_reader_timer_lock WHERE reader_name = ?"))
      {
         ps.setString(1, readerName);
         try (ResultSet rs = ps.executeQuery())
         {
            if (rs.next())
            {
               found = true;
               server = rs.getString(1);
               last = rs.getLong(2);
            }
         }
      }
      if (found && server != null && !server.equals(serverName) && timestamp - last < READER_TIMER_LOCK_MILLIS)
         return "FALSE";
      Database.update(c, "MERGE INTO connect_reader_timer_lock(reader_name, server_name, lock_timestamp) KEY(reader_name) VALUES (?, ?, ?)",
            readerName, serverName, timestamp);
      return "TRUE";
   }

   /** Set_Error_(objid_, objversion_, error_text_): the message with this OBJID becomes FAILED with the error text. */
   public static void setError(Connection c, String objid, String objversion, String errorText) throws SQLException
   {
      Database.update(c, "UPDATE application_message SET state_db = ?, error_text = ?, state_date = LOCALTIMESTAMP WHERE objid = ?",
            FAILED, errorText == null || errorText.length() <= 4000 ? errorText : errorText.substring(0, 4000), objid);
   }

   /**
    * Schedule_One_Time_Task(application_message_id_, execution_time_): at the execution time a WAITING message
    * runs again: its RETRY address lines become RELEASED and the message RELEASED, which posts it to
    * batch_processor_queue. The task is kept in app_message_task (done = 'TRUE' once run).
    */
   public static void scheduleOneTimeTask(Connection c, long applicationMessageId, Timestamp executionTime) throws SQLException
   {
      Timestamp when = executionTime != null ? executionTime : new Timestamp(System.currentTimeMillis());
      Database.update(c, "INSERT INTO app_message_task(application_message_id, execution_time) VALUES (?, ?)", applicationMessageId, when);
      Database.update(c, "UPDATE application_message SET next_execution_time = ? WHERE application_message_id = ?", when, applicationMessageId);
      final DataSource ds = Database.dataSourceOf(c);
      if (ds == null)
         return; // database not created by standin.Database: nothing can run later
      long delay = Math.max(0, when.getTime() - System.currentTimeMillis());
      SCHEDULER.schedule(() -> runTask(ds, applicationMessageId, when), delay, TimeUnit.MILLISECONDS);
   }

   private static void runTask(DataSource ds, long applicationMessageId, Timestamp executionTime)
   {
      try (Connection c = ds.getConnection())
      {
         c.setAutoCommit(false);
         String state = Database.queryString(c, "SELECT state_db FROM application_message WHERE application_message_id = ?", applicationMessageId);
         if (WAITING.equalsIgnoreCase(state))
         {
            Database.update(c, "UPDATE address_label SET state_db = ? WHERE application_message_id = ? AND state_db = ?",
                  ADDRESS_RELEASED, applicationMessageId, ADDRESS_RETRY);
            Database.update(c, "UPDATE application_message SET state_db = ?, state_date = LOCALTIMESTAMP "
                  + "WHERE application_message_id = ?", RELEASED, applicationMessageId);
         }
         Database.update(c, "UPDATE app_message_task SET done = 'TRUE' WHERE application_message_id = ? AND execution_time = ?",
               applicationMessageId, executionTime);
         c.commit();
      }
      catch (SQLException e)
      {
         System.err.println("standin: one-time task for application message " + applicationMessageId + " failed: " + e);
      }
   }

   // ------------------------------------------------------------------ queue configuration

   static boolean isStopped(Connection c, String queue) throws SQLException
   {
      return Database.isTrue(queueParameter(c, queue, "STOP_QUEUE"));
   }

   static String queueParameter(Connection c, String queue, String name) throws SQLException
   {
      return Database.queryString(c, "SELECT parameter_value FROM config_instance_param "
            + "WHERE group_name_db = ? AND instance_name = ? AND parameter_name = ?", QUEUE_GROUP, queue, name);
   }

   static void setQueueParameter(Connection c, String queue, String name, String value) throws SQLException
   {
      if (Database.queryString(c, "SELECT instance_name FROM config_instance WHERE group_name_db = ? AND instance_name = ?", QUEUE_GROUP, queue) == null)
         Database.update(c, "INSERT INTO config_instance(group_name_db, instance_name) VALUES (?, ?)", QUEUE_GROUP, queue);
      if (Database.update(c, "UPDATE config_instance_param SET parameter_value = ? WHERE group_name_db = ? AND instance_name = ? AND parameter_name = ?",
            value, QUEUE_GROUP, queue, name) == 0)
         Database.update(c, "INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) "
               + "VALUES (?, ?, ?, ?)", QUEUE_GROUP, queue, name, value);
   }
}
