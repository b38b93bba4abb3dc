/*
 * Runs projection sender messages in a separate JVM and checks both the HTTP traffic they cause
 * and the states they end in. The test starts an HttpServer on a free local port. Its handler,
 * serve, answers both as the token endpoint and as the OData service and records every request in
 * order. The test then starts this class's main in a child java process with the endpoint
 * environment variables set, and main prints one RESULT line per message. After the child exits,
 * the recorded requests are checked against the expected token and projection calls, and the
 * RESULT lines against the expected states and replies.
 */
package ifs.fnd.connect.senders;

import static org.junit.jupiter.api.Assertions.*;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.connect.ConnectDb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J25 projection sender: a Function (GET) and an Action (POST) against a local OData endpoint and token endpoint.
 * The sender reads its endpoints from the environment (ODATA_SVC, PROXY_SVC, NAMESPACE, CLIENT_ID) and its client
 * secret from /opt/ifs/.secrets/get_secret.sh, so the messages are processed in a JVM started with that environment.
 */
public class ProjectionSenderTest
{
   /**
    * The test runs this script itself through secret() to build the expected Basic header, so both
    * sides see the same secret.
    */
   private static final Path SECRET_SCRIPT = Path.of("/opt/ifs/.secrets/get_secret.sh");

   /**
    * serve appends to this list on the server's threads, and the test reads it only after the
    * child JVM has exited.
    */
   private final List<String> requests = new ArrayList<>();
   /**
    * Counts the token requests, so each one is answered with a new token (tok1, tok2 and so on);
    * the Bearer values asserted below depend on this order.
    */
   private int tokens;

