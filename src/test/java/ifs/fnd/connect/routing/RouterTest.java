package ifs.fnd.connect.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.xml.ConfigDb;
import ifs.fnd.connect.xml.RequestEnvelope;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class RouterTest
{
   private static final Logger LOG = LogMgr.getIntegrationLogger();
   private static final String SRC = "READER1,//localhost/in,order1.xml";

   /** A rule with one File address; conds are search path, operand, value triples. */
   private static void rule(ConfigDb db, String name, String type, String reader, String selector, String... conds) throws Exception
   {
      db.sql("INSERT INTO routing_rule(rule_name, enabled, route_type, location_type, reader_instance, selector) VALUES (?, 'TRUE', ?, 'File', ?, ?)",
             name, type, reader, selector);
      for (int i = 0; i < conds.length; i += 3)
         db.sql("INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES (?, ?, ?, ?, ?)",
                name, i / 3 + 1, conds[i], conds[i + 1], conds[i + 2]);
      address(db, name, name + "_A", 1, true);
   }

   private static void address(ConfigDb db, String rule, String addr, int chainLink, boolean main) throws Exception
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
      return res.rule == null ? res.errorMessage : res.rule.getName();
   }

   private static String route(String text, String source) throws Exception
   {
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
   void inboundMessageIsRoutedByReaderSelectorAndContentToTheRuleAddresses() throws Exception
   {
      try (ConfigDb db = new ConfigDb())
      {
         rule(db, "BY_READER", "UNKNOWN_XML", "READER1", null);
         rule(db, "BY_CONTENT", "UNKNOWN_XML", "READER1", "order*.xml", "ORDER/ID", "=", "42");
         address(db, "BY_CONTENT", "BY_CONTENT_B", 2, false);
         db.load();
         RouteObject obj = new RouteObject(env("<ORDER><ID>42</ID></ORDER>", SRC), 1L, null);
         Router.RouteResult res = ConfigCache.forceInstance().getRouter().route(obj, LOG);
         assertEquals("BY_CONTENT", res.rule.getName());
         Iterator<Rule.Address> it = res.rule.getAddresses().iterator();
         AddressLabel first = it.next().getAddressLabel();
         AddressLabel second = it.next().getAddressLabel();
         assertEquals("BY_CONTENT_A.out", first.addressData.getValue());
         assertEquals(1L, first.chainLinkNo.getValue());
         assertEquals(2L, second.chainLinkNo.getValue());
         assertTrue(second.response.booleanValue(false) && second.mainAddress.booleanValue(false));

         assertEquals("BY_READER", route("<ORDER><ID>43</ID></ORDER>", SRC), "content differs");
         assertEquals("BY_READER", route("<ORDER><ID>42</ID></ORDER>", "READER1,//localhost/in,invoice.xml"), "selector differs");
         db.instance("CONNECTOR_READERS", "READER2", "File", "IN_DIRECTORY", "//localhost/in2").load();
         assertEquals("Message of type '&1' doesn't match any routing rule", route("<ORDER/>", "READER2,//localhost/in2,order1.xml"));
         assertEquals("There are no routing rules defined for type '&1'", route("plain text", SRC));
      }
   }

   @Test
   void contentConditionsMatchByOperandPathAndAttribute() throws Exception
   {
      try (ConfigDb db = new ConfigDb())
      {
         rule(db, "EQ", "UNKNOWN_XML", "READER1", null, "ORDER/ID", "=", "42");
         rule(db, "NEQ", "UNKNOWN_XML", "READER1", null, "STATUS", "!=", "CLOSED");
         rule(db, "SW", "UNKNOWN_XML", "READER1", null, "CUSTOMER", "sw", "ACME");
         rule(db, "EW", "UNKNOWN_XML", "READER1", null, "ns:DOC/FILE", "EW", ".pdf");
         rule(db, "EX", "UNKNOWN_XML", "READER1", null, "URGENT", "ex", null);
         rule(db, "ATTR", "UNKNOWN_XML", "READER1", null, "ORDER/@type", "=", "rush");
         rule(db, "TXT", "NONE_XML", "READER1", null, "ORDER 42", "ex", null, "CANCEL", "ne", null);
         db.load();
         String ok = "OK\r\nMessage match the routing rule";
         String no = "Error\r\nMessage of type UNKNOWN_XML doesn't match the rule";
         assertEquals(ok, testRule("<ORDER><ID>42</ID></ORDER>", "EQ"));
         assertEquals(no, testRule("<ORDER><ID>4</ID></ORDER>", "EQ"));
         assertEquals(no, testRule("<INVOICE><ID>42</ID></INVOICE>", "EQ"), "path differs");
         assertEquals(ok, testRule("<A><STATUS>OPEN</STATUS></A>", "NEQ"));
         assertEquals(no, testRule("<A><STATUS>CLOSED</STATUS></A>", "NEQ"));
         assertEquals(ok, testRule("<A><CUSTOMER>ACME Corp</CUSTOMER></A>", "SW"));
         assertEquals(no, testRule("<A><CUSTOMER>The ACME</CUSTOMER></A>", "SW"));
         assertEquals(ok, testRule("<ns:DOC xmlns:ns='urn:x'><FILE>a.pdf</FILE></ns:DOC>", "EW"));
         assertEquals(no, testRule("<ns:DOC xmlns:ns='urn:x'><FILE>a.txt</FILE></ns:DOC>", "EW"));
         assertEquals(ok, testRule("<A><URGENT/></A>", "EX"));
         assertEquals(no, testRule("<A><LATER/></A>", "EX"));
         assertEquals(ok, testRule("<ORDER type='rush'><ID>1</ID></ORDER>", "ATTR"));
         assertEquals(no, testRule("<ORDER type='slow'><ID>1</ID></ORDER>", "ATTR"));

         assertEquals("TXT", route("ORDER 42 of today", SRC), "plain text contains one and not the other");
         assertEquals("Message of type '&1' doesn't match any routing rule", route("ORDER 42 CANCEL", SRC));
      }
   }

   @Test
   void ruleTestTellsWhyARuleIsNotTheResult() throws Exception
   {
      try (ConfigDb db = new ConfigDb())
      {
         rule(db, "ONE", "UNKNOWN_XML", "READER1", null, "ID", "=", "42");
         rule(db, "TWO", "UNKNOWN_XML", "READER1", null, "ID", "=", "42", "KIND", "=", "A");
         rule(db, "PLAIN", "UNKNOWN_XML", "READER1", null);
         db.sql("INSERT INTO routing_rule(rule_name, enabled, route_type, location_type, reader_instance) VALUES ('NOADDR', 'TRUE', 'UNKNOWN_XML', 'File', 'READER1')");
         db.sql("INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES ('NOADDR', 1, 'ID', '=', '42')");
         db.load();
         String doc = "<A><ID>42</ID><KIND>A</KIND></A>";
         assertEquals("OK\r\nMessage match the routing rule", testRule(doc, "TWO"));
         assertEquals("OK\r\nMessage match the routing rule but the rule is not the best one", testRule(doc, "ONE"));
         assertEquals("OK\r\nMessage match the routing rule but no addresses are defined", testRule(doc, "NOADDR"));
         assertEquals("Error\r\nMessage of type UNKNOWN_XML doesn't match the rule, but some conditions satisfy the message",
                      testRule("<A><ID>42</ID><KIND>B</KIND></A>", "TWO"));
         assertEquals("Error\r\nThe rule doesn't have any content based conditions", testRule(doc, "PLAIN"));
         assertEquals("Error\r\nMessage of type UNKNOWN_XML doesn't match the Route From type", testRule(doc, "MISSING"));

         Router router = ConfigCache.forceInstance().getRouter();
         Router.TestResult result = new Router.TestResult();
         assertNull(router.testRules("UNKNOWN_XML", env(doc, SRC), null, result, LOG));
         assertEquals("TWO", result.routeResult.ruleName.getValue());
         assertTrue(result.addrExist);
         assertEquals(3, result.otherRules.size(), "ONE, NOADDR and PLAIN match as well");
         assertEquals("Message of type APPLICATION_MESSAGE doesn't match any routing rule",
                      router.testRules("APPLICATION_MESSAGE", null, message("F", "T", "S", null), new Router.TestResult(), LOG));
      }
   }

   @Test
   void outboundMessageIsRoutedByItsFieldsAndBody() throws Exception
   {
      try (ConfigDb db = new ConfigDb())
      {
         rule(db, "BY_TYPE", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER");
         rule(db, "BY_TYPE_SENDER", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER", "SENDER", "sw", "ERP");
         rule(db, "BY_BODY", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER", "ORDER/LINE/QTY", "=", "5",
              "MESSAGE_FUNCTION", "!=", "DELETE");
         db.load();
         assertEquals("BY_TYPE", route(new RouteObject(message("NEW", "ORDER", "WEB", null))));
         assertEquals("BY_TYPE_SENDER", route(new RouteObject(message("NEW", "ORDER", "ERP1", "<ORDER><LINE><QTY>4</QTY></LINE></ORDER>"))));
         assertEquals("BY_BODY", route(new RouteObject(message("NEW", "ORDER", "WEB", "<ORDER><LINE><QTY>5</QTY></LINE></ORDER>"))));
         assertEquals("BY_TYPE", route(new RouteObject(message("DELETE", "ORDER", "WEB", "<ORDER><LINE><QTY>5</QTY></LINE></ORDER>"))));
         ApplicationMessage report = message("NEW", "ORDER", "WEB", null);
         report.options.setValue("FNDPA");
         assertEquals("There are no routing rules defined for type '&1'", route(new RouteObject(report)));
      }
   }

   @Test
   void simplifiedRoutingLooksOnlyAtTheRulesOfTheAttributeValue() throws Exception
   {
      try (ConfigDb db = new ConfigDb())
      {
         db.instance("ROUTING", "OUTBOUND", "Routing", "ATTRIBUTE", "message_type");
         rule(db, "TYPE", "APPLICATION_MESSAGE", null, null, "MESSAGE_TYPE", "=", "ORDER");
         rule(db, "SENDER_FUNC", "APPLICATION_MESSAGE", null, null, "SENDER", "=", "ERP", "MESSAGE_FUNCTION", "=", "NEW");
         db.load();
         RouteObject obj = new RouteObject(message("NEW", "ORDER", "ERP", null));
         assertEquals("TYPE", route(obj));
         assertTrue(obj.isUsingSimplifiedRouting());
         obj = new RouteObject(message("NEW", "INVOICE", "ERP", null));
         assertEquals("SENDER_FUNC", route(obj));
         assertFalse(obj.isUsingSimplifiedRouting());
      }
   }

   @Test
   void inboundSimplifiedRoutingUsesTheEnvelopeHeaderField() throws Exception
   {
      try (ConfigDb db = new ConfigDb())
      {
         db.envelope("SOAP_IFS", ConfigDb.ORDERS).instance("ROUTING", "INBOUND", "Routing", "ATTRIBUTE", "MESSAGE_TYPE");
         rule(db, "BY_TYPE", "SOAP_IFS", "READER1", null, "fndcn:TYPE", "=", "ORDER");
         rule(db, "BY_FROM", "SOAP_IFS", "READER1", null, "fndcn:FROM", "=", "SHOP", "fndcn:FUNCTION", "=", "CREATE");
         db.load();
         RouteObject obj = new RouteObject(env(ConfigDb.REQUEST.replace("x:", "fndcn:").replace("xmlns:x", "xmlns:fndcn"), SRC), 1L, null);
         assertEquals("BY_TYPE", route(obj));
         assertTrue(obj.isUsingSimplifiedRouting());
         obj = new RouteObject(env(ConfigDb.REQUEST.replace("x:", "fndcn:").replace("xmlns:x", "xmlns:fndcn").replace(">ORDER<", ">BILL<"), SRC), 1L, null);
         assertEquals("BY_FROM", route(obj));
         assertFalse(obj.isUsingSimplifiedRouting());
      }
   }

   @Test
   void rulesWithoutConditionsOrOutsideTheCandidatesOrBrokenAreHandled() throws Exception
   {
      try (ConfigDb db = new ConfigDb())
      {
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
         assertEquals("NOT_EX", route("<A><ID>2</ID></A>", SRC), "more not-exists conditions win over none");
         assertEquals("ANY", route("<A><DRAFT/></A>", SRC));
         assertEquals("ID", route("<A><ID>1</ID></A>", SRC));
         assertEquals("ANY", route(new RouteObject(env("<A><ID>1</ID><DRAFT/></A>", SRC), 1L, "ANY,NOT_EX")), "PL/SQL candidates only");

         Router router = ConfigCache.forceInstance().getRouter();
         assertNull(router.getRule("BAD_OP"));
         assertNull(router.getRule("TWO_MAIN"));
         assertNull(router.getRule("NO_MAIN"));
         try (ResultSet rs = db.c.createStatement().executeQuery("SELECT rule_name FROM routing_rule WHERE enabled = 'FALSE' ORDER BY 1"))
         {
            StringBuilder disabled = new StringBuilder();
            while (rs.next())
               disabled.append(rs.getString(1)).append(' ');
            assertEquals("BAD_OP NO_MAIN TWO_MAIN ", disabled.toString());
         }
      }
   }
}
