package ifs.fnd.connect.senders;

import static org.junit.jupiter.api.Assertions.*;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.fndconnectframework.FndConnectHandlerFactory;
import ifs.application.applicationmessagingutil.ApplicationMessagingUtilHandlerFactory;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.FndContext;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.record.FndText;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.j2ee.FndJ2eeContext;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Database;

/**
 * J23 PL/SQL sender and J24 internal operation sender, driven through message processing: routing rule rows
 * -> ConfigCache -> MessageProcessor -> sender -> the customer's PL/SQL method / the application's handler.
 */
public class InboundSendersTest
{
   private static final AtomicInteger DB_NO = new AtomicInteger();
   private DataSource ds;

   /** The customer's PL/SQL method Order_In_API.Receive: stores the request and answers; "busy" deadlocks, "bad" fails. */
   public static String receive(Connection c, String data) throws SQLException
   {
      if (data.contains("busy"))
         throw new SQLException("ORA-00060: deadlock detected while waiting for resource");
      if (data.contains("bad"))
         throw new SQLException("ORA-20110: OrderIn.BAD: the order is wrong");
      try (Statement s = c.createStatement())
      {
         s.execute("INSERT INTO order_in VALUES ('" + data.replace("'", "''") + "')");
      }
      return "<RECEIVED>" + data.length() + "</RECEIVED>";
   }