   @Test
   void functionAndActionAreCalledWithTheTokenAndServerErrorsAreRetried() throws Exception
   {
      // Remembers whether this test creates the script, so that the finally block deletes only a
      // script it wrote itself.
      boolean ownScript = !Files.exists(SECRET_SCRIPT);
      try
      {
         if (ownScript)
         {
            Files.createDirectories(SECRET_SCRIPT.getParent());
            // The script prints the secret only when its first argument is connect-secret, which
            // is the argument secret() passes.
            Files.writeString(SECRET_SCRIPT, "[ \"$1\" = connect-secret ] && echo s3cret\n");
         }
      }
      catch (java.io.IOException e) // not allowed to write there: the secret is empty, as the sender then reads it
      {
         // Nothing was created, so the finally block must not delete anything.
         ownScript = false;
      }
      // Port 0 lets the system choose a free port, which is read back into base below.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", this::serve);
      server.start();
      try
      {
         String base = "http://127.0.0.1:" + server.getAddress().getPort();
         // Starts this same class's main in a new JVM with the test class path, because the
         // environment of the running JVM cannot be changed.
         ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
               "-cp", System.getProperty("java.class.path"), getClass().getName());
         // All four endpoints point at the local server, so both the token calls and the service
         // calls land in serve.
         pb.environment().put("ODATA_SVC", base + "/main/ifsapplications/projection/v1/");
         pb.environment().put("PROXY_SVC", base + "/proxy");
         pb.environment().put("NAMESPACE", "ns");
         pb.environment().put("CLIENT_ID", "connect-client");
         File out = File.createTempFile("projection", ".out");
         // Merges stderr into the file, so the full child output becomes the failure message when
         // the count of RESULT lines is off.
         pb.redirectErrorStream(true).redirectOutput(out);
         Process child = pb.start();
         // The wait is bounded at 120 seconds, so a hung child fails the test instead of blocking
         // it.
         assertTrue(child.waitFor(120, TimeUnit.SECONDS), "the processing JVM ends");
         List<String> results = new ArrayList<>();
         // Only lines that start with 'RESULT ' carry outcomes, and the 7 characters of that
         // prefix are cut off.
         for (String line : Files.readAllLines(out.toPath()))
            if (line.startsWith("RESULT "))
               results.add(line.substring(7));
         // main posts four messages, so there must be exactly one result for each.
         assertEquals(4, results.size(), Files.readString(out.toPath()));
         out.delete();

         // The Basic credentials are the client id and the secret joined by a colon and then
         // Base64-encoded.
         String basic = Base64.getEncoder().encodeToString(("connect-client:" + secret()).getBytes(StandardCharsets.UTF_8));
         // The first request must be the token request, which sends the client credentials grant.
         assertEquals("POST /proxy.ns/auth/realms/ns/protocol/openid-connect/token Basic " + basic + " grant_type=client_credentials", requests.get(0));
         // The function's parameters go into the query as JSON, with the property names
         // capitalised: orderNo becomes OrderNo.
         assertEquals("GET /main/ifsapplications/projection/v1/OrderHandling.svc/GetOrder(params=@params)?@params={\"OrderNo\":\"A1\"} Bearer tok1 ",
                      requests.get(1));
         assertEquals("Finished|Transferred|{\"value\":\"order A1\"}", results.get(0));
         // Index 3 is checked, not 2, because request 2 is the second token request, which gives
         // the action tok2; the names in the action body are capitalised as well.
         assertEquals("POST /main/ifsapplications/projection/v1/OrderHandling.svc/PlaceOrder Bearer tok2 {\"Part\":\"P7\",\"Qty\":3}",
                      requests.get(3));
         assertEquals("Finished|Transferred|{\"OrderNo\":\"A2\"}", results.get(1));
         // a server error is temporary: retried as the J2EE server's PLSQL_MAX_RETRIES (3) allow
         assertTrue(results.get(2).startsWith("Failed|Retry|") && results.get(2).contains("TemporaryFailureException: Exception while sending data")
                    && results.get(2).contains("500#"), results.get(2));
         // serve decodes the query with URLDecoder, which would turn a bare plus into a space, so
         // this reply shows that the sender encoded both characters.
         assertEquals("Finished|Transferred|{\"value\":\"order A+1%\"}", results.get(3), "a plus and a percent reach the function as they are");
      }
      finally
      {
         // The server is stopped first; the script and its folders are removed only if this test
         // created them.
         server.stop(0);
         if (ownScript)
         {
            Files.delete(SECRET_SCRIPT);
            SECRET_SCRIPT.getParent().toFile().delete(); // the folders too, when nothing else is in them
            SECRET_SCRIPT.getParent().getParent().toFile().delete();
         }
      }
   }

   private static String secret() throws Exception
   {
      // sh runs the script with the same argument it checks for. If the script cannot run, stdout
      // is empty and so is the secret, which matches the case where the script could not be
      // written.
      Process p = new ProcessBuilder("sh", SECRET_SCRIPT.toString(), "connect-secret").start();
      // The trailing newline from echo is stripped, so it is not part of the encoded credentials.
      return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
   }

   /** Token endpoint (a token per request) and OData service: GetOrder answers from its parameter, PlaceOrder makes order A2, anything else is a server error. */
   private synchronized void serve(HttpExchange ex) throws java.io.IOException
   {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Path and query are decoded separately and joined again with ?, so recorded requests read
      // as plain text, including the JSON of @params.
      String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8)
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
      // Each entry is the method, the decoded path, the Authorization header and the body, joined
      // by spaces; a missing header appears as null.
      requests.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + body);
      String answer;
      int code = 200;
      // The token endpoint is checked first, then GetOrder, then PlaceOrder; anything else, such
      // as CancelOrder, gets status 500.
      if (path.endsWith("/openid-connect/token"))
         answer = "{\"access_token\":\"tok" + ++tokens + "\",\"token_type\":\"Bearer\"}";
      else if (path.contains("/GetOrder("))
         answer = "{\"value\":\"order " + path.replaceAll(".*\"OrderNo\":\"([^\"]*)\".*", "$1") + "\"}";
      else if (path.endsWith("/PlaceOrder"))
         answer = "{\"OrderNo\":\"A2\"}";
      else
      {
         answer = "{\"error\":{\"code\":\"DATABASE_ERROR\"}}";
         code = 500;
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      // Sends the exact byte length, so the client reads a fixed-length body.
      ex.sendResponseHeaders(code, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
   }

   /** The processing JVM: routes three messages to projection addresses and prints state|address state|reply or error. */
   public static void main(String[] args) throws Exception
   {
      // InboundSendersTest supplies the framework setup and the rule, post and address helpers
      // used below.
      InboundSendersTest host = new InboundSendersTest();
      host.boot();
      host.rule("GET_ORDER", null, "Projection", "OrderHandling.GetOrder", "Function");
      host.rule("PLACE_ORDER", null, "Projection", "OrderHandling.PlaceOrder", "Action");
      // CancelOrder is routed as well, but serve answers it with status 500, which produces the
      // third RESULT.
      host.rule("CANCEL_ORDER", null, "Projection", "OrderHandling.CancelOrder", "Action");
      // GET_ORDER is sent twice; the second order number holds a plus and a percent sign.
      String[][] messages = {{"GET_ORDER", "{\"params\": {\"orderNo\": \"A1\"}}"}, {"PLACE_ORDER", "{\"part\": \"P7\", \"qty\": 3}"},
                             {"CANCEL_ORDER", "{\"orderNo\": \"A1\"}"}, {"GET_ORDER", "{\"params\": {\"orderNo\": \"A+1%\"}}"}};
      for (String[] m : messages)
      {
         ApplicationMessage msg = InboundSendersTest.post(m[0], m[1], false);
         // The reply is printed when there is one; otherwise the message's error text is printed.
         String reply = ConnectDb.reply(msg);
         // Line breaks are removed, so each outcome stays on the single RESULT line the parent
         // reads.
         System.out.println("RESULT " + msg.state.getValue() + "|" + InboundSendersTest.address(msg).state.getValue() + "|"
                            + (reply != null ? reply : msg.errorText.getValue()).replace("\n", " ").replace("\r", ""));
      }
      // System.exit ends the JVM even if threads started by the framework are still running.
      System.exit(0);
   }
}
