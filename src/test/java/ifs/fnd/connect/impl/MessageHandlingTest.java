/*
 * Drives message handling end to end on a new ConnectDb per test, with routing rules whose
 * addresses call PL/SQL methods, mostly LOOP__.LOOP__, whose reply the tests expect to equal its
 * input. Messages enter through postMessage, receiveMessage or processApplicationMessage; a rule
 * without a queue runs its addresses at once, while a rule with a queue stores the message
 * RELEASED until db.consume processes it. The tests cover chained addresses, outbound invoke
 * answers and expiry, and retry after a temporary SQL error. They also cover permanent failure
 * with error routing, a missing message, setError, and statistics spooling.
 */
package ifs.fnd.connect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.log.LogMgr;

import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class MessageHandlingTest
{
   /**
    * Static because the SQL alias calls the static method flaky; the retry test resets it before
    * use.
    */
   private static final AtomicInteger FLAKY_CALLS = new AtomicInteger();

   /** PL/SQL method TESTPKG.FLAKY: fails with a deadlock (a temporary error) on its first call, then echoes. */
   public static String flaky(String data) throws SQLException
   {
      // getAndIncrement returns the old value, so only the first call after a reset throws and
      // every later call returns data.
      if (FLAKY_CALLS.getAndIncrement() == 0)
         throw new SQLException("ORA-00060: deadlock detected while waiting for resource");
      return data;
   }

   @Test
   void postedMessageRunsItsAddressesAtOnceWhenTheRuleHasNoQueue() throws Exception
   {
      // Rule SYNC for SYNC_TYPE has no queue and one loop address, so postMessage executes it
      // synchronously.
      ConnectDb db = new ConnectDb().rule("SYNC", "SYNC_TYPE", null, "LOOP__.LOOP__");
      ApplicationMessage msg = ConnectDb.message("SYNC_TYPE", "<a>1</a>");

      String subject = MessageHandlerServiceFndImpl.postMessage(msg);

      assertEquals("Message has been successfully executed", subject);
      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue());
      assertEquals("SYNC", msg.routeRuleSeq.getValue());
      // Body 0 is the input and body 1 the loop address's reply.
      assertEquals("<a>1</a>", new String(msg.messageBodies.get(1).messageValue.getValue()), "the reply body of the loop address");
      assertEquals("0", db.value("select count(*) from application_message"), "a synchronous message is not stored");
      db.sql("CREATE TABLE doc_tab(doc_id VARCHAR2(10), content BLOB)");
      db.sql("INSERT INTO doc_tab VALUES ('7', ?)", new byte[] {1, 2, 3});
      ApplicationMessage blob = ConnectDb.message("SYNC_TYPE", "<a>3</a>");
      // BLOB_INFO names table, column, key column and key value, matching the doc_tab row with
      // doc_id 7 created just above.
      blob.messageBodies.get(0).parameters.setValue("<P><BLOB_INFO>doc_tab,content,doc_id,7</BLOB_INFO></P>");
      MessageHandlerServiceFndImpl.postMessage(blob);
      assertEquals(MessageStateTypesEnumeration.FINISHED, blob.state.getValue(), "an input body whose reply flag is unset");
      ApplicationMessage fromFile = ConnectDb.message("SYNC_TYPE", "");
      // The cast to byte[] selects that setValue overload when passing null.
      fromFile.messageBodies.get(0).messageValue.setValue((byte[]) null);
      fromFile.messageBodies.get(0).filePath.setValue(Files.writeString(Files.createTempFile("body", ".xml"), "<a>4</a>").toString());
      MessageHandlerServiceFndImpl.postMessage(fromFile);
      assertEquals("<a>4</a>", ConnectDb.reply(fromFile), "a body without value or text is read from its file path");

      db.sql("INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('IFS', 'ifs.persistSynchronousMessages', 'true')");
      // ConfigCache holds earlier JSF property values, so it is cleared for the new persist flag
      // to take effect.
      ConfigCache.clearCache();
      ApplicationMessage kept = ConnectDb.message("SYNC_TYPE", "<a>2</a>");
      MessageHandlerServiceFndImpl.postMessage(kept);
      // The message is stored FINISHED in DEFAULT with two bodies, input and reply; the count
      // covers all of message_body, which works because the earlier synchronous messages stored
      // none.
      assertEquals("FINISHED|DEFAULT|2", db.value("select state_db, queue, (select count(*) from message_body) from application_message "
            + "where application_message_id = ?", kept.applicationMessageId.getValue()));
   }

   @Test
   void messageStoredInTheRuleQueueIsProcessedByTheConsumerThroughItsChainLinks() throws Exception
   {
      // The two loop addresses of rule QUEUED become chain links 1 and 2 of one message.
      ConnectDb db = new ConnectDb().rule("QUEUED", "Q_TYPE", "Q1", "LOOP__.LOOP__", "LOOP__.LOOP__");
      ApplicationMessage msg = ConnectDb.message("Q_TYPE", "<b>2</b>");

      // Because the rule has queue Q1, this call only stores the message RELEASED with its two
      // address labels; nothing runs yet.
      ConnectHandlerFndImpl.processApplicationMessage(msg);

      long id = msg.applicationMessageId.getValue();
      assertEquals("Message " + id + " has been posted to queue Q1", msg.subject.getValue());
      assertEquals("RELEASED|Q1|2", db.value("select state_db, queue, (select count(*) from address_label a where a.application_message_id = m.application_message_id) "
            + "from application_message m where application_message_id = ?", id));

      db.consume();

      assertEquals("FINISHED", db.value("select state_db from application_message where application_message_id = ?", id));
      assertEquals(List.of("0|TRANSFERRED|1", "1|TRANSFERRED|2"),
            db.rows("select seq_no, state_db, chain_link_no from address_label where application_message_id = ? order by seq_no", id));
      // The input body has no address and a null reply flag; each address adds a reply body linked
      // by its address seq_no.
      assertEquals(List.of("null|null|<b>2</b>", "0|TRUE|<b>2</b>", "1|TRUE|<b>2</b>"), db.rows("select address_seq_no, reply, "
            + "utf8tostring(message_value) from message_body where application_message_id = ? order by seq_no", id));
   }

   @Test
   void outboundInvokeAnswersThroughTheResponseMessageUnlessExpired() throws Exception
   {
      ConnectDb db = new ConnectDb().rule("INV", "INV_TYPE", null, "LOOP__.LOOP__");
      // invoke sets the creation time 20 s back and the timeout to 20 + 60 = 80 s, leaving 60 s to
      // answer.
      ApplicationMessage msg = invoke(ConnectDb.message("INV_TYPE", "<c/>"), 60);

      ApplicationMessage result = MessageHandlerServiceFndImpl.receiveMessage(msg);

      long id = msg.applicationMessageId.getValue();
      assertEquals(MessageStateTypesEnumeration.FINISHED, result.state.getValue());
      String replySeq = db.value("select seq_no from message_body where application_message_id = ? and reply = 'TRUE'", id);
      // The response row carries the message id, its final state and the seq_no of the reply body,
      // which is read from message_body first.
      assertEquals(id + "|FINISHED|" + replySeq, db.value("select message_id, state, message_body_seq_no from batch_processor_response"));
      assertEquals("FINISHED|DEFAULT", db.value("select state_db, queue from application_message where application_message_id = ?", id));

      // A timeout of 20 + (-10) = 10 s against a message created 20 s ago expired 10 s before the
      // call.
      ApplicationMessage late = invoke(ConnectDb.message("INV_TYPE", "<c/>"), -10);
      MessageHandlerServiceFndImpl.receiveMessage(late);
      assertEquals(MessageStateTypesEnumeration.FAILED, late.state.getValue());
      assertTrue(late.errorText.getValue().startsWith("Outbound synchronous message has already expired"));
      assertEquals("1", db.value("select count(*) from batch_processor_response"), "no answer to an expired invoke");
   }

   @Test
   void temporaryFailureWaitsAndTheScheduledRetryFinishes() throws Exception
   {
      // The server allows up to 3 PL/SQL retries with a retry interval of 1, and the rule queues
      // F_TYPE messages in Q1.
      ConnectDb db = new ConnectDb().config("SERVERS", "J2EE_SERVER", "J2EEServer", "PLSQL_MAX_RETRIES", "3", "PLSQL_RETRY_INTERVAL", "1")
            .rule("FLAKY", "F_TYPE", "Q1", "TESTPKG.FLAKY");
      db.sql("CREATE SCHEMA TESTPKG");
      // CREATE ALIAS ... FOR maps the SQL procedure TESTPKG.FLAKY to the static Java method flaky,
      // so the address calls Java code through the database.
      db.sql("CREATE ALIAS TESTPKG.FLAKY FOR '" + MessageHandlingTest.class.getName() + ".flaky'");
      FLAKY_CALLS.set(0);
      ApplicationMessage msg = ConnectDb.message("F_TYPE", "<d/>");
      MessageHandlerServiceFndImpl.postMessage(msg);
      long id = msg.applicationMessageId.getValue();

      db.consume();

      // The deadlock counts as temporary: the address waits in RETRY after one retry and the
      // message is WAITING rather than FAILED.
      assertEquals("WAITING|RETRY|1", db.value("select m.state_db, a.state_db, a.retried_count from application_message m "
            + "join address_label a on a.application_message_id = m.application_message_id where m.application_message_id = ?", id));
      assertTrue(db.value("select error_text from application_message where application_message_id = ?", id).contains("ORA-00060"));
      // One scheduled task is created to release the message for its retry.
      assertEquals("1", db.value("select count(*) from app_message_task where application_message_id = ?", id));

      // The task releases the message after the interval; the loop polls every 100 ms for up to 10
      // s until it is RELEASED, then consume runs it again.
      long until = System.currentTimeMillis() + 10000;
      while (!"RELEASED".equals(db.value("select state_db from application_message where application_message_id = ?", id)) && System.currentTimeMillis() < until)
         Thread.sleep(100);
      db.consume();

      assertEquals("FINISHED|TRANSFERRED", db.value("select m.state_db, a.state_db from application_message m "
            + "join address_label a on a.application_message_id = m.application_message_id where m.application_message_id = ?", id));
      // Two calls: the first that threw and the retry that echoed.
      assertEquals(2, FLAKY_CALLS.get());
   }

   @Test
   void permanentFailureEndsInErrorQueueAndRoutesAnErrorMessage() throws Exception
   {
      // CBR_ON_ERROR makes a failed message produce an APPLICATION_ERROR message, which rule
      // ERRORS routes to queue ERRQ; NOPKG.NOPROC is the second address of BROKEN and fails.
      ConnectDb db = new ConnectDb().config("SERVERS", "J2EE_SERVER", "J2EEServer", "CBR_ON_ERROR", "TRUE")
            .rule("BROKEN", "B_TYPE", null, "LOOP__.LOOP__", "NOPKG.NOPROC").rule("ERRORS", "APPLICATION_ERROR", "ERRQ", "LOOP__.LOOP__");
      ApplicationMessage msg = ConnectDb.message("B_TYPE", "<e>original</e>");

      MessageHandlerServiceFndImpl.postMessage(msg);

      long id = msg.applicationMessageId.getValue();
      assertEquals(MessageStateTypesEnumeration.FAILED, msg.state.getValue());
      // The first address was transferred before the second failed, and the message was moved to
      // queue ERROR.
      assertEquals(List.of("TRANSFERRED|ERROR", "FAILED|ERROR"), db.rows("select a.state_db, m.queue from application_message m "
            + "join address_label a on a.application_message_id = m.application_message_id where m.application_message_id = ? order by a.seq_no", id));
      String err = db.value("select application_message_id || '|' || state_db || '|' || queue || '|' || route_rule_seq from application_message "
            + "where message_type = 'APPLICATION_ERROR'");
      assertTrue(err.endsWith("|RELEASED|ERRQ|ERRORS"), err);
      // The error message's id is the first |-separated field of err.
      String body = db.value("select utf8tostring(message_value) from message_body where application_message_id = ?", Long.parseLong(err.split("\\|")[0]));
      assertTrue(body.contains("<CBR_APPLICATION_MESSAGE_ID>" + id + "</CBR_APPLICATION_MESSAGE_ID>"), body);
      assertTrue(body.contains("<e>original</e>"), "the original message is within CBR_ON_ERROR_MAX_SIZE (10 KB): " + body);

      ApplicationMessage unrouted = ConnectDb.message("NO_RULE_TYPE", "<g/>");
      MessageHandlerServiceFndImpl.postMessage(unrouted);
      assertEquals("FAILED|ERROR", db.value("select state_db, queue from application_message where application_message_id = ?",
            unrouted.applicationMessageId.getValue()));
      assertTrue(unrouted.errorText.getValue().contains("doesn't match any routing rule"), unrouted.errorText.getValue());
   }

   @Test
   void missingMessageRaisesTheEventAndSetErrorFailsAMessage() throws Exception
   {
      ConnectDb db = new ConnectDb().rule("QUEUED", "Q_TYPE", "Q1", "LOOP__.LOOP__");

      // processMessage returns null for an id with no message and records an
      // APPLICATION_MESSAGE_MISSING event for it.
      assertNull(ConnectHandlerFndImpl.processMessage(4711));
      assertEquals("APPLICATION_MESSAGE_MISSING|4711", db.value("select event_name, application_message_id from connect_event"));

      ApplicationMessage msg = ConnectDb.message("Q_TYPE", "<f/>");
      MessageHandlerServiceFndImpl.postMessage(msg);
      long id = msg.applicationMessageId.getValue();
      ConnectHandlerFndImpl.setError(id, "stopped by hand");
      // setError keeps a routed message in its own queue Q1 and stores the given text.
      assertEquals("FAILED|Q1|stopped by hand", db.value("select state_db, queue, error_text from application_message where application_message_id = ?", id));
      db.sql("UPDATE application_message SET queue = 'UNROUTED' WHERE application_message_id = ?", id);
      ConnectHandlerFndImpl.setError(id, "no rule");
      // A message whose queue is UNROUTED is moved to the ERROR queue by setError.
      assertEquals("FAILED|ERROR", db.value("select state_db, queue from application_message where application_message_id = ?", id));
   }

   @Test
   void enabledStatisticsAreCollectedAndSpooled() throws Exception
   {
      ConnectDb db = new ConnectDb().rule("SYNC", "SYNC_TYPE", null, "LOOP__.LOOP__");
      db.sql("INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('IFS', 'ifs.enableApplicationMessageStat', 'true')");
      ApplicationMessage msg = ConnectDb.message("SYNC_TYPE", "<h/>");
      long before = System.currentTimeMillis();

      MessageHandlerServiceFndImpl.postMessage(msg);
      // spool writes the collected statistics to application_message_stat_tab.
      ApplicationMessageStat.spool(LogMgr.getIntegrationLogger());

      long id = msg.applicationMessageId.getValue();
      // One synchronous message gives one PROCESS and one SEND entry, each with a start no later
      // than its end.
      assertEquals(List.of(id + "|PROCESS|null|1", id + "|SEND|null|1"), db.rows("select application_message_id, stat_type, stat_category, "
            + "case when start_timestamp <= end_timestamp then 1 else 0 end from application_message_stat_tab order by stat_type"));
      Timestamp start = Timestamp.valueOf(db.value("select min(start_timestamp) from application_message_stat_tab"));
      // The start time must lie within 5 s of the client clock read before posting.
      assertTrue(Math.abs(start.getTime() - before) < 5000, "start time in database time: " + start);
      ApplicationMessageStat.spool(LogMgr.getIntegrationLogger());
      assertEquals("2", db.value("select count(*) from application_message_stat_tab"), "a spooled entry is not spooled again");
   }

   /**
    * Marks msg as an outbound INVOKE in queue DEFAULT, created 20 s ago, with an invoke timeout of
    * 20 + timeout seconds, so timeout is the time still left; a negative value makes it already
    * expired.
    */
   private static ApplicationMessage invoke(ApplicationMessage msg, int timeout) throws Exception
   {
      msg.inbound.setValue(false);
      msg.queue.setValue("DEFAULT");
      msg.tag.setValue("INVOKE");
      msg.createdDate.setValue(new Timestamp(System.currentTimeMillis() - 20000));
      msg.invokeTimeout.setValue(20 + timeout);
      return msg;
   }
}
