/*
 * Exercises the HTTP sender and HTTPClient against a live local server. Most tests open an
 * HttpPeer, add a sender instance and routing rows to its database, and replace its answer
 * function to shape the response. They then post a message and check the recorded request along
 * with the message's state, reply or error text. The Azure test calls the signing method directly,
 * and the last two tests call HTTPClient against the same peer. The host-check and gateway-port
 * properties and the default locale are restored in finally blocks.
 */
package ifs.fnd.connect.senders;

import static ifs.fnd.connect.ConnectDb.reply;
import static ifs.fnd.connect.senders.HttpPeer.b64;
import static org.junit.jupiter.api.Assertions.*;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.http.HTTPClient;
import ifs.fnd.connect.views.BinaryParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J20 HTTP sender against a JDK HTTP(S) server on 127.0.0.1, messages routed to it by rules; J32 HTTPClient's SOAP gateway calls.
 */
class HttpSenderTest
{
   /**
    * JUnit gives each test a fresh temporary directory, used here for the trace files and the
    * generated key store.
    */
   @TempDir
   Path tmp;

   @Test
   void postsXmlWritesTraceFilesAndStoresTheResponseAsReply() throws Exception
   {
      // try-with-resources stops the server through close even when an assertion fails part way.
      try (HttpPeer peer = new HttpPeer())
      {
         Path trace = tmp.resolve("trace");
         // The instance sets TRACE_PATH. The route points H_POST at the peer's /in/Orders path and
         // adds an X-Custom option whose %MESSAGE_FUNCTION% placeholder the test expects to arrive
         // as "H_POST".
         peer.sender("HTTP1", "Http", "TRACE_PATH", trace.toString())
             .route("H_POST", "transport_connector", "Http", "sender_instance", "HTTP1", "address_data", peer.url + "/in/Orders",
                    "options", "X-Custom=%MESSAGE_FUNCTION%");
         // The answer echoes the request body's length. "<ack>16</ack>" therefore proves exactly
         // the 16 characters of "<order>1</order>" (7 + 1 + 8) were posted.
         peer.answer = r -> new HttpPeer.Answer(200, "<ack>" + r.text().length() + "</ack>");

         // sent also asserts FINISHED, using the error text as the failure message.
         ApplicationMessage msg = HttpPeer.sent("H_POST", HttpPeer.xml("<order>1</order>"));

         HttpPeer.Request req = peer.last();
         assertEquals("POST /in/Orders <order>1</order>", req.method() + " " + req.uri() + " " + req.text());
         assertEquals("text/xml; charset=UTF-8", req.header("Content-Type"));
         assertEquals("H_POST", req.header("X-Custom"));
         assertEquals("<ack>16</ack>", reply(msg));
         // Exactly two trace files are expected. The first in sorted order must be the request
         // file, named after the function and message id. Its content followed by the second
         // file's must equal the posted body plus the reply.
         List<Path> files = Files.list(trace).sorted().toList();
         assertEquals(2, files.size(), files.toString());
         assertTrue(files.get(0).getFileName().toString().matches("H_POST_" + msg.applicationMessageId.getValue() + "_.*_request\\.xml"), files.toString());
         assertEquals("<order>1</order><ack>16</ack>", Files.readString(files.get(0)) + Files.readString(files.get(1)));
      }
   }

