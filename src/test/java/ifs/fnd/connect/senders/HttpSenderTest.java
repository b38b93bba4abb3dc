package ifs.fnd.connect.senders;

import static org.junit.jupiter.api.Assertions.*;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.http.HTTPClient;
import ifs.fnd.connect.views.BinaryParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J20 HTTP sender against a JDK HTTP(S) server on 127.0.0.1, messages routed to it by rules.
 */
class HttpSenderTest
{
   @TempDir
   Path tmp;

   @Test
   void postsXmlAndStoresTheResponseAsReply() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("HTTP1", "Http", "TRACE_PATH", tmp.resolve("trace").toString())
             .route("H_POST", "transport_connector", "Http", "sender_instance", "HTTP1", "address_data", peer.url + "/in/Orders",
                    "options", "X-Custom=%MESSAGE_FUNCTION%");
         peer.answer = r -> new HttpPeer.Answer(200, "<ack>" + r.text().length() + "</ack>");

         ApplicationMessage msg = HttpPeer.send("H_POST", "<order>1</order>");

         assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
         HttpPeer.Request req = peer.last();
         assertEquals("POST /in/Orders", req.method() + " " + req.uri());
         assertEquals("<order>1</order>", req.text());
         assertEquals("text/xml; charset=UTF-8", req.header("Content-Type"));
         assertEquals("H_POST", req.header("X-Custom"));
         assertEquals("<ack>16</ack>", HttpPeer.reply(msg));
         String id = msg.applicationMessageId.getValue().toString();
         try (var trace = Files.list(tmp.resolve("trace")))
         {
            List<String> files = trace.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
            assertEquals(2, files.size(), files.toString());
            assertTrue(files.get(0).matches("H_POST_" + id + "_.*_request\\.xml"), files.toString());
            assertEquals("<order>1</order>", Files.readString(tmp.resolve("trace").resolve(files.get(0))));
            assertEquals("<ack>16</ack>", Files.readString(tmp.resolve("trace").resolve(files.get(1))));
         }
      }
   }

   @Test
   void soapEnvelopeGzipAndAcceptedCodes() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sql("INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('ENVELOPES', 'SOAP11', 'Envelope')");
         peer.sql("INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES ('ENVELOPES', 'SOAP11', 'ENVELOPE_FILE', 'soap11.xml')");
         peer.sql("INSERT INTO connect_envelope(instance_name, file_name, envelope_file_content) VALUES ('SOAP11', 'soap11.xml', ?)", (
               "<EnvelopeDefinition soap=\"true\"><OutboundDefinition><Out><![CDATA[<?xml version=\"1.0\" encoding=\"{encoding}\"?>"
               + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>{DATA}</s:Body></s:Envelope>]]></Out>"
               + "</OutboundDefinition></EnvelopeDefinition>").getBytes(StandardCharsets.UTF_8));
         peer.sender("HTTP1", "Http", "ACCEPTED_CODES", "201; 409")
             .route("H_SOAP", "transport_connector", "Http", "address_data", peer.url + "/soap", "address_data2", "urn:order",
                    "envelope", "SOAP11", "zip", "TRUE");
         peer.answer = r -> new HttpPeer.Answer(201, "<created/>");

         ApplicationMessage msg = HttpPeer.send("H_SOAP", "<order>2</order>");

         assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
         HttpPeer.Request req = peer.last();
         assertEquals("urn:order", req.header("SOAPAction"));
         assertEquals("gzip", req.header("Accept-Encoding"));
         assertTrue(req.text().contains("<s:Body><order>2</order></s:Body>"), req.text());
         assertEquals("<created/>", HttpPeer.reply(msg));

         peer.answer = r -> new HttpPeer.Answer(404, "<missing/>");
         msg = HttpPeer.send("H_SOAP", "<order>3</order>");
         assertEquals(MessageStateTypesEnumeration.FAILED, msg.state.getValue());
         assertTrue(msg.errorText.getValue().contains("404"), msg.errorText.getValue());
      }
   }

   @Test
   void authorizationHeaderPerAuthenticationMethod() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("HTTP1", "Http");
         String token = peer.url + "/token";
         peer.answer = r -> r.uri().equals("/token") ? new HttpPeer.Answer(200, "{\"access_token\":\"T-" + r.text().replaceAll(".*grant_type=(\\w+).*", "$1") + "\"}")
                                                     : new HttpPeer.Answer(200, "<ok/>");
         String[][] cases = {
            {"Basic", "Basic " + b64("{USER}:pw") + " http_method:POST", "Basic " + b64("{USER}:pw")},
            {"Bearer", "Bearer abc http_method:POST", "Bearer abc"},
            {"OAuth2.0 Client Credentials", "ClientCredentials client_id:cid client_secret:" + b64("sec") + " endpoint:" + token + " resource:res http_method:POST",
             "Bearer T-client_credentials"},
            {"OAuth2.0 ROPC", "ROPC user_id:bob password:" + b64("pw") + " endpoint:" + token + " http_method:POST", "Bearer T-password"},
            {null, "None authentication_mode:None", null}};
         for (int i = 0; i < cases.length; i++)
         {
            peer.route("H_AUTH" + i, "transport_connector", "Http", "address_data", peer.url + "/auth",
                       "address_data2", cases[i][0] == null ? null : "AuthenticationMethod=" + cases[i][0] + ":SoapAction=x", "options", "Authorization=" + cases[i][1]);
            ApplicationMessage msg = HttpPeer.send("H_AUTH" + i, "<a/>");
            assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
            assertEquals(cases[i][2], peer.last().header("Authorization"), cases[i][1]);
         }
         HttpPeer.Request cc = peer.requests.get(2);
         assertEquals("/token", cc.uri());
         assertEquals("Basic " + b64("cid:sec"), cc.header("Authorization"));
         assertEquals("client_id=cid&client_secret=sec&grant_type=client_credentials&resource=res", cc.text());
         assertEquals("grant_type=password&username=bob&password=pw", peer.requests.get(4).text());
      }
   }

   @Test
   void tlsWithKeyStoreFileKeyStoreIdAndAddressCertificate() throws Exception
   {
      Path ks = HttpPeer.keyStore(tmp);
      try (HttpPeer peer = new HttpPeer(ks))
      {
         System.setProperty("fnd.installationPassword", "secret");
         peer.sql("INSERT INTO user_keystore(keystore_id, identity, keystore) VALUES ('PEER', '*', ?)", Files.readAllBytes(ks));
         peer.sender("HTTP1", "Http")
             .route("H_FILE", "transport_connector", "Http", "address_data", peer.url + "/tls",
                    "options", "ssl:KeyStoreFile=" + ks + "\nssl:KeyStorePwd=secret\nssl:KeyStoreType=PKCS12")
             .route("H_ID", "transport_connector", "Http", "address_data", peer.url + "/tls", "options", "ssl:KeyStoreId=PEER")
             .route("H_CERT", "transport_connector", "Http", "address_data", peer.url + "/tls", "ssl_certificate", HttpPeer.certificate(ks))
             .route("H_NONE", "transport_connector", "Http", "address_data", peer.url + "/tls");

         peer.needClientAuth = true;
         for (String type : new String[] {"H_FILE", "H_ID"})
         {
            ApplicationMessage msg = HttpPeer.send(type, "<" + type + "/>");
            assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), type + ": " + msg.errorText.getValue());
            assertEquals("<" + type + "/>", peer.last().text());
         }
         ApplicationMessage msg = HttpPeer.send("H_CERT", "<c/>");
         assertEquals(MessageStateTypesEnumeration.FAILED, msg.state.getValue(), "the peer wants a client key");

         peer.needClientAuth = false;
         msg = HttpPeer.send("H_CERT", "<c/>");
         assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
         msg = HttpPeer.send("H_NONE", "<n/>");
         assertEquals(MessageStateTypesEnumeration.FAILED, msg.state.getValue(), "a self-signed peer is not trusted by default");
         assertEquals(3, peer.requests.size());
      }
   }

   /** J32: the SOAP gateway calls of HTTPClient as a caller uses them. */
   @Test
   void soapGatewayUrlCallServiceAndCheckServerSsl() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         String host = peer.url.substring("http://".length());
         assertEquals(peer.url + "/int/soapgateway", HTTPClient.getSoapGatewayURL(host));
         assertEquals(peer.url + "/int/soapgateway?x=1", HTTPClient.getSoapGatewayURL(peer.url + "/any/path", "?x=1"));
         System.setProperty("fnd.soapServiceGatewayPort", "8443");
         try
         {
            assertEquals("https://host:8443/int/soapgateway", HTTPClient.getSoapGatewayURL("https://host:9000/x"));
         }
         finally
         {
            System.clearProperty("fnd.soapServiceGatewayPort");
         }

         peer.answer = r -> new HttpPeer.Answer(200, "<SOAP-ENV:Envelope><SOAP-ENV:Body><done/></SOAP-ENV:Body></SOAP-ENV:Envelope>");
         BinaryParameter rec = new BinaryParameter();
         rec.setData("abc".getBytes(StandardCharsets.UTF_8));
         byte[] out = HTTPClient.callService(host, "alice", "pw", "OrderHandler", "Create", rec);

         assertTrue(new String(out, StandardCharsets.UTF_8).contains("<done/>"));
         HttpPeer.Request req = peer.last();
         assertEquals("POST /int/soapgateway", req.method() + " " + req.uri());
         assertEquals("soap_access_provider:OrderHandler:Create", req.header("SOAPAction"));
         assertEquals("Basic " + b64("alice:pw"), req.header("Authorization"));
         assertTrue(req.text().matches("(?s)<\\?xml[^>]*>\\s*<SOAP-ENV:Envelope[^>]*>\\s*<SOAP-ENV:Body><BINARY_PARAMETER.*</BINARY_PARAMETER>\\s*</SOAP-ENV:Body>\\s*</SOAP-ENV:Envelope>"), req.text());

         peer.answer = r -> new HttpPeer.Answer(401, "");
         assertThrows(HTTPClient.UnauthorizedAccessException.class, () -> HTTPClient.callService(host, "alice", "bad", "H", "Op", rec));
         peer.answer = r -> new HttpPeer.Answer(500, "<SOAP-ENV:Envelope><SOAP-ENV:Body><SOAP-ENV:Fault><faultstring>broken</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
         SystemException e = assertThrows(SystemException.class, () -> HTTPClient.callService(host, "alice", "pw", "H", "Op", rec));
         assertTrue(String.valueOf(e.getCause()).contains("broken"), String.valueOf(e.getCause()));

         peer.answer = r -> new HttpPeer.Answer(302, "", "Location: https://127.0.0.1:1/int/soapgateway");
         assertEquals("https://127.0.0.1:1/int/soapgateway", HTTPClient.checkServerSSL(host));
         assertEquals(0, peer.last().body().length);
         peer.answer = r -> new HttpPeer.Answer(200, "");
         assertEquals(host, HTTPClient.checkServerSSL(host));
      }
   }

   private static String b64(String s)
   {
      return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
   }
}
