/*
 * Tests the PL/SQL and internal-operation senders through full message processing. Each test
 * starts a fresh ConnectDb with an order_in table and binds Order_In_API.Receive to the static
 * receive method. It inserts rule, condition and address rows, then posts messages through
 * ConnectHandlerFndImpl. Assertions read message and address label state, error text, reply, and
 * the rows receive wrote. Messages routed to the DEFAULT queue are only stored by posting and run
 * through db.process.
 */
package ifs.fnd.connect.senders;

import static org.junit.jupiter.api.Assertions.*;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.applicationmessagingutil.ApplicationMessagingUtilHandlerFactory;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J23 PL/SQL sender and J24 internal operation sender, driven through message processing: routing rule rows
 * -> ConfigCache -> MessageProcessor -> sender -> the customer's PL/SQL method / the application's handler.
 */
public class InboundSendersTest
{
   /**
    * A new database per test, made in boot, so rules and rows do not leak between tests.
    */
   private ConnectDb db;

   /** The customer's PL/SQL method Order_In_API.Receive: stores the request and answers; "busy" deadlocks, "bad" fails. */
   public static String receive(Connection c, String data) throws SQLException
   {
      // The deadlock error is the one the queued test expects to be retried. ORA-20110 is expected
      // to fail the message at once.
      if (data.contains("busy"))
         throw new SQLException("ORA-00060: deadlock detected while waiting for resource");
      if (data.contains("bad"))
         throw new SQLException("ORA-20110: OrderIn.BAD: the order is wrong");
      try (Statement s = c.createStatement())
      {
         // Single quotes are doubled so data containing them stays one SQL literal.
         s.execute("INSERT INTO order_in VALUES ('" + data.replace("'", "''") + "')");
      }
      // Answers with the data length: "<ORDER>42</ORDER>" is 7 + 2 + 8 = 17 characters, giving
      // <RECEIVED>17</RECEIVED>.
      return "<RECEIVED>" + data.length() + "</RECEIVED>";
   }

   @BeforeEach
   void boot() throws Exception
   {
      db = new ConnectDb();
      db.sql("CREATE TABLE order_in (data CLOB)");
      db.sql("CREATE SCHEMA Order_In_API");
      // Binds the SQL name to this class's static receive, so the sender's call runs Java code on
      // the same connection.
      db.sql("CREATE ALIAS Order_In_API.Receive FOR '" + getClass().getName() + ".receive'");
      // PLSQL_MAX_RETRIES 3 is the max_retries the deadlock case expects. DEFAULT is the queue
      // named by queued rules.
      db.config("SERVERS", "J2EE_SERVER", "J2EEServer", "PLSQL_MAX_RETRIES", "3").config("MESSAGE_QUEUES", "DEFAULT", "Queue");
   }

   @Test
   void plsqlSenderCallsTheMethodAndRepliesWithItsAnswer() throws Exception
   {
      // A null queue lets processApplicationMessage run the sender immediately.
      rule("ORDER_IN", null, "PLSQL", "Order_In_API.Receive");

      ApplicationMessage msg = post("ORDER_IN", "<ORDER>42</ORDER>", false);

      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      assertEquals("<ORDER>42</ORDER>", db.value("SELECT data FROM order_in"));
      assertEquals("<RECEIVED>17</RECEIVED>", ConnectDb.reply(msg));
   }

   @Test
   void plsqlMethodIsCheckedLoopEchoesDeadlockIsRetriedOtherErrorsFail() throws Exception
   {
      // LOOP__.LOOP__ under the "PL/SQL" spelling is expected to echo the data. The space in
      // "Order In.Receive" must be rejected as a syntax error. QUEUED goes through DEFAULT, so
      // db.process runs it.
      rule("LOOP", null, "PL/SQL", "LOOP__.LOOP__");
      rule("BAD_NAME", null, "PLSQL", "Order In.Receive");
      rule("QUEUED", "DEFAULT", "PLSQL", "Order_In_API.Receive");

      ApplicationMessage loop = post("LOOP", "<ORDER>1</ORDER>", false);
      assertEquals("<ORDER>1</ORDER>", ConnectDb.reply(loop));
      assertNull(db.value("SELECT data FROM order_in"), "the loop-back method calls nothing");

      ApplicationMessage badName = post("BAD_NAME", "<ORDER>2</ORDER>", false);
      assertEquals(MessageStateTypesEnumeration.FAILED, badName.state.getValue());
      assertTrue(address(badName).errorText.getValue().contains("Syntax error in Pl/SQL method definition 'Order In.Receive'"));

      long busy = post("QUEUED", "<ORDER>busy</ORDER>", true).applicationMessageId.getValue();
      assertEquals(MessageStateTypesEnumeration.WAITING, db.process(busy));
      // SUBSTR from the first "ORA-" takes 9 characters, exactly "ORA-00060". The label must be
      // Retry with count 1 of 3.
      assertEquals("Retry|1|3|ORA-00060", db.value("SELECT state, retried_count, max_retries, SUBSTR(error_text, INSTR(error_text, 'ORA-'), 9) "
                                                + "FROM address_label WHERE application_message_id = " + busy));

      long bad = post("QUEUED", "<ORDER>bad</ORDER>", true).applicationMessageId.getValue();
      assertEquals(MessageStateTypesEnumeration.FAILED, db.process(bad));
      // A non-deadlock error fails immediately, leaving retried_count unset.
      assertEquals("Failed|null", db.value("SELECT state, retried_count FROM address_label WHERE application_message_id = " + bad));
      assertTrue(db.value("SELECT error_text FROM application_message WHERE application_message_id = " + bad).contains("ORA-20110: OrderIn.BAD"));
   }