   @BeforeEach
   void boot() throws Exception
   {
      ds = Database.createDataSource("jdbc:h2:mem:inbound" + DB_NO.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
      FndServerContext.setDefaultDataSource(ds);
      FndContext.clearCurrentContext();
      ConnectDb.bindExecutors();
      FndJ2eeContext.getCurrentJ2eeContext().setApplicationUser("IFSCONNECT");
      sql("CREATE TABLE order_in (data CLOB)", "CREATE SCHEMA Order_In_API",
          "CREATE ALIAS Order_In_API.Receive FOR '" + getClass().getName() + ".receive'",
          "INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('SERVERS', 'J2EE_SERVER', 'J2EEServer')",
          "INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES ('SERVERS', 'J2EE_SERVER', 'PLSQL_MAX_RETRIES', '3')",
          "INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('MESSAGE_QUEUES', 'DEFAULT', 'Queue')");
      ConfigCache.clearCache();
   }

   @Test
   void plsqlSenderCallsTheMethodAndRepliesWithItsAnswer() throws Exception
   {
      rule("ORDER_IN", null, "PLSQL", "Order_In_API.Receive");

      ApplicationMessage msg = post("ORDER_IN", "<ORDER>42</ORDER>", false);

      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      assertEquals("<ORDER>42</ORDER>", value("SELECT data FROM order_in"));
      assertEquals("<RECEIVED>17</RECEIVED>", reply(msg));
   }

   @Test
   void plsqlMethodIsCheckedLoopEchoesDeadlockIsRetriedOtherErrorsFail() throws Exception
   {
      rule("LOOP", null, "PL/SQL", "LOOP__.LOOP__");
      rule("BAD_NAME", null, "PLSQL", "Order In.Receive");
      rule("QUEUED", "DEFAULT", "PLSQL", "Order_In_API.Receive");

      ApplicationMessage loop = post("LOOP", "<ORDER>1</ORDER>", false);
      assertEquals("<ORDER>1</ORDER>", reply(loop));
      assertNull(value("SELECT data FROM order_in"), "the loop-back method calls nothing");

      ApplicationMessage badName = post("BAD_NAME", "<ORDER>2</ORDER>", false);
      assertEquals(MessageStateTypesEnumeration.FAILED, badName.state.getValue());
      assertTrue(address(badName).errorText.getValue().contains("Syntax error in Pl/SQL method definition 'Order In.Receive'"));

      long busy = post("QUEUED", "<ORDER>busy</ORDER>", true).applicationMessageId.getValue();
      assertEquals(MessageStateTypesEnumeration.WAITING, consume(busy));
      assertEquals("Retry|1|3|ORA-00060", value("SELECT state, retried_count, max_retries, SUBSTR(error_text, INSTR(error_text, 'ORA-'), 9) "
                                                + "FROM address_label WHERE application_message_id = " + busy));

      long bad = post("QUEUED", "<ORDER>bad</ORDER>", true).applicationMessageId.getValue();
      assertEquals(MessageStateTypesEnumeration.FAILED, consume(bad));
      assertEquals("Failed|null", value("SELECT state, retried_count FROM address_label WHERE application_message_id = " + bad));
      assertTrue(value("SELECT error_text FROM application_message WHERE application_message_id = " + bad).contains("ORA-20110: OrderIn.BAD"));
   }

   @Test
   void internalOperationPostsTheMessageThroughTheApplicationHandler() throws Exception
   {
      FndJ2eeMetaCache.registerHandler("ApplicationMessagingUtilHandler", ApplicationMessagingUtilHandlerFactory.getHandler()); // as the host does
      rule("REPOST", null, "InternalOperation", "ApplicationMessagingUtilHandler:PostMessage");
      rule("ORDER_IN", null, "PLSQL", "Order_In_API.Receive");
      byte[] inner = FndXmlUtil.formatRecord(message("ORDER_IN", "<ORDER>7</ORDER>", false));

      ApplicationMessage msg = post("REPOST", new String(inner, StandardCharsets.UTF_8), false);

      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      assertEquals("<ORDER>7</ORDER>", value("SELECT data FROM order_in"));
      ApplicationMessage posted = new ApplicationMessage();
      FndXmlUtil.parseRecord(reply(msg).getBytes(StandardCharsets.UTF_8), posted);
      assertEquals("Message has been successfully executed", posted.subject.getValue());
      assertEquals(MessageStateTypesEnumeration.FINISHED, posted.state.getValue());
   }

   @Test
   void internalOperationMustNameARegisteredHandlerOperation() throws Exception
   {
      FndJ2eeMetaCache.registerHandler("ApplicationMessagingUtilHandler", ApplicationMessagingUtilHandlerFactory.getHandler());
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

   static ApplicationMessage post(String function, String data, boolean inbound) throws Exception
   {
      ApplicationMessage msg = message(function, data, inbound);
      ConnectHandlerFndImpl.processApplicationMessage(msg);
      return msg;
   }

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

   /** As the message queue consumer bean does: sets the queued message to Processing, then processes it. */
   private MessageStateTypesEnumeration.Enum consume(long id) throws Exception
   {
      String[] row = value("SELECT objid, objversion FROM application_message WHERE application_message_id = " + id).split("\\|");
      FndConnectHandlerFactory.getHandler().setProcessing(new FndText("OBJID", row[0]), new FndText("OBJVERSION", row[1]));
      return ConnectHandlerFndImpl.processMessage(id);
   }

   static AddressLabel address(ApplicationMessage msg)
   {
      return msg.addressLabelList.get(0);
   }

   static String reply(ApplicationMessage msg)
   {
      for (int i = 0; i < msg.messageBodies.size(); i++)
         if (msg.messageBodies.get(i).reply.booleanValue(false))
            return new String(msg.messageBodies.get(i).messageValue.getValue(), StandardCharsets.UTF_8);
      return null;
   }

   void rule(String function, String queue, String connector, String addressData) throws Exception
   {
      rule(function, queue, connector, addressData, null);
   }

   void rule(String function, String queue, String connector, String addressData, String addressData2) throws Exception
   {
      sql("INSERT INTO routing_rule(rule_name, route_type, queue) VALUES ('" + function + "', 'APPLICATION_MESSAGE', " + (queue == null ? "NULL" : "'" + queue + "'") + ")",
          "INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES ('" + function + "', 1, 'MESSAGE_FUNCTION', '=', '" + function + "')",
          "INSERT INTO routing_address(address_name, transport_connector, address_data, address_data2) VALUES ('" + function + "', '" + connector + "', '"
            + addressData + "', " + (addressData2 == null ? "NULL" : "'" + addressData2 + "'") + ")",
          "INSERT INTO routing_rule_address(rule_name, address_name) VALUES ('" + function + "', '" + function + "')");
      ConfigCache.clearCache();
   }

   private void sql(String... statements) throws Exception
   {
      try (Connection c = ds.getConnection(); Statement s = c.createStatement())
      {
         for (String stmt : statements)
            s.execute(stmt);
      }
   }

   private String value(String query) throws Exception
   {
      try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query))
      {
         if (!rs.next())
            return null;
         StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
         for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
            row.append('|').append(rs.getString(i));
         return row.toString();
      }
   }

}