   @Test
   void soapEnvelopeGzipAndAcceptedCodes() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         // Registers envelope instance SOAP11 and stores its definition bytes. The Out template
         // places the message data at {DATA} inside a SOAP 1.1 Body, which the body check below
         // looks for.
         peer.db.config("ENVELOPES", "SOAP11", "Envelope", "ENVELOPE_FILE", "x");
         peer.db.sql("INSERT INTO connect_envelope(instance_name, envelope_file_content) VALUES ('SOAP11', ?)", ("<EnvelopeDefinition soap=\"true\"><OutboundDefinition>"
               + "<Out><![CDATA[<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>{DATA}</s:Body></s:Envelope>]]></Out>"
               + "</OutboundDefinition></EnvelopeDefinition>").getBytes(StandardCharsets.UTF_8));
         // ACCEPTED_CODES lists statuses besides 200 that count as success. address_data2 is
         // expected as the SOAPAction header, and zip TRUE is expected as gzip in Content-Encoding
         // and Accept-Encoding. HttpPeer inflates gzip bodies, so req.text() is plain XML.
         peer.sender("HTTP1", "Http", "ACCEPTED_CODES", "201; 409")
             .route("H_SOAP", "transport_connector", "Http", "address_data", peer.url + "/soap", "address_data2", "urn:order", "envelope", "SOAP11", "zip", "TRUE");
         // 201 is listed in ACCEPTED_CODES, so the message still finishes and the body becomes its
         // reply.
         peer.answer = r -> new HttpPeer.Answer(201, "<created/>");

         ApplicationMessage msg = HttpPeer.sent("H_SOAP", HttpPeer.xml("<order>2</order>"));

         HttpPeer.Request req = peer.last();
         assertEquals("urn:order gzip gzip", req.header("SOAPAction") + " " + req.header("Content-Encoding") + " " + req.header("Accept-Encoding"));
         assertTrue(req.text().contains("<s:Body><order>2</order></s:Body>"), req.text());
         assertEquals("<created/>", reply(msg));

         // 404 is not accepted, so the message must fail with the status in its error text.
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
         // The instance carries no parameters; the authentication settings come from each route.
         peer.sender("HTTP1", "Http");
         String token = peer.url + "/token";
         // Each row holds the AuthenticationMethod placed in address_data2 (null means none), the
         // Authorization option, and the header the peer must see. The default /token answer is
         // "T-" plus the request's grant_type, so "Bearer T-client_credentials" proves the token
         // came from that endpoint. Secrets are Base64 in the option. The last two rows check a
         // colon in a password and URL-special characters.
         String[][] cases = {
            {"Basic", "Basic " + b64("u1:pw") + " http_method:POST", "Basic " + b64("u1:pw")},
            {"Bearer", "Bearer abc http_method:POST", "Bearer abc"},
            {"OAuth2.0 Client Credentials", "ClientCredentials client_id:cid client_secret:" + b64("sec") + " endpoint:" + token + " resource:res http_method:POST",
             "Bearer T-client_credentials"},
            {"OAuth2.0 ROPC", "ROPC user_id:bob password:" + b64("pw") + " endpoint:" + token + " http_method:POST", "Bearer T-password"},
            {null, "None authentication_mode:None", null},
            {"Basic", "Basic " + b64("u2:p:w") + " http_method:POST", "Basic " + b64("u2:p:w")},
            {"OAuth2.0 ROPC", "ROPC user_id:a&b password:" + b64("p+%w") + " endpoint:" + token + " http_method:POST", "Bearer T-password"}};
         // Each case gets its own message type and rule, H_AUTH0 to H_AUTH6, so earlier routes do
         // not interfere.
         for (int i = 0; i < cases.length; i++)
         {
            peer.route("H_AUTH" + i, "transport_connector", "Http", "address_data", peer.url + "/auth",
                       "address_data2", cases[i][0] == null ? null : "AuthenticationMethod=" + cases[i][0] + ":SoapAction=x", "options", "Authorization=" + cases[i][1]);
            assertEquals(MessageStateTypesEnumeration.FINISHED, HttpPeer.send("H_AUTH" + i, "<a/>").state.getValue());
            assertEquals(cases[i][2], peer.last().header("Authorization"), cases[i][1]);
         }
         // OAuth cases make two requests (token, then message) and the others one. Cases 0 and 1
         // give indices 0 and 1, case 2 gives 2 and 3, case 3 gives 4 and 5, and case 6 starts at
         // 8. So 2, 4 and 8 are the token calls.
         HttpPeer.Request cc = peer.requests.get(2);
         assertEquals("/token Basic " + b64("cid:sec"), cc.uri() + " " + cc.header("Authorization"));
         assertEquals("client_id=cid&client_secret=sec&grant_type=client_credentials&resource=res", cc.text());
         assertEquals("grant_type=password&username=bob&password=pw", peer.requests.get(4).text());
         // The form body must percent-encode '&', '+' and '%' in the decoded values: "a&b" becomes
         // a%26b and "p+%w" becomes p%2B%25w.
         assertEquals("grant_type=password&username=a%26b&password=p%2B%25w", peer.requests.get(8).text());