   @Test
   void internalOperationPostsTheMessageThroughTheApplicationHandler() throws Exception
   {
      FndJ2eeMetaCache.registerHandler("ApplicationMessagingUtilHandler", ApplicationMessagingUtilHandlerFactory.getHandler()); // as the host does
      rule("REPOST", null, "InternalOperation", "ApplicationMessagingUtilHandler:PostMessage");
      rule("ORDER_IN", null, "PLSQL", "Order_In_API.Receive");
      // The inner ORDER_IN message, serialised as a record, becomes REPOST's body. PostMessage is
      // expected to post it, so its PL/SQL rule writes the row, and the reply holds the posted
      // message record.
      byte[] inner = FndXmlUtil.formatRecord(message("ORDER_IN", "<ORDER>7</ORDER>", false));

      ApplicationMessage msg = post("REPOST", new String(inner, StandardCharsets.UTF_8), false);

      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      assertEquals("<ORDER>7</ORDER>", db.value("SELECT data FROM order_in"));
      ApplicationMessage posted = new ApplicationMessage();
      FndXmlUtil.parseRecord(ConnectDb.reply(msg).getBytes(StandardCharsets.UTF_8), posted);
      assertEquals("Message has been successfully executed", posted.subject.getValue());
      assertEquals(MessageStateTypesEnumeration.FINISHED, posted.state.getValue());
   }

   @Test
   void internalOperationMustNameARegisteredHandlerOperation() throws Exception
   {
      FndJ2eeMetaCache.registerHandler("ApplicationMessagingUtilHandler", ApplicationMessagingUtilHandlerFactory.getHandler());
      // An empty operation after the colon must give the "not defined" error. An unknown operation
      // and an unregistered handler must each fail as not found.
      rule("NO_OP", null, "InternalOperation", "ApplicationMessagingUtilHandler:");
      rule("UNKNOWN", null, "InternalOperation", "ApplicationMessagingUtilHandler:DropMessage");
      rule("NO_HANDLER", null, "InternalOperation", "OrderHandler:PostMessage");

      assertEquals("Handler or operation is not defined", address(post("NO_OP", "<A/>", false)).errorText.getValue());
      assertTrue(address(post("UNKNOWN", "<A/>", false)).errorText.getValue()
                 .contains("PermanentFailureException: ApplicationMessagingUtilHandler 'DropMessage' not found in the current application"));
      AddressLabel noHandler = address(post("NO_HANDLER", "<A/>", false));
      assertEquals(AddressLabelStateEnumeration.FAILED, noHandler.state.getValue());
      assertTrue(noHandler.errorText.getValue().contains("OrderHandler 'PostMessage' not found in the current application"));
   }

   /**
    * Returns the message it built; the tests read state, reply and labels from this object after
    * processing.
    */
   static ApplicationMessage post(String function, String data, boolean inbound) throws Exception
   {
      ApplicationMessage msg = message(function, data, inbound);
      ConnectHandlerFndImpl.processApplicationMessage(msg);
      return msg;
   }

   /**
    * Only the inbound flag, function and one unnamed, untyped body are set; rules match on the
    * function alone.
    */
   private static ApplicationMessage message(String function, String data, boolean inbound) throws Exception
   {
      ApplicationMessage msg = new ApplicationMessage();
      msg.inbound.setValue(inbound);
      msg.messageFunction.setValue(function);
      MessageBody body = new MessageBody();
      body.messageValue.setValue(data.getBytes(StandardCharsets.UTF_8));
      msg.messageBodies.add(body);
      return msg;
   }

   /**
    * Every rule here creates exactly one address, so the first label is the one processed.
    */
   static AddressLabel address(ApplicationMessage msg)
   {
      return msg.addressLabelList.get(0);
   }

   void rule(String function, String queue, String connector, String addressData) throws Exception
   {
      rule(function, queue, connector, addressData, null);
   }

   /**
    * Rule name, condition value and address name all equal the function. The one condition matches
    * MESSAGE_FUNCTION equal to it, and addressData2 may be null.
    */
   void rule(String function, String queue, String connector, String addressData, String addressData2) throws Exception
   {
      db.sql("INSERT INTO routing_rule(rule_name, route_type, queue) VALUES (?, 'APPLICATION_MESSAGE', ?)", function, queue);
      db.sql("INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES (?, 1, 'MESSAGE_FUNCTION', '=', ?)", function, function);
      db.address(function, function, "transport_connector", connector, "address_data", addressData, "address_data2", addressData2);
   }
}
