package ifs.fnd.connect.senders;

import static org.junit.jupiter.api.Assertions.*;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * J21 REST sender against a JDK HTTP server on 127.0.0.1, messages routed to it by rules; the request is shaped
 * by the parameters of the message body.
 */
class RestSenderTest
{
   private static MessageBody json(String json, String... params) throws Exception
   {
      StringBuilder xml = new StringBuilder("<PARAMETERS>");
      for (int i = 0; i < params.length; i += 2)
         xml.append('<').append(params[i]).append('>').append(params[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
            .append("</").append(params[i]).append('>');
      return HttpPeer.body("in.json", BodyTypesEnumeration.JSON, json.getBytes(StandardCharsets.UTF_8), xml.append("</PARAMETERS>").toString());
   }

   private static ApplicationMessage sent(ApplicationMessage msg)
   {
      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      return msg;
   }

   @Test
   void postShapedByUrlQueryHeaderParametersWithResponseInfo() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST")
             .route("R_POST", "transport_connector", "REST", "address_data", peer.url + "/api/{ID}/items",
                    "options", "X-Tenant={TENANT}\nX-Literal=\\{kept}\nAccept=application/json");
         peer.answer = r -> new HttpPeer.Answer(299, "{\"ok\":true}", "X-Resp: r1");

         ApplicationMessage msg = sent(HttpPeer.send("R_POST", json("{\"a\":1}",
               "URL_PARAMS", "<P><ID>42</ID></P>", "QUERY_PARAMS", "<Q><q>x</q></Q>", "HEADER_PARAMS", "<H><TENANT>t1</TENANT></H>",
               "HTTP_REQ_HEADERS", "X-Trace:abc,Accept:text/plain", "ACCEPTED_CODES", "299", "INCLD_RESP_INFO", "TRUE")));

         HttpPeer.Request req = peer.last();
         assertEquals("POST /api/42/items?q=x", req.method() + " " + req.uri());
         assertEquals("{\"a\":1}", req.text());
         assertEquals("application/json; charset=UTF-8", req.header("Content-Type"));
         assertEquals("t1", req.header("X-Tenant"));
         assertEquals("{kept}", req.header("X-Literal"));
         assertEquals("text/plain", req.header("Accept"), "HTTP_REQ_HEADERS win over the address options");
         assertEquals("abc", req.header("X-Trace"));
         String reply = HttpPeer.reply(msg);
         assertTrue(reply.startsWith("299#11#{\"ok\":true}") && reply.contains(":r1\n"), reply);
      }
   }

   @Test
   void methodFromParameterEmptyBodiesAndBlobBody() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST").route("R_M", "transport_connector", "REST", "address_data", peer.url + "/res");
         peer.sql("CREATE TABLE doc_tab(doc_id VARCHAR2(10), content BLOB)");
         peer.sql("INSERT INTO doc_tab VALUES ('7', ?)", new byte[] {1, 2, 3});
         peer.answer = r -> new HttpPeer.Answer(r.method().equals("DELETE") ? 204 : 200, "");
         String[][] cases = {{"GET", "{}", "GET"}, {"PUT", "{\"p\":1}", "PUT"}, {"PATCH", "{\"q\":1}", "POST"}, {"DELETE", "{\"d\":1}", "DELETE"},
                             {"POST", "{}", "POST"}};
         for (String[] c : cases)
         {
            sent(HttpPeer.send("R_M", json(c[1], "HTTP_METHOD", c[0])));
            HttpPeer.Request req = peer.last();
            assertEquals(c[2], req.method());
            assertEquals(c[0].equals("PUT") || c[0].equals("PATCH") ? c[1] : "", req.text(), c[0]);
         }
         assertEquals("PATCH", peer.requests.get(2).header("X-HTTP-Method-Override"));

         sent(HttpPeer.send("R_M", json("{}", "BLOB_INFO", "doc_tab,content,doc_id,7")));
         assertArrayEquals(new byte[] {1, 2, 3}, peer.last().body());
         assertEquals("application/octet-stream", peer.last().header("Content-Type"));
      }
   }

   @Test
   void attachmentsGoAsMultipart() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST").route("R_ATT", "transport_connector", "REST", "address_data", peer.url + "/upload");
         MessageBody png = HttpPeer.body("FILENAME:pic.png", BodyTypesEnumeration.BINARY, new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1}, null);

         sent(HttpPeer.send("R_ATT", json("{\"n\":1}"), png));

         HttpPeer.Request req = peer.last();
         String type = req.header("Content-Type");
         assertTrue(type.startsWith("multipart/form-data; boundary="), type);
         String boundary = type.substring(type.indexOf('=') + 1);
         String body = new String(req.body(), StandardCharsets.ISO_8859_1);
         assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Data\"") && body.endsWith("--" + boundary + "--"), body);
         assertTrue(body.contains("\r\n\r\n{\"n\":1}\r\n--" + boundary), body);
         assertTrue(body.contains("filename=\"pic.png\"\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: binary\r\n\r\n\u0089PNG\u0000\u0001\r\n"), body);

         sent(HttpPeer.send("R_ATT", HttpPeer.body("in.txt", BodyTypesEnumeration.TEXT, "__DUMMY__".getBytes(StandardCharsets.UTF_8), null), png));
         assertEquals("application/octet-stream", peer.last().header("Content-Type"), "a dummy main body with one attachment sends the attachment alone");
         assertArrayEquals(png.messageValue.getValue(), peer.last().body());
      }
   }

   @Test
   void authorizationHeaderPerAuthenticationMethod() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         peer.sender("REST1", "REST");
         String token = peer.url + "/token";
         peer.answer = r -> r.uri().equals("/token") ? new HttpPeer.Answer(200, "{\"access_token\":\"T-" + r.text().replaceAll(".*grant_type=(\\w+).*", "$1") + "\"}")
                                                     : new HttpPeer.Answer(200, "{}");
         String authParams = b64("<A><USER>ann</USER><CID>c9</CID></A>");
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
            peer.route("R_AUTH" + i, "transport_connector", "REST", "address_data", peer.url + "/auth", "address_data2", cases[i][0],
                       "options", "Authorization=" + cases[i][1]);
            sent(HttpPeer.send("R_AUTH" + i, json("{\"i\":" + i + "}", "AUTH_PARAMS", authParams)));
            assertEquals(cases[i][2], peer.last().header("Authorization"), cases[i][1]);
            assertEquals(cases[i][3], peer.last().method());
         }
         assertEquals("client_id=c9&client_secret=sec&grant_type=client_credentials&scope=s1&aud=a1", peer.requests.get(2).text());
         assertEquals("grant_type=password&username=ann&password=pw&client_id=c1&client_secret=cs", peer.requests.get(4).text());
      }
   }

   private static String b64(String s)
   {
      return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
   }
}