         // The token endpoint now refuses with 401 while other paths still answer 200.
         peer.answer = r -> new HttpPeer.Answer(r.uri().equals("/token") ? 401 : 200, "<ok/>");
         // Only cases 2 and 3, the two OAuth flows, are repeated. The last request must be the
         // refused /token call, so the message itself is never sent.
         for (int i = 2; i < 4; i++)
         {
            peer.route("H_NOTOKEN" + i, "transport_connector", "Http", "address_data", peer.url + "/auth",
                       "address_data2", "AuthenticationMethod=" + cases[i][0] + ":SoapAction=x", "options", "Authorization=" + cases[i][1]);
            assertEquals(MessageStateTypesEnumeration.FAILED, HttpPeer.send("H_NOTOKEN" + i, "<a/>").state.getValue(), cases[i][0]);
            assertEquals("/token", peer.last().uri(), "nothing is sent without a token");
         }
      }
   }

   @Test
   void azureSharedKeySignsAnEnglishDateAndTheCanonicalQuery()
   {
      // Called directly without a server. headerCollection carries the Authorization option in and
      // the x-ms-date header out.
      HttpConnectSender s = new HttpConnectSender();
      String[] sig = new String[2], date = new String[2];
      Locale locale = Locale.getDefault();
      // With a German default locale, any formatter that takes the default locale would produce
      // German day and month names. RFC_1123_DATE_TIME parses English names only.
      Locale.setDefault(Locale.GERMANY);
      try
      {
         // The signature covers x-ms-date, so the two signatures are comparable only when both
         // dates are equal. The pair is recomputed until they match.
         do
            for (int i = 0; i < 2; i++)
            {
               s.headerCollection.put("Authorization", "Azure Shared Key " + b64("key") + " http_method:GET");
               // Case 0 uses "restype=container&comp=list" and case 1 reverses the order and
               // upper-cases COMP. Equal signatures mean the query is canonicalised before
               // signing.
               sig[i] = s.constructAzureAuthHeader("https://acc.blob.core.windows.net/c?" + (i == 0 ? "restype=container&comp=list" : "COMP=list&restype=container"), null);
               date[i] = s.headerCollection.get("x-ms-date");
            }
         while (!date[0].equals(date[1]));
      }
      finally
      {
         Locale.setDefault(locale);
      }
      // parse throws on a non-English or malformed date.
      DateTimeFormatter.RFC_1123_DATE_TIME.parse(date[0]);
      assertEquals(sig[0], sig[1], "the order and case of the query parameters do not change the signature");
   }

   @Test
   void tlsWithKeyStoreFileKeyStoreIdAddressCertificateAndTrustStore() throws Exception
   {
      // keytool makes a self-signed key for 127.0.0.1. The peer serves with it and trusts only its
      // certificate, so the same key also works as a client key.
      Path ks = HttpPeer.keyStore(tmp);
      try (HttpPeer peer = new HttpPeer(ks))
      {
         // Set to the key store's password "secret" before the PKCS12 bytes are stored as row PEER
         // with identity '*'.
         System.setProperty("fnd.installationPassword", "secret");
         peer.db.sql("INSERT INTO user_keystore(keystore_id, identity, keystore) VALUES ('PEER', '*', ?)", Files.readAllBytes(ks));
         // One route per way of choosing TLS material: a key store file, a stored key store id, a
         // PEM certificate, a trust store file, and nothing. Two more routes use the localhost
         // name to test host name checks. Multiple options are separated by newlines.
         peer.sender("HTTP1", "Http")
             .route("H_FILE", "transport_connector", "Http", "address_data", peer.url, "options", "ssl:KeyStoreFile=" + ks + "\nssl:KeyStorePwd=secret")
             .route("H_ID", "transport_connector", "Http", "address_data", peer.url, "options", "ssl:KeyStoreId=PEER")
             .route("H_CERT", "transport_connector", "Http", "address_data", peer.url, "ssl_certificate", HttpPeer.certificate(ks))
             .route("H_TRUST", "transport_connector", "Http", "address_data", peer.url, "options", "ssl:TrustStoreFile=" + ks + "\nssl:TrustStorePwd=secret\nssl:TrustStoreType=PKCS12")
             .route("H_NONE", "transport_connector", "Http", "address_data", peer.url)
             .route("H_CNAME", "transport_connector", "Http", "address_data", peer.url.replace("127.0.0.1", "localhost"), "ssl_certificate", HttpPeer.certificate(ks))
             .route("H_TNAME", "transport_connector", "Http", "address_data", peer.url.replace("127.0.0.1", "localhost"), "options", "ssl:TrustStoreFile=" + ks + "\nssl:TrustStorePwd=secret\nssl:TrustStoreType=PKCS12");

         // With client authentication required, only the routes that present the peer's own key
         // (file, id) are expected to succeed. The certificate-only route must fail the handshake.
         peer.needClientAuth = true;
         HttpPeer.send("H_FILE", "<file/>");
         assertEquals("<file/>", peer.last().text());
         HttpPeer.send("H_ID", "<id/>");
         assertEquals("<id/>", peer.last().text());
         assertEquals(MessageStateTypesEnumeration.FAILED, HttpPeer.send("H_CERT", "<c/>").state.getValue(), "the peer wants a client key");

         peer.needClientAuth = false;
         HttpPeer.send("H_CERT", "<cert/>");
         assertEquals("<cert/>", peer.last().text());
         HttpPeer.send("H_TRUST", "<trust/>");
         assertEquals("<trust/>", peer.last().text());
         assertEquals(MessageStateTypesEnumeration.FAILED, HttpPeer.send("H_NONE", "<n/>").state.getValue(), "a self-signed peer is not trusted by default");
         // Four requests: file, id, cert and trust. The failed handshakes never reach handle, so
         // they record nothing.
         assertEquals(4, peer.requests.size());

         assertEquals(MessageStateTypesEnumeration.FAILED, HttpPeer.send("H_CNAME", "<c/>").state.getValue(), "the certificate names 127.0.0.1, not localhost");
         // "TRUE" is expected to keep the host check on, just as when the property is unset.
         System.setProperty("ssl.verify_hostname", "TRUE");
         try
         {
            assertEquals(MessageStateTypesEnumeration.FAILED, HttpPeer.send("H_TNAME", "<t/>").state.getValue(), "only false turns the host check off");
         }
         finally
         {
            System.clearProperty("ssl.verify_hostname");
         }
      }
   }

   /** HTTPClient used on: a reused client, a body cut off, a multipart body without a request charset. */
   @Test
   void clientReusedCutBodyAndMultipartWithoutCharset() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         // One client is reused for two posts, checking that nothing from the first answer carries
         // over.
         HTTPClient http = new HTTPClient(peer.url);
         // ApplicationContextLength 3 is expected to make the client drop the first 3 bytes,
         // "ctx", leaving "body". The next answer without the header must come back whole.
         peer.answer = r -> new HttpPeer.Answer(200, "ctxbody", "ApplicationContextLength: 3");
         assertEquals("body", new String(http.post(new byte[0]), StandardCharsets.UTF_8));
         peer.answer = r -> new HttpPeer.Answer(200, "plain");
         assertEquals("plain", new String(http.post(new byte[0]), StandardCharsets.UTF_8));

         // The JDK server treats length 0 as chunked. Writing "part" and then throwing leaves the
         // body unterminated, and the client must raise IOException rather than return partial
         // data.
         peer.server.createContext("/cut", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("part".getBytes(StandardCharsets.UTF_8));
            ex.getResponseBody().flush();
            throw new java.io.IOException("cut");
         });
         assertThrows(java.io.IOException.class, () -> new HTTPClient(peer.url + "/cut").post(new byte[0]));

         // Multipart with boundary "b". The text part is expected to carry a charset=UTF-8 header
         // even though the request set no charset.
         http.createMultipartWriter("b", "POST");
         http.addText("t".getBytes(StandardCharsets.UTF_8), "b");
         http.finishMultipart("b", true).close();
         assertTrue(peer.last().text().contains("charset=UTF-8\r\n\r\nt\r\n--b--"), peer.last().text());
      }
   }

   @Test
   void soapGatewayUrlCallServiceAndCheckServerSsl() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         String host = peer.url.substring("http://".length());
         // A bare host gets http and /int/soapgateway. For a full URL the path is replaced by the
         // gateway path and the suffix is appended.
         assertEquals(peer.url + "/int/soapgateway", HTTPClient.getSoapGatewayURL(host));
         assertEquals(peer.url + "/int/soapgateway?x=1", HTTPClient.getSoapGatewayURL(peer.url + "/any/path", "?x=1"));
         // The gateway port property replaces the URL's port and keeps its https scheme.
         System.setProperty("fnd.soapServiceGatewayPort", "8443");
         try
         {
            assertEquals("https://host:8443/int/soapgateway", HTTPClient.getSoapGatewayURL("https://host:9000/x"));
         }
         finally
         {
            System.clearProperty("fnd.soapServiceGatewayPort");
         }

         peer.answer = r -> new HttpPeer.Answer(200, "<done/>");
         BinaryParameter rec = new BinaryParameter();
         rec.setData("abc".getBytes(StandardCharsets.UTF_8));
         // Expected to POST a SOAP envelope wrapping BINARY_PARAMETER to the gateway, with
         // SOAPAction soap_access_provider:handler:operation and Basic credentials, returning the
         // answer body.
         assertEquals("<done/>", new String(HTTPClient.callService(host, "alice", "pw", "OrderHandler", "Create", rec), StandardCharsets.UTF_8));
         HttpPeer.Request req = peer.last();
         assertEquals("POST /int/soapgateway", req.method() + " " + req.uri());
         assertEquals("soap_access_provider:OrderHandler:Create", req.header("SOAPAction"));
         assertEquals("Basic " + b64("alice:pw"), req.header("Authorization"));
         assertTrue(req.text().matches("(?s)<\\?xml[^>]*>\\s*<SOAP-ENV:Envelope[^>]*>\\s*<SOAP-ENV:Body><BINARY_PARAMETER.*</BINARY_PARAMETER>\\s*</SOAP-ENV:Body>\\s*</SOAP-ENV:Envelope>"), req.text());

         // A 401 must surface as UnauthorizedAccessException. A 500 must become a SystemException
         // whose cause includes the fault body.
         peer.answer = r -> new HttpPeer.Answer(401, "");
         assertThrows(HTTPClient.UnauthorizedAccessException.class, () -> HTTPClient.callService(host, "alice", "bad", "H", "Op", rec));
         peer.answer = r -> new HttpPeer.Answer(500, "<fault>broken</fault>");
         SystemException e = assertThrows(SystemException.class, () -> HTTPClient.callService(host, "alice", "pw", "H", "Op", rec));
         assertTrue(String.valueOf(e.getCause()).contains("broken"), String.valueOf(e.getCause()));

         // A redirect's Location is returned as the server address, and the probe carries no body.
         // A plain 200 returns the host unchanged.
         peer.answer = r -> new HttpPeer.Answer(302, "", "Location: https://127.0.0.1:1/int/soapgateway");
         assertEquals("https://127.0.0.1:1/int/soapgateway", HTTPClient.checkServerSSL(host));
         assertEquals(0, peer.last().body().length);
         peer.answer = r -> new HttpPeer.Answer(200, "");
         assertEquals(host, HTTPClient.checkServerSSL(host));
      }
   }
}
