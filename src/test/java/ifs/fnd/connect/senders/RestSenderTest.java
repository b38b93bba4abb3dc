package ifs.fnd.connect.senders;

import static ifs.fnd.connect.ConnectDb.reply;
import static ifs.fnd.connect.senders.HttpPeer.b64;
import static ifs.fnd.connect.senders.HttpPeer.sent;
import static org.junit.jupiter.api.Assertions.*;

import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J21 REST sender against a JDK HTTP server on 127.0.0.1, messages routed to it by rules; the parameters of the
 * message body shape the request.
 */
class RestSenderTest
{
   /** A JSON body with parameters as name, value pairs. */
   private static MessageBody json(String json, String... params) throws Exception
   {
      StringBuilder xml = new StringBuilder("<PARAMETERS>");
      for (int i = 0; i < params.length; i += 2)
         xml.append('<').append(params[i]).append('>').append(params[i + 1].replace("&", "&amp;").replace("<", "&lt;")).append("</").append(params[i]).append('>');
      return HttpPeer.body("in.json", BodyTypesEnumeration.JSON, json.getBytes(StandardCharsets.UTF_8), xml.append("</PARAMETERS>").toString());
   }

   @Test
   void postShapedByUrlQueryAndHeaderParametersWithResponseInfo() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST").route("R_POST", "transport_connector", "REST", "address_data", peer.url + "/api/{ID}/items",
                                            "options", "X-Tenant={TENANT}\nX-Literal=\\{kept}\nAccept=application/json");
         peer.answer = r -> new HttpPeer.Answer(299, "{\"ok\":true}", "X-Resp: r1");

         String reply = reply(sent("R_POST", json("{\"a\":1}", "URL_PARAMS", "<P><ID>42</ID></P>", "QUERY_PARAMS", "<Q><q>x</q></Q>",
               "HEADER_PARAMS", "<H><TENANT>t1</TENANT></H>", "HTTP_REQ_HEADERS", "X-Trace:abc,Accept:text/plain", "ACCEPTED_CODES", "299", "INCLD_RESP_INFO", "TRUE")));

         HttpPeer.Request req = peer.last();
         assertEquals("POST /api/42/items?q=x {\"a\":1}", req.method() + " " + req.uri() + " " + req.text());
         assertEquals("application/json; charset=UTF-8", req.header("Content-Type"));
         assertEquals("t1 {kept} abc", req.header("X-Tenant") + " " + req.header("X-Literal") + " " + req.header("X-Trace"));
         assertEquals("text/plain", req.header("Accept"), "HTTP_REQ_HEADERS win over the address options");
         assertTrue(reply.startsWith("299#11#{\"ok\":true}") && reply.contains(":r1\n"), reply);
      }
   }

   @Test
   void methodFromParameterEmptyBodiesAndBlobBody() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST").route("R_M", "transport_connector", "REST", "address_data", peer.url + "/res");
         peer.answer = r -> new HttpPeer.Answer(r.method().equals("DELETE") ? 204 : 200, "");
         String[][] cases = {{"GET", "{}", "GET"}, {"PUT", "{\"p\":1}", "PUT"}, {"PATCH", "{\"q\":1}", "POST"}, {"DELETE", "{\"d\":1}", "DELETE"}, {"POST", "{}", "POST"},
                              {"PATCH_NO-X", "{\"x\":1}", "PATCH"}};
         for (String[] c : cases)
         {
            sent("R_M", json(c[1], "HTTP_METHOD", c[0]));
            assertEquals(c[2] + " " + (c[0].startsWith("P") && !c[0].equals("POST") ? c[1] : ""), peer.last().method() + " " + peer.last().text(), c[0]);
         }
         assertEquals("PATCH", peer.requests.get(2).header("X-HTTP-Method-Override"));

         peer.db.sql("CREATE TABLE doc_tab(doc_id VARCHAR2(10), content BLOB)");
         peer.db.sql("INSERT INTO doc_tab VALUES ('7', ?)", new byte[] {1, 2, 3});
         sent("R_M", json("{}", "BLOB_INFO", "doc_tab,content,doc_id,7"));
         assertArrayEquals(new byte[] {1, 2, 3}, peer.last().body());
         assertEquals("application/octet-stream", peer.last().header("Content-Type"));

         peer.answer = r -> new HttpPeer.Answer(299, "");
         sent("R_M", json("{}", "ACCEPTED_CODES", "298, 299", "HTTP_REQ_HEADERS", "Accept:text/plain, text/xml,X-Date:Fri, 11 Dec 2026 10:00:00 GMT"));
         assertEquals("text/plain, text/xml|Fri, 11 Dec 2026 10:00:00 GMT", peer.last().header("Accept") + "|" + peer.last().header("X-Date"));
      }
   }

   @Test
   void attachmentsGoAsMultipart() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST").route("R_ATT", "transport_connector", "REST", "address_data", peer.url + "/upload");
         MessageBody png = HttpPeer.body("FILENAME:pic.png", BodyTypesEnumeration.BINARY, new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1}, null);

         sent("R_ATT", json("{\"n\":1}"), png);

         String type = peer.last().header("Content-Type");
         assertTrue(type.startsWith("multipart/form-data; boundary="), type);
         String b = "--" + type.substring(type.indexOf('=') + 1), body = new String(peer.last().body(), StandardCharsets.ISO_8859_1);
         assertEquals(b + "\r\nContent-Disposition: form-data; name=\"Data\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n{\"n\":1}\r\n"
               + b + "\r\nContent-Disposition: form-data; name=\"BinaryData\"; filename=\"pic.png\"\r\nContent-Type: image/png\r\n"
               + "Content-Transfer-Encoding: binary\r\n\r\n\u0089PNG\u0000\u0001\r\n" + b + "--", body);

         sent("R_ATT", HttpPeer.body("in.txt", BodyTypesEnumeration.TEXT, "__DUMMY__".getBytes(StandardCharsets.UTF_8), null), png);
         assertEquals("application/octet-stream", peer.last().header("Content-Type"), "a dummy main body with one attachment sends the attachment alone");
         assertArrayEquals(png.messageValue.getValue(), peer.last().body());
      }
   }

   @Test
   void authorizationHeaderPerAuthenticationMethodWithAuthParams() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST");
         String token = peer.url + "/token";
         String[][] cases = {
            {"Basic", "Basic " + b64("{USER}:pw") + " http_method:POST", "Basic " + b64("ann:pw"), "POST"},
            {"Bearer", "Bearer abc http_method:PUT", "Bearer abc", "PUT"},
            {"OAuth2.0 Client Credentials", "ClientCredentials client_id:{CID} client_secret:" + b64("sec") + " endpoint:" + token
             + " resource: endpoint_token_parameters:scope=s1,aud=a1 http_method:POST", "Bearer T-client_credentials", "POST"},
            {"OAuth2.0 ROPC", "ROPC user_id:{USER} password:" + b64("pw") + " client_id:c1 client_secret:" + b64("cs") + " endpoint:" + token + " http_method:POST",
             "Bearer T-password", "POST"},
            {null, "None authentication_mode:None", null, "POST"}};
         for (int i = 0; i < cases.length; i++)
         {
            peer.route("R_AUTH" + i, "transport_connector", "REST", "address_data", peer.url + "/auth", "address_data2", cases[i][0], "options", "Authorization=" + cases[i][1]);
            sent("R_AUTH" + i, json("{}", "AUTH_PARAMS", b64("<A><USER>ann</USER><CID>c9</CID></A>")));
            assertEquals(cases[i][2] + " " + cases[i][3], peer.last().header("Authorization") + " " + peer.last().method(), cases[i][1]);
         }
         assertEquals("client_id=c9&client_secret=sec&grant_type=client_credentials&scope=s1&aud=a1", peer.requests.get(2).text());
         assertEquals("grant_type=password&username=ann&password=pw&client_id=c1&client_secret=cs", peer.requests.get(4).text());
      }
   }

   /**
    * A NEXUS message goes to $NXS_BASE_URI with a token azure-identity's DefaultAzureCredential gets for $NXS_ML_SERVICE,
    * here from a managed identity endpoint (App Service style) on the peer; the sender reads environment variables,
    * so it runs in a child JVM ({@link Nexus}).
    */
   @Test
   void nexusMessageCarriesTheManagedIdentityToken() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.answer = r -> r.uri().startsWith("/msi") ? new HttpPeer.Answer(200, "{\"access_token\":\"MI-TOKEN\",\"token_type\":\"Bearer\",\"resource\":\"api://ml\","
               + "\"expires_on\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"}") : new HttpPeer.Answer(200, "{\"score\":1}");
         ProcessBuilder pb = new ProcessBuilder(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString(),
               "-cp", System.getProperty("java.class.path"), Nexus.class.getName()).inheritIO();
         pb.environment().keySet().removeIf(k -> k.startsWith("AZURE_") || k.startsWith("MSI_") || k.startsWith("IDENTITY_"));
         pb.environment().putAll(java.util.Map.of("NXS_BASE_URI", peer.url, "NXS_ML_SERVICE", "api://ml", "IDENTITY_ENDPOINT", peer.url + "/msi", "IDENTITY_HEADER", "h1"));

         assertEquals(0, pb.start().waitFor(), "the NEXUS message is finished");

         HttpPeer.Request msi = peer.requests.get(0), req = peer.last();
         assertTrue(msi.uri().contains("resource=api%3A%2F%2Fml") && "h1".equals(msi.header("X-IDENTITY-HEADER")), msi.uri());
         assertEquals("POST /ml/score Bearer MI-TOKEN */*", req.method() + " " + req.uri() + " " + req.header("Authorization") + " " + req.header("Accept"));
         assertNotNull(req.header("X-Request-Id"));
      }
   }

   static class Nexus
   {
      public static void main(String[] args) throws Exception
      {
         try (HttpPeer own = new HttpPeer())
         {
            own.sender("REST1", "REST").route("NEXUS", "transport_connector", "REST", "address_data", "ml/score");
            sent("NEXUS", json("{\"x\":1}"));
         }
         System.exit(0);
      }
   }
}
