package ifs.fnd.connect.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.xml.EnvelopeTest;
import ifs.fnd.connect.xml.RequestEnvelope;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class RouterTest
{
   private static final Logger LOG = LogMgr.getIntegrationLogger();
   /**
    * Reader instance, directory and file name. Rules match the reader and their file selector
    * against it.
    */
   private static final String SRC = "READER1,//localhost/in,order1.xml";

   /** A rule with one File address; conds are search path, operand, value triples. */
   private static void rule(ConnectDb db, String name, String type, String reader, String selector, String... conds) throws Exception
   {
      db.sql("INSERT INTO routing_rule(rule_name, enabled, route_type, location_type, reader_instance, selector) VALUES (?, 'TRUE', ?, 'File', ?, ?)",
             name, type, reader, selector);
      // Conditions are numbered in the order given: triples at indexes 0, 3 and 6 become seq_no 1,
      // 2 and 3.
      for (int i = 0; i < conds.length; i += 3)
         db.sql("INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES (?, ?, ?, ?, ?)",
                name, i / 3 + 1, conds[i], conds[i + 1], conds[i + 2]);
      // Every rule gets one main address at chain link 1, named rule + "_A" and writing to rule +
      // "_A.out".
      address(db, name, name + "_A", 1, true);
   }

   private static void address(ConnectDb db, String rule, String addr, int chainLink, boolean main) throws Exception
   {
      db.sql("INSERT INTO routing_address(address_name, transport_connector, address_data) VALUES (?, 'File', ?)", addr, addr + ".out");
      db.sql("INSERT INTO routing_rule_address(rule_name, address_name, chain_link_no, main_address) VALUES (?, ?, ?, ?)",
             rule, addr, chainLink, main ? "TRUE" : "FALSE");
   }

   private static RequestEnvelope env(String text, String source) throws Exception
   {
      return new RequestEnvelope(text.getBytes(StandardCharsets.UTF_8), source, false, LOG);
   }

   private static String route(RouteObject obj) throws Exception
   {
      Router.RouteResult res = ConfigCache.forceInstance().getRouter().route(obj, LOG);
      // Gives the rule name, or the error text when no rule matched, so one assertion covers both.
      return res.rule == null ? res.errorMessage : res.rule.getName();
   }

   private static String route(String text, String source) throws Exception
   {
      // No candidate list, so every rule of the type is considered.
      return route(new RouteObject(env(text, source), 1L, null));
   }

   private static ApplicationMessage message(String function, String type, String sender, String text) throws Exception
   {
      ApplicationMessage msg = new ApplicationMessage();
      msg.messageFunction.setValue(function);
      msg.messageType.setValue(type);
      msg.sender.setValue(sender);
      if (text != null)
      {
         MessageBody body = new MessageBody();
         body.messageText.setValue(text);
         msg.messageBodies.add(body);
      }
      return msg;
   }

   private static String testRule(String text, String rule) throws Exception
   {
      return ConfigCache.forceInstance().getRouter().testRule(env(text, SRC), rule, null, LOG);
   }

   @Test
   void inboundMessageIsRoutedByReaderSelectorAndContentToTheRuleQueueAndAnsweredInItsEnvelope() throws Exception
   {
      ConnectDb db = new ConnectDb().config("CONNECTOR_READERS", "READER1", "File", "IN_DIRECTORY", "//localhost/in");
      db.envelope("ORDERS", EnvelopeTest.ORDERS);
      // BY_CONTENT has a file selector and a content condition. It wins when both rules match.
      // BY_READER catches messages whose content or file name differs.
      rule(db, "BY_CONTENT", "ORDERS", "READER1", "order*.xml", "x:TYPE", "=", "ORDER");
      rule(db, "BY_READER", "ORDERS", "READER1", null);
      // Every rule routes to Q1, so the message is stored and answered with the posted-to-queue
      // text.
      db.sql("UPDATE routing_rule SET queue = 'Q1'");
      db.load();
      ApplicationMessage msg = message(null, null, null, null);
      msg.inbound.setValue(true);
      msg.createdFrom.setValue(SRC);
      MessageBody body = new MessageBody();
      body.messageValue.setValue(EnvelopeTest.REQUEST.getBytes(StandardCharsets.UTF_8));
      body.bodyType.setValue(BodyTypesEnumeration.XML);
      msg.messageBodies.add(body);
      ConnectHandlerFndImpl.processApplicationMessage(msg);
      assertEquals("BY_CONTENT|Q1|ORDER|CREATE|SHOP|ERP|BY_CONTENT_A.out", msg.routeRuleSeq.getValue() + "|" + msg.queue.getValue() + "|"
                   + msg.messageType.getValue() + "|" + msg.messageFunction.getValue() + "|" + msg.sender.getValue() + "|"
                   + msg.receiver.getValue() + "|" + msg.addressLabelList.get(0).addressData.getValue());
      // The answer uses the ORDERS envelope: TO is the original sender and TYPE gets the _RESPONSE
      // suffix.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Header><TO>SHOP</TO>"
                   + "<TYPE>ORDER_RESPONSE</TYPE></e:Header><e:Body><RESPONSE xmlns=\"urn:ifsworld-com:schemas:info_response\">"
                   + "Message " + msg.applicationMessageId.getValue() + " has been posted to queue Q1</RESPONSE></e:Body></e:Envelope>",
                   new String(msg.messageBodies.get(1).messageValue.getValue(), StandardCharsets.UTF_8));

      assertEquals("BY_READER", route(EnvelopeTest.REQUEST.replace(">ORDER<", ">BILL<"), SRC), "content differs");
      assertEquals("BY_READER", route(EnvelopeTest.REQUEST, "READER1,//localhost/in,invoice.xml"), "selector differs");
      db.config("CONNECTOR_READERS", "READER2", "File", "IN_DIRECTORY", "//localhost/in2").load();
      // A reader no rule names gives no match. The error text keeps its &1 placeholder unfilled.
      assertEquals("Message of type '&1' doesn't match any routing rule", route(EnvelopeTest.REQUEST, "READER2,//localhost/in2,order1.xml"));
      assertEquals("There are no routing rules defined for type '&1'", route("plain text", SRC));
   }

   @Test
   void contentConditionsMatchByOperandPathAndAttribute() throws Exception
   {
      ConnectDb db = new ConnectDb().config("CONNECTOR_READERS", "READER1", "File", "IN_DIRECTORY", "//localhost/in");
      rule(db, "EQ", "UNKNOWN_XML", "READER1", null, "ORDER/ID", "=", "42");
      rule(db, "NEQ", "UNKNOWN_XML", "READER1", null, "STATUS", "!=", "CLOSED");
      rule(db, "SW", "UNKNOWN_XML", "READER1", null, "CUSTOMER", "sw", "ACME");
      rule(db, "EW", "UNKNOWN_XML", "READER1", null, "ns:DOC/FILE", "EW", ".pdf");
      rule(db, "EX", "UNKNOWN_XML", "READER1", null, "URGENT", "ex", null);
      rule(db, "ATTR", "UNKNOWN_XML", "READER1", null, "ORDER/@type", "=", "rush");
      // Operands match in any case (sw, EW, ex). "ne" means the path must not exist. TXT applies
      // to plain text: it needs "ORDER 42" present and "CANCEL" absent.
      rule(db, "TXT", "NONE_XML", "READER1", null, "ORDER 42", "ex", null, "CANCEL", "ne", null);
      db.load();
      // Each case is rule, matching document (null for none), then non-matching document. The
      // second EQ row shows that the same value under another root does not match.
      String[][] cases = {{"EQ", "<ORDER><ID>42</ID></ORDER>", "<ORDER><ID>4</ID></ORDER>"}, {"EQ", null, "<INVOICE><ID>42</ID></INVOICE>"},
         {"NEQ", "<A><STATUS>OPEN</STATUS></A>", "<A><STATUS>CLOSED</STATUS></A>"},
         {"SW", "<A><CUSTOMER>ACME Corp</CUSTOMER></A>", "<A><CUSTOMER>The ACME</CUSTOMER></A>"},
         {"EW", "<ns:DOC xmlns:ns='urn:x'><FILE>a.pdf</FILE></ns:DOC>", "<ns:DOC xmlns:ns='urn:x'><FILE>a.txt</FILE></ns:DOC>"},
         {"EX", "<A><URGENT/></A>", "<A><LATER/></A>"}, {"ATTR", "<ORDER type='rush'><ID>1</ID></ORDER>", "<ORDER type='slow'><ID>1</ID></ORDER>"}};
      for (String[] c : cases)
      {
         if (c[1] != null)
            assertEquals("OK\r\nMessage match the routing rule", testRule(c[1], c[0]));
         assertEquals("Error\r\nMessage of type UNKNOWN_XML doesn't match the rule", testRule(c[2], c[0]), c[2]);
      }
      assertEquals("TXT", route("ORDER 42 of today", SRC), "plain text contains one and not the other");
      assertEquals("Message of type '&1' doesn't match any routing rule", route("ORDER 42 CANCEL", SRC));
   }

   @Test
   void ruleTestTellsWhyARuleIsNotTheResult() throws Exception
   {
      ConnectDb db = new ConnectDb().config("CONNECTOR_READERS", "READER1", "File", "IN_DIRECTORY", "//localhost/in");
      rule(db, "ONE", "UNKNOWN_XML", "READER1", null, "ID", "=", "42");
      rule(db, "TWO", "UNKNOWN_XML", "READER1", null, "ID", "=", "42", "KIND", "=", "A");
      rule(db, "PLAIN", "UNKNOWN_XML", "READER1", null);
      rule(db, "NOADDR", "UNKNOWN_XML", "READER1", null, "ID", "=", "42");
      db.sql("DELETE FROM routing_rule_address WHERE rule_name = 'NOADDR'");
      db.load();
      String doc = "<A><ID>42</ID><KIND>A</KIND></A>";
      assertEquals("OK\r\nMessage match the routing rule", testRule(doc, "TWO"));
      // ONE matches as well, but TWO, with more satisfied conditions, is the best rule.
      assertEquals("OK\r\nMessage match the routing rule but the rule is not the best one", testRule(doc, "ONE"));
      assertEquals("OK\r\nMessage match the routing rule but no addresses are defined", testRule(doc, "NOADDR"));
      assertEquals("Error\r\nMessage of type UNKNOWN_XML doesn't match the rule, but some conditions satisfy the message",
                   testRule("<A><ID>42</ID><KIND>B</KIND></A>", "TWO"));
      assertEquals("Error\r\nThe rule doesn't have any content based conditions", testRule(doc, "PLAIN"));
      // A rule name that does not exist reports a type mismatch.
      assertEquals("Error\r\nMessage of type UNKNOWN_XML doesn't match the Route From type", testRule(doc, "MISSING"));

      Router router = ConfigCache.forceInstance().getRouter();
      Router.TestResult result = new Router.TestResult();
      // Null means a rule was found. The result carries it and the other rules that also match.
      assertNull(router.testRules("UNKNOWN_XML", env(doc, SRC), null, result, LOG));
      assertEquals("TWO", result.routeResult.ruleName.getValue());
      assertTrue(result.addrExist);
      assertEquals(3, result.otherRules.size(), "ONE, NOADDR and PLAIN match as well");
      assertEquals("There are no routing rules defined for type 'NONE_XML'", router.testRules("NONE_XML", env("text", SRC), null, new Router.TestResult(), LOG));
      // With no envelope and no body, routing uses the message fields only. No rule matches F, T,
      // S.
      assertEquals("Message of type APPLICATION_MESSAGE doesn't match any routing rule",
                   router.testRules("APPLICATION_MESSAGE", null, message("F", "T", "S", null), new Router.TestResult(), LOG));
   }

   @Test
   void outboundMessageIsRoutedByItsFieldsAndBody() throws Exception
   {
      ConnectDb db = new ConnectDb().config("CONNECTOR_READERS", "READER1", "File", "IN_DIRECTORY", "//localhost/in");
      rule(db, "BY_TYPE", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER");
      rule(db, "BY_TYPE_SENDER", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER", "SENDER", "sw", "ERP");
      rule(db, "BY_BODY", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER", "ORDER/LINE/QTY", "=", "5",
           "MESSAGE_FUNCTION", "!=", "DELETE");
      db.load();
      assertEquals("BY_TYPE", route(new RouteObject(message("NEW", "ORDER", "WEB", null))));
      // QTY 4 fails BY_BODY, and sender ERP1 starts with ERP, so BY_TYPE_SENDER is chosen.
      assertEquals("BY_TYPE_SENDER", route(new RouteObject(message("NEW", "ORDER", "ERP1", "<ORDER><LINE><QTY>4</QTY></LINE></ORDER>"))));
      assertEquals("BY_BODY", route(new RouteObject(message("NEW", "ORDER", "WEB", "<ORDER><LINE><QTY>5</QTY></LINE></ORDER>"))));
      // DELETE fails the != condition of BY_BODY, which leaves BY_TYPE.
      assertEquals("BY_TYPE", route(new RouteObject(message("DELETE", "ORDER", "WEB", "<ORDER><LINE><QTY>5</QTY></LINE></ORDER>"))));
      ApplicationMessage report = message("NEW", "ORDER", "WEB", null);
      // With option FNDPA the message is routed under another type, which has no rules.
      report.options.setValue("FNDPA");
      assertEquals("There are no routing rules defined for type '&1'", route(new RouteObject(report)));
   }

   @Test
   void simplifiedRoutingLooksOnlyAtTheRulesOfTheAttributeValue() throws Exception
   {
      ConnectDb db = new ConnectDb().config("CONNECTOR_READERS", "READER1", "File", "IN_DIRECTORY", "//localhost/in");
      // Simplified routing keys on the message type attribute. The outbound name is given in lower
      // case and the inbound in upper case.
      db.config("ROUTING", "OUTBOUND", "Routing", "ATTRIBUTE", "message_type").config("ROUTING", "INBOUND", "Routing", "ATTRIBUTE", "MESSAGE_TYPE");
      db.envelope("SOAP_IFS", EnvelopeTest.ORDERS);
      rule(db, "TYPE", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER");
      rule(db, "SENDER_FUNC", "APPLICATION_MESSAGE", null, null, "SENDER", "=", "ERP", "MESSAGE_FUNCTION", "=", "NEW");
      rule(db, "IN_TYPE", "SOAP_IFS", "READER1", null, "fndcn:TYPE", "=", "ORDER");
      rule(db, "IN_FROM", "SOAP_IFS", "READER1", null, "fndcn:FROM", "=", "SHOP", "fndcn:FUNCTION", "=", "CREATE");
      db.load();
      // Renames prefix x to fndcn so the fndcn: paths of the SOAP rules resolve.
      String soap = EnvelopeTest.REQUEST.replace("x:", "fndcn:").replace("xmlns:x", "xmlns:fndcn");
      RouteObject[] objs = {new RouteObject(message("NEW", "ORDER", "ERP", null)), new RouteObject(message("NEW", "INVOICE", "ERP", null)),
                            new RouteObject(env(soap, SRC), 1L, null), new RouteObject(env(soap.replace(">ORDER<", ">BILL<"), SRC), 1L, null)};
      // A value with rules on the attribute is routed among those only and reports true. Otherwise
      // all rules are tried and it reports false.
      String[] expected = {"TYPE true", "SENDER_FUNC false", "IN_TYPE true", "IN_FROM false"};
      for (int i = 0; i < objs.length; i++)
         assertEquals(expected[i], route(objs[i]) + " " + objs[i].isUsingSimplifiedRouting());
   }

   @Test
   void rulesWithoutConditionsOrOutsideTheCandidatesOrBrokenAreHandled() throws Exception
   {
      ConnectDb db = new ConnectDb().config("CONNECTOR_READERS", "READER1", "File", "IN_DIRECTORY", "//localhost/in");
      rule(db, "ANY", "UNKNOWN_XML", null, null);
      rule(db, "NOT_EX", "UNKNOWN_XML", null, null, "CANCEL", "ne", null, "DRAFT", "ne", null);
      rule(db, "ID", "UNKNOWN_XML", "READER1", null, "ID", "=", "1");
      rule(db, "BAD_OP", "UNKNOWN_XML", "READER1", null, "ID", "~", "1");
      rule(db, "TWO_MAIN", "UNKNOWN_XML", "READER1", null);
      address(db, "TWO_MAIN", "TWO_MAIN_B", 1, true);
      rule(db, "NO_MAIN", "UNKNOWN_XML", "READER1", null);
      db.sql("UPDATE routing_rule_address SET main_address = 'FALSE' WHERE rule_name = 'NO_MAIN'");
      address(db, "NO_MAIN", "NO_MAIN_B", 1, false);
      address(db, "NO_MAIN", "NO_MAIN_C", 2, false);
      db.load();
      // NOT_EX has no reader, like ANY, so both match. Its two absence conditions outrank ANY's
      // none.
      assertEquals("NOT_EX", route("<A><ID>2</ID></A>", SRC), "more not-exists conditions win over none");
      assertEquals("ANY", route("<A><DRAFT/></A>", SRC));
      assertEquals("ID", route("<A><ID>1</ID></A>", SRC));
      assertEquals("ANY", route(new RouteObject(env("<A><ID>1</ID><DRAFT/></A>", SRC), 1L, "ANY,NOT_EX")), "PL/SQL candidates only");

      Router router = ConfigCache.forceInstance().getRouter();
      // Rules with an unknown operand, two main addresses or no main address are not loaded, and
      // are disabled in the table.
      assertNull(router.getRule("BAD_OP"));
      assertNull(router.getRule("TWO_MAIN"));
      assertNull(router.getRule("NO_MAIN"));
      try (Connection c = db.ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT LISTAGG(rule_name, ' ') WITHIN GROUP (ORDER BY rule_name) FROM routing_rule WHERE enabled = 'FALSE'"))
      {
         assertTrue(rs.next());
         assertEquals("BAD_OP NO_MAIN TWO_MAIN", rs.getString(1));
      }
   }
}
