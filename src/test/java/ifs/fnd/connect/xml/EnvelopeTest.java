/*
 * Tests envelope handling on both sides of a message exchange. Inbound, messages are split out of
 * configured envelopes, and responses and errors are wrapped. Outbound, data is wrapped and
 * response bodies are extracted. ORDERS is an envelope definition with a SOAP header in the test
 * header namespace, and REQUEST is a message that fits it. Each test stores its definitions
 * through ConnectDb.envelope and loads them before it builds a RequestEnvelope or a
 * ResponseEnvelope or calls EnvelopeFactory. The third test covers priority among matching
 * definitions, definition warnings, and the standard SOAP answers for messages that match no
 * definition.
 */
package ifs.fnd.connect.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class EnvelopeTest
{
   /**
    * The prefixes e and x differ from the soap and hd names used in the definition, so matching
    * has to go by namespace URI and not by prefix.
    */
   public static final String NS = "xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:x=\"urn:test:header\"";

   /** Inbound: SOAP with a header of urn:test:header; outbound: the same shape; response OK when STATUS is OK. */
   public static final String ORDERS = "<EnvelopeDefinition soap=\"true\"><NamespaceDefinition>"
      + "<Ns name=\"soap\" uri=\"http://schemas.xmlsoap.org/soap/envelope/\"/><Ns name=\"hd\" uri=\"urn:test:header\"/></NamespaceDefinition>"
      + "<InboundDefinition><In><Identification priority=\"5\"><Id value=\"urn:test:header\" op=\"exist\"/><Id value=\"urn:test:old\" op=\"notexist\"/></Identification>"
      + "<BodyTag>{soap}:Body</BodyTag><MessageType def=\"path\">{hd}:TYPE</MessageType><MessageFunction>{hd}:FUNCTION</MessageFunction>"
      + "<Sender>{hd}:FROM</Sender><Receiver>{hd}:TO</Receiver></In>"
      + "<Response><![CDATA[<?xml version=\"1.0\" encoding=\"{encoding}\"?><{soap}:Envelope xmlns:{soap}=\"http://schemas.xmlsoap.org/soap/envelope/\">"
      + "<{soap}:Header><TO>{{hd}:FROM}</TO><TYPE>{{hd}:TYPE}_RESPONSE</TYPE></{soap}:Header><{soap}:Body>{DATA}</{soap}:Body></{soap}:Envelope>]]></Response>"
      + "<Error><![CDATA[<{soap}:Envelope xmlns:{soap}=\"http://schemas.xmlsoap.org/soap/envelope/\"><{soap}:Body><{soap}:Fault><faultstring>{ERROR}</faultstring>"
      + "<detail>{DETAIL_ERROR}</detail></{soap}:Fault></{soap}:Body></{soap}:Envelope>]]></Error></InboundDefinition>"
      + "<OutboundDefinition><Out><![CDATA[<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><FROM>{head-SENDER}</FROM>"
      + "<TO>{addr-RECEIVER}</TO><TYPE>{head-MESSAGE_TYPE}</TYPE><SENT>{addr-SENT}</SENT></s:Header><s:Body>{DATA}</s:Body></s:Envelope>]]></Out>"
      + "<Response><OKIdentification>&lt;{hd}:STATUS&gt;OK</OKIdentification><BodyTag>{soap}:Body</BodyTag></Response></OutboundDefinition></EnvelopeDefinition>";

   /**
    * Type ORDER, function CREATE, sent from SHOP to ERP, with a body of one x:ORDER element.
    */
   public static final String REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope " + NS + "><e:Header><x:TYPE>ORDER</x:TYPE>"
      + "<x:FUNCTION>CREATE</x:FUNCTION><x:FROM>SHOP</x:FROM><x:TO>ERP</x:TO></e:Header><e:Body><x:ORDER><ID>42</ID></x:ORDER></e:Body></e:Envelope>";

   private static final Logger LOG = LogMgr.getIntegrationLogger();
   /**
    * Reader, location and file name separated by commas; the first test reads them back as source
    * connector, source location and source name.
    */
   private static final String SRC = "READER1,//localhost/in,order1.xml";
   static RequestEnvelope request(String text) throws Exception
   {
      // The flag is false here; with true, the third test shows the data comes back as NONE_XML
      // with empty content.
      return new RequestEnvelope(text.getBytes(StandardCharsets.UTF_8), SRC, false, LOG);
   }

   private static String str(byte[] data)
   {
      return new String(data, StandardCharsets.UTF_8);
   }

   @Test
   void inboundEnvelopeIsDetectedSplitAndAnsweredInItsOwnResponseAndErrorEnvelopes() throws Exception
   {
      ConnectDb db = new ConnectDb();
      // load puts the stored definition into the configuration before the request is parsed.
      db.envelope("ORDERS", ORDERS).load();
      RequestEnvelope env = request(REQUEST);
      assertTrue(env.isKnownEnv() && env.isXML());
      assertEquals("ORDERS ORDER CREATE SHOP ERP READER1 //localhost/in order1.xml", String.join(" ", env.getEnvelopeName(), env.getMessType(),
                   env.getMessFunction(), env.getSender(), env.getReceiver(), env.getSourceConnector(), env.getSourceLocation(), env.getSourceName()));
      // The body's child gets the x namespace declaration copied onto it, so it stands alone as a
      // document.
      assertEquals(XMLUtil.XML_HEADER_TAG + "<x:ORDER xmlns:x=\"urn:test:header\"><ID>42</ID></x:ORDER>", env.getContent());

      EnvelopeFactory factory = EnvelopeFactory.getFactory();
      // SHOP comes from the request's FROM, TYPE gets _RESPONSE appended, the soap prefix appears
      // as e, and the reply's own XML declaration is dropped.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Header><TO>SHOP</TO>"
                   + "<TYPE>ORDER_RESPONSE</TYPE></e:Header><e:Body><DONE/></e:Body></e:Envelope>",
                   str(factory.putResponseIntoAnEnvelope(env, "<?xml version=\"1.0\"?><DONE/>".getBytes(StandardCharsets.UTF_8))));
      // With a null detail, the detail element still receives a default text.
      assertEquals("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><e:Fault><faultstring>Failed</faultstring>"
                   + "<detail>Detailed error text</detail></e:Fault></e:Body></e:Envelope>", str(factory.putErrorIntoAnEnvelope(env, "Failed", null)));
      assertTrue(factory.isSOAP("ORDERS") && !factory.isSOAP("OTHER"));
      // The error text is escaped before it is placed into the template.
      assertTrue(str(factory.putErrorIntoAnEnvelope(env, "a < b & c", null)).contains("<faultstring>a &lt; b &amp; c</faultstring>"));

      // A namespace in the definition that the message lacks, listed first, must not change the
      // extracted body.
      new ConnectDb().envelope("ORDERS", ORDERS.replace("<NamespaceDefinition>", "<NamespaceDefinition><Ns name=\"old\" uri=\"urn:test:old\"/>")).load();
      String body = XMLUtil.XML_HEADER_TAG + "<x:ORDER xmlns:x=\"urn:test:header\"><ID>42</ID></x:ORDER>";
      assertEquals(body, request(REQUEST).getContent(), "a namespace of the definition that the message lacks, listed first");
      assertEquals(body, request(REQUEST.replace("header\">", "header\" id=\"7\">")).getContent(), "an attribute after the namespaces");
      // An empty BodyTag makes the whole request the content, declaration included.
      new ConnectDb().envelope("NOBODY", ORDERS.replace("<BodyTag>{soap}:Body</BodyTag><MessageType def=\"path\">", "<BodyTag/><MessageType>")).load();
      assertEquals(REQUEST, request(REQUEST).getContent(), "no body tag: the whole document");
   }

   @Test
   void outboundDataIsPutIntoTheEnvelopeAndTheResponseBodyIsExtracted() throws Exception
   {
      ConnectDb db = new ConnectDb();
      db.envelope("ORDERS", ORDERS).load();
      ApplicationMessage msg = new ApplicationMessage();
      msg.sender.setValue("ERP");
      msg.messageType.setValue("INVOICE");
      AddressLabel addr = new AddressLabel();
      addr.receiver.setValue("SHOP");
      addr.sent.setValue(new Date(0));
      // Date 0 is formatted with the local offset, so the expected SENT value matches in any time
      // zone.
      String sent = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date(0));
      String head = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><FROM>ERP</FROM><TO>SHOP</TO><TYPE>INVOICE</TYPE><SENT>"
                    + sent + "</SENT></s:Header><s:Body>";
      EnvelopeFactory factory = EnvelopeFactory.getFactory();
      // The XML declaration and the newline after it are removed before the data goes into the
      // body.
      assertEquals(head + "<INVOICE/></s:Body></s:Envelope>",
                   str(factory.putIntoAnEnvelope("ORDERS", msg, addr, "<?xml version=\"1.0\"?>\n<INVOICE/>".getBytes(StandardCharsets.UTF_8))));
      // Data that is not XML is wrapped in CDATA.
      assertEquals(head + "<![CDATA[a;b]]></s:Body></s:Envelope>", str(factory.putIntoAnEnvelope("ORDERS", msg, addr, "a;b".getBytes(StandardCharsets.UTF_8))));
      msg.messageType.setNull();
      // A null message type gives an empty TYPE element.
      assertTrue(str(factory.putIntoAnEnvelope("ORDERS", msg, addr, "a".getBytes(StandardCharsets.UTF_8))).contains("<TYPE></TYPE>"));

      String ok = "<e:Envelope " + NS + "><e:Header><x:STATUS>OK</x:STATUS></e:Header><e:Body><RESULT>1</RESULT></e:Body></e:Envelope>";
      // STATUS is OK, so the body's child becomes the content.
      assertEquals(XMLUtil.XML_HEADER_TAG + "<RESULT>1</RESULT>", new ResponseEnvelope("ORDERS", ok.getBytes(StandardCharsets.UTF_8), LOG).getContent());
      String failed = ok.replace(">OK<", ">FAILED<");
      // Without OK, the whole response comes back unchanged, and the same holds for an envelope
      // name that is not defined.
      assertEquals(failed, new ResponseEnvelope("ORDERS", failed.getBytes(StandardCharsets.UTF_8), LOG).getContent());
      assertEquals(ok, new ResponseEnvelope("NONE", ok.getBytes(StandardCharsets.UTF_8), LOG).getContent());
      // An empty response and a null envelope name are both rejected with a SystemException.
      assertEquals("No response data received", assertThrows(SystemException.class, () -> new ResponseEnvelope("ORDERS", new byte[0], LOG)).getMessage());
      assertEquals("Envelope name is mandatory", assertThrows(SystemException.class, () -> factory.putIntoAnEnvelope(null, msg, addr, new byte[1])).getMessage());
   }

   @Test
   void messagesOfNoKnownEnvelopeAreTypedAndAnsweredInStandardSoap() throws Exception
   {
      ConnectDb db = new ConnectDb();
      // FIRST is ORDERS with priority 1. NOHEAD both requires and forbids the same namespace, so
      // no message can match it. BARE holds only an unknown inbound element.
      db.envelope("ORDERS", ORDERS).envelope("FIRST", ORDERS.replace("priority=\"5\"", "priority=\"1\"")).envelope("NOHEAD", ORDERS.replace("urn:test:old", "urn:test:header"))
        .envelope("BARE", "<EnvelopeDefinition><InboundDefinition><In><Unknown/></In></InboundDefinition></EnvelopeDefinition>");
      ConfigCache cache = db.load();
      // The loaded list puts BARE first although it was registered last.
      assertEquals("BARE", cache.getEnvelopeDefinitions().get(0).getName());
      // BARE lacks most tags and so yields 12 warnings, while the entry at index 3 has none: null,
      // not an empty list.
      assertEquals(12, cache.getEnvelopeDefinitions().get(0).getWarnings().size());
      assertNull(cache.getEnvelopeDefinitions().get(3).getWarnings());
      // An empty Out tag counts as not defined.
      assertTrue(new EnvelopeDefinition("EMPTY", "<EnvelopeDefinition><InboundDefinition><Response/><Error/></InboundDefinition><OutboundDefinition><Out/>"
                 .concat("</OutboundDefinition></EnvelopeDefinition>").getBytes(StandardCharsets.UTF_8)).getWarnings().contains("'OutboundDefinition/Out' tag not defined"));
      // ORDERS and FIRST both match, and priority 1 wins over priority 5.
      assertEquals("FIRST", request(REQUEST).getEnvelopeName(), "the lowest priority wins");

      // This message lacks the header namespace, so no definition matches; it becomes UNKNOWN_XML,
      // and its ISO-8859-1 declaration is replaced by XML_HEADER_TAG.
      RequestEnvelope unknown = request("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<ORDER><ID>1</ID></ORDER>");
      assertEquals("UNKNOWN_XML", unknown.getEnvelopeName());
      assertEquals(XMLUtil.XML_HEADER_TAG + "<ORDER><ID>1</ID></ORDER>", unknown.getContent());
      // The message type also falls back to UNKNOWN_XML.
      assertEquals("UNKNOWN_XML", request("<ORDER/>").getMessType());
      // This HTML document is classed NONE_XML rather than UNKNOWN_XML.
      assertEquals("NONE_XML", request("<html><body>hi</body></html>").getEnvelopeName());
      // Plain text keeps its content unchanged.
      RequestEnvelope text = request("a;b;c");
      assertTrue(text.isNoneXML());
      assertEquals("a;b;c", text.getContent());
      // With the flag set to true, even a matching SOAP request becomes NONE_XML with empty
      // content.
      RequestEnvelope binary = new RequestEnvelope(REQUEST.getBytes(StandardCharsets.UTF_8), SRC, true, LOG);
      assertEquals("NONE_XML", binary.getEnvelopeName());
      assertEquals("", binary.getContent());

      EnvelopeFactory factory = EnvelopeFactory.getFactory();
      // Messages of no known envelope are answered in a fixed SOAP envelope, and faults get
      // faultcode Server with the detail inside an error element.
      String soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<SOAP-ENV:Body>\n";
      assertEquals(soap + "<RESPONSE xmlns=\"urn:ifsworld-com:schemas:info_response\">done</RESPONSE></SOAP-ENV:Body>\n</SOAP-ENV:Envelope>",
                   str(factory.putResponseIntoAnEnvelope(unknown, "done".getBytes(StandardCharsets.UTF_8))));
      assertEquals(soap + "<SOAP-ENV:Fault>\n<faultcode>SOAP-ENV:Server</faultcode>\n<faultstring>Failed</faultstring>\n<detail>\n"
                   + "<ifserr:error xmlns:ifserr=\"urn:ifsworld-com:schemas:error\">\n<ifserr:errordetail>Why</ifserr:errordetail>\n</ifserr:error>\n"
                   + "</detail>\n</SOAP-ENV:Fault>\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>", str(factory.putErrorIntoAnEnvelope(text, "Failed", "Why")));
      String fault = str(factory.putErrorIntoAnEnvelope(text, "a < b", "x & y"));
      // Both the fault text and the detail are escaped.
      assertTrue(fault.contains(">a &lt; b<") && fault.contains(">x &amp; y<"), fault);

      // A request that matches the envelope but lacks the type element, or whose body tag is
      // renamed, is rejected with these messages.
      assertEquals("Message Type must be defined", assertThrows(SystemException.class, () -> request(REQUEST.replace("x:TYPE", "x:KIND"))).getMessage());
      assertEquals("Message has no body denoted by defined Body tag [e:Body]",
                   assertThrows(SystemException.class, () -> request(REQUEST.replace("e:Body", "e:Main"))).getMessage());
   }
}
