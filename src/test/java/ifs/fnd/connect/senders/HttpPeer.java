package ifs.fnd.connect.senders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test fixture: a fresh stand-in database with the J2EE server row, the sender executor the host binds in JNDI,
 * routing rows sending messages of a type to one address, and a JDK HTTP(S) server on 127.0.0.1 that records each
 * request and answers through {@link #answer} (by default a token for POST /token, else 200 "&lt;ok/&gt;").
 */
final class HttpPeer implements AutoCloseable
{
   record Request(String method, String uri, Headers headers, byte[] body)
   {
      String text()
      {
         return new String(body, StandardCharsets.UTF_8);
      }

      String header(String name)
      {
         return headers.getFirst(name);
      }
   }

   /** Status, body and header lines "Name: value". */
   record Answer(int code, String body, String... headers)
   {
   }

   final ConnectDb db;
   final HttpServer server;
   final String url;
   final List<Request> requests = new ArrayList<>();
   /**
    * A request to /token gets a JSON token "T-" plus its grant_type. Anything else gets 200 <ok/>.
    * Volatile because tests replace it while server threads call it.
    */
   volatile Function<Request, Answer> answer = r -> r.uri().equals("/token")
         ? new Answer(200, "{\"access_token\":\"T-" + r.text().replaceAll(".*grant_type=(\\w+).*", "$1") + "\"}") : new Answer(200, "<ok/>");
   /**
    * Read in configure for each new TLS connection, so set it before the client connects.
    */
   volatile boolean needClientAuth;

   HttpPeer() throws Exception
   {
      this(null);
   }

   /** HTTPS with the key of the key store (see {@link #keyStore}) when given; it trusts that key's certificate only. */
   HttpPeer(Path keyStore) throws Exception
   {
      db = new ConnectDb();
      // Port 0 takes a free port. The url reads the real port back after start.
      InetSocketAddress local = new InetSocketAddress("127.0.0.1", 0);
      if (keyStore == null)
         server = HttpServer.create(local, 0);
      else
      {
         KeyStore ks = load(keyStore);
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         // Store and key share the password that keyStore gives them.
         kmf.init(ks, "secret".toCharArray());
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // Trusts only the certificate in the same store, so client authentication needs that very
         // key.
         tmf.init(ks);
         SSLContext tls = SSLContext.getInstance("TLS");
         tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
         HttpsServer https = HttpsServer.create(local, 0);
         https.setHttpsConfigurator(new HttpsConfigurator(tls)
         {
            @Override
            public void configure(HttpsParameters params)
            {
               SSLParameters p = tls.getDefaultSSLParameters();
               p.setNeedClientAuth(needClientAuth);
               params.setSSLParameters(p);
            }
         });
         server = https;
      }
      server.createContext("/", this::handle);
      server.start();
      url = (keyStore == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
   }

   private void handle(HttpExchange ex) throws IOException
   {
      InputStream in = ex.getRequestBody();
      // Gzip request bodies are unpacked so recorded bodies and text() are plain.
      if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
         in = new GZIPInputStream(in);
      Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(), in.readAllBytes());
      // Requests arrive on server threads. The list is guarded by its own lock, as in last().
      synchronized (requests)
      {
         requests.add(req);
      }
      Answer a = answer.apply(req);
      // Each header line is split at its first colon, and the value is trimmed.
      for (String h : a.headers())
         ex.getResponseHeaders().add(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
      byte[] body = a.body().getBytes(StandardCharsets.UTF_8);
      // For the JDK server, -1 means no body, while 0 would mean a chunked body of any length.
      ex.sendResponseHeaders(a.code(), body.length == 0 ? -1 : body.length);
      ex.getResponseBody().write(body);
      ex.close();
   }

   Request last()
   {
      synchronized (requests)
      {
         // Throws when no request has been recorded yet.
         return requests.get(requests.size() - 1);
      }
   }

   /** A self-signed key for 127.0.0.1 (alias peer) in a new PKCS12 key store, password "secret", made by keytool. */
   static Path keyStore(Path dir) throws Exception
   {
      Path ks = dir.resolve("peer.p12");
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "peer",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", ks.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
      assertEquals(0, p.waitFor(), "keytool");
      return ks;
   }

   /** The certificate of the key store as PEM. */
   static byte[] certificate(Path keyStore) throws Exception
   {
      // The MIME encoder breaks the Base64 text into lines as PEM readers expect.
      String b64 = Base64.getMimeEncoder().encodeToString(load(keyStore).getCertificate("peer").getEncoded());
      return ("-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
   }

   private static KeyStore load(Path keyStore) throws Exception
   {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStore.toFile()))
      {
         ks.load(in, "secret".toCharArray());
      }
      return ks;
   }

   /** A sender instance with parameters as name, value pairs. */
   HttpPeer sender(String instance, String type, String... params) throws Exception
   {
      db.config("CONNECTOR_SENDERS", instance, type, params);
      return this;
   }

   /** A rule without queue routing messages of the type (also the rule and address name) to one address, given as routing_address column, value pairs. */
   HttpPeer route(String type, Object... columns) throws Exception
   {
      db.route(type, null, columns);
      return this;
   }

   static MessageBody xml(String xml) throws Exception
   {
      return body("in.xml", BodyTypesEnumeration.XML, xml.getBytes(StandardCharsets.UTF_8), null);
   }

   static ApplicationMessage send(String type, String xml) throws Exception
   {
      return send(type, xml(xml));
   }

   /** Posts a message of the type with the bodies, processes it at once and returns it. */
   static ApplicationMessage send(String type, MessageBody... bodies) throws Exception
   {
      ApplicationMessage msg = new ApplicationMessage();
      msg.messageType.setValue(type);
      msg.messageFunction.setValue(type);
      for (MessageBody b : bodies)
         msg.messageBodies.add(b);
      return ConnectHandlerFndImpl.processApplicationMessage(msg);
   }

   /** As {@link #send} and asserts that the message is finished. */
   static ApplicationMessage sent(String type, MessageBody... bodies) throws Exception
   {
      ApplicationMessage msg = send(type, bodies);
      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      return msg;
   }

   static MessageBody body(String name, BodyTypesEnumeration.Enum type, byte[] value, String parameters) throws Exception
   {
      MessageBody b = new MessageBody();
      b.name.setValue(name);
      b.bodyType.setValue(type);
      b.messageValue.setValue(value);
      // Bodies built here are inputs, never replies.
      b.reply.setValue(false);
      b.parameters.setValue(parameters);
      return b;
   }

   static String b64(String s)
   {
      return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
   }

   @Override
   public void close()
   {
      // Stops at once without waiting for exchanges in progress.
      server.stop(0);
   }

}
