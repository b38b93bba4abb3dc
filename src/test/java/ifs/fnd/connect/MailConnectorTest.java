package ifs.fnd.connect;

import static ifs.enumeration.AddressLabelStateEnumeration.FAILED;
import static ifs.enumeration.AddressLabelStateEnumeration.RETRY;
import static ifs.enumeration.AddressLabelStateEnumeration.TRANSFERRED;
import static ifs.enumeration.BodyTypesEnumeration.TEXT;
import static ifs.enumeration.BodyTypesEnumeration.XML;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.process.ReaderProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.security.KeyStore;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J13 Mail reader (POP3, IMAP) and J19 Mail sender against GreenMail on 127.0.0.1, driven as the host drives them:
 * the reader through ReaderProcessor, the sender through message processing of a routed application message.
 */
class MailConnectorTest
{
   private static GreenMail mail;
   private static HttpServer tokens;
   /**
    * Request bodies in arrival order, appended by the HTTP handler and cleared before each test so
    * the assertions see one test's token calls.
    */
   private static final List<String> tokenRequests = new ArrayList<>();
   /**
    * A new database per test, holding the MAILOUT sender config and whatever readers and routes
    * the test adds.
    */
   private ConnectDb db;

   @BeforeAll
   static void servers() throws Exception
   {
      // Port 0 lets each server take a free port; the tests read the real ports back from
      // mail.getSmtp() and the like.
      ServerSetup[] setups = {new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3"),
            new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "smtps")};
      for (ServerSetup setup : setups)
         setup.setServerStartupTimeout(20000);
      mail = new GreenMail(setups);
      mail.start();
      // The reader account is used by every reader config and by inbox(); the connect account is
      // the sender's Basic login.
      mail.setUser("reader@localhost", "reader", "secret");
      mail.setUser("connect@localhost", "connect", "smtp-secret");
      tokens = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Any request to /token gets the same bearer token JSON with status 200, so refresh-token
      // and client-credential grants get identical answers; only the recorded bodies tell them
      // apart.
      tokens.createContext("/token", x ->
      {
         tokenRequests.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
         byte[] json = "{\"access_token\":\"secret\",\"token_type\":\"Bearer\"}".getBytes(StandardCharsets.UTF_8);
         x.sendResponseHeaders(200, json.length);
         x.getResponseBody().write(json);
         x.close();
      });
      tokens.start();
   }

   @AfterAll
   static void stop()
   {
      mail.stop();
      tokens.stop(0);
   }

   @BeforeEach
   void database() throws Exception
   {
      db = new ConnectDb();
      // Mail from earlier tests would otherwise skew the received-message counts and inbox()
      // lists.
      mail.purgeEmailFromAllMailboxes();
      tokenRequests.clear();
      // Each test starts with MAILOUT sending over plain SMTP without login from a default From
      // address. The tests rely on later db.config calls for MAILOUT replacing only the named
      // parameters and keeping the rest, so later settings build on earlier ones.
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "HOST", "127.0.0.1", "PORT", String.valueOf(mail.getSmtp().getPort()),
            "DEFAULT_MAIL_SENDER", "connect@localhost", "AUTHENTICATION_METHOD", "None");
   }

   @Test
   void pop3ReaderRoutesEachSelectedMailToTheMailSenderAndDeletesIt() throws Exception
   {
      // Only ORDER 1 matches the ORDER* selector. Its XML attachment is routed; its text/plain
      // part is not, because readerConfig sets PARSE_BODY to false.
      deliver("ORDER 1", part("<order>1</order>", "application/xml", "o.xml"), part("please ship", "text/plain", null));
      deliver("SPAM", part("<x/>", "application/xml", "x.xml"));
      readerConfig("MAILIN", "POP3", mail.getPop3().getPort(), "MESSAGE_SELECTOR", "ORDER*");
      readerRule("UNKNOWN_XML", "MAILIN", "archive@localhost");

      List<String> subjects = runReader("MAILIN");

      // The names come from the reader queue rows, so one entry per XML attachment taken.
      assertEquals(List.of("ORDER 1"), subjects, "one queued reader message per XML attachment of the selected mail");
      MimeMessage sent = only(mail.getReceivedMessagesForDomain("archive@localhost"));
      assertTrue(content(sent).contains("<order>1</order>"), "the attachment went through routing to the sender");
      // The processed mail is deleted from the POP3 mailbox; SPAM, which the selector did not
      // match, is untouched.
      assertEquals(List.of("SPAM"), inbox(), "the selected mail is deleted, the other one stays");
   }

   @Test
   void imapReaderTakesXmlOctetStreamAndWithParseBodyTheTextBody() throws Exception
   {
      // Of the four parts, the text/xml and octet-stream attachments are taken; the text/plain
      // body only with PARSE_BODY, and text/html not at all in this test.
      deliver("A", part("<a/>", "text/xml", "a.xml"), part("<b/>", "application/octet-stream", "b.bin"),
            part("text", "text/plain", null), part("<html/>", "text/html", null));
      // The regexp: prefix makes the selector a regular expression, so subjects A and B both
      // match.
      readerConfig("IMAPIN", "IMAP", mail.getImap().getPort(), "MESSAGE_SELECTOR", "regexp:A|B");
      readerRule("UNKNOWN_XML", "IMAPIN", "xml@localhost");
      readerRule("NONE_XML", "IMAPIN", "text@localhost");

      assertEquals(2, runReader("IMAPIN").size(), "text/xml and octet-stream; no text body without PARSE_BODY");
      assertEquals(0, mail.getReceivedMessagesForDomain("text@localhost").length);

      deliver("B", part("plain body", "text/plain", null));
      // PARSE_BODY is changed in the database, and ConfigCache.clearCache makes the next run read
      // it instead of a cached value.
      db.sql("UPDATE config_instance_param SET parameter_value = 'true' WHERE parameter_name = 'PARSE_BODY'");
      ConfigCache.clearCache();
      // Mail A was deleted by the first run, so this run sees only B and its plain body.
      assertEquals(1, runReader("IMAPIN").size());
      assertTrue(content(only(mail.getReceivedMessagesForDomain("text@localhost"))).contains("plain body"));
      assertEquals(List.of(), inbox());
   }

   @Test
   void senderMailsToCcAndBccWithSubjectAndAttachment() throws Exception
   {
      // The To field holds two addresses separated by a semicolon. Options are newline-separated
      // KEY=value lines that give the BCC recipient, the subject and the attachment file name.
      AddressLabel addr = send("INVOICE", "to1@localhost; to2@localhost", "cc@localhost", "BCC=bcc@localhost\nSUBJECT=Invoice 7\nFILENAME=invoice.xml",
            null, body(TEXT, "Dear customer"), body(XML, "<invoice/>"));

      assertEquals(TRANSFERRED, addr.state.getValue(), String.valueOf(addr.errorText.getValue()));
      MimeMessage[] got = mail.getReceivedMessages();
      // GreenMail keeps one copy per recipient: to1, to2, cc and bcc make four, and any copy
      // serves for the header checks.
      assertEquals(4, got.length, "one copy per To, CC and BCC recipient (BCC not in the headers)");
      MimeMessage m = got[0];
      assertEquals("to1@localhost, to2@localhost", InternetAddress.toString(m.getRecipients(RecipientType.TO)));
      assertEquals("cc@localhost", InternetAddress.toString(m.getRecipients(RecipientType.CC)));
      assertNull(m.getRecipients(RecipientType.BCC));
      assertEquals("Invoice 7", m.getSubject());
      assertEquals("connect@localhost", ((InternetAddress)m.getFrom()[0]).getAddress());
      Multipart parts = (Multipart)m.getContent();
      // The TEXT body becomes the first part, and the XML body becomes an attachment named by
      // FILENAME.
      assertEquals("Dear customer", parts.getBodyPart(0).getContent());
      assertEquals("invoice.xml", parts.getBodyPart(1).getFileName());
      assertEquals("<invoice/>", parts.getBodyPart(1).getContent());
   }

   @Test
   void senderAddressRulesFromAndDefaults() throws Exception
   {
      // The To value ${mail.to} is taken from this jsf_property row; the cache is cleared so the
      // sender sees the new row.
      db.sql("INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('IFS', 'mail.to', 'prop@localhost')");
      ConfigCache.clearCache();
      assertEquals(TRANSFERRED, send("T1", "${mail.to}", null, null, "buyer@localhost", body(XML, "<a/>")).state.getValue());
      MimeMessage m = only(mail.getReceivedMessages());
      assertEquals("prop@localhost", InternetAddress.toString(m.getRecipients(RecipientType.TO)));
      assertEquals("buyer@localhost", InternetAddress.toString(m.getFrom()), "a valid address sender is the From");
      // Without a SUBJECT option the subject is built from the sender instance name.
      assertEquals("This message is sent by MAILOUT", m.getSubject());
      Multipart parts = (Multipart)m.getContent();
      assertEquals("Attachment from buyer@localhost", ((String)parts.getBodyPart(0).getContent()).trim());
      // Without FILENAME the attachment is named message type, underscore, then 32 to 36 hex
      // digits or hyphens (a UUID with or without hyphens), with .xml for an XML body.
      assertTrue(parts.getBodyPart(1).getFileName().matches("T1_[-0-9A-Fa-f]{32,36}\\.xml"), parts.getBodyPart(1).getFileName());

      // With OVERRIDE_MAIL_SENDER the From is DEFAULT_MAIL_SENDER with the instance name as
      // display name, whatever the message's sender.
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "OVERRIDE_MAIL_SENDER", "true");
      send("T2", "x@localhost", null, "SUBJECT=s", "buyer@localhost", body(TEXT, "hi"));
      assertEquals("MAILOUT <connect@localhost>", InternetAddress.toString(only(mail.getReceivedMessagesForDomain("x@localhost")).getFrom()));

      // With no To address the label goes straight to FAILED, not RETRY.
      AddressLabel failed = send("T3", null, null, null, null, body(TEXT, "hi"));
      assertEquals(FAILED, failed.state.getValue());
      assertTrue(failed.errorText.getValue().contains("'To' field is not specified"), failed.errorText.getValue());
   }

   @Test
   void senderAuthenticationAndSecurityProtocols() throws Exception
   {
      // USER_NAME and PASSWORD are added on top of the base config, so this sends a Basic login
      // with the wrong password.
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "AUTHENTICATION_METHOD", "Basic", "USER_NAME", "connect", "PASSWORD", "wrong");
      AddressLabel failed = send("B1", "x@localhost", null, null, null, body(TEXT, "hi"));
      assertEquals(FAILED, failed.state.getValue(), "a rejected login fails at once");
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "PASSWORD", "smtp-secret");
      assertEquals(TRANSFERRED, send("B2", "x@localhost", null, null, null, body(TEXT, "hi")).state.getValue());

      // The ampersand in the secret and the space in the scope show up form-encoded as %26 and +
      // in the recorded request body.
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "AUTHENTICATION_METHOD", "ClientCredentials", "MAIL_CLIENT_ID", "app",
            "MAIL_CLIENT_SECRET", "s&t", "MAIL_SCOPE", "smtp send", "MAIL_ACCESS_TOKEN_URL", "http://127.0.0.1:" + tokens.getAddress().getPort() + "/token");
      assertEquals(TRANSFERRED, send("C1", "x@localhost", null, null, null, body(TEXT, "hi")).state.getValue());
      assertEquals(List.of("grant_type=client_credentials&client_id=app&client_secret=s%26t&scope=smtp+send"), tokenRequests);

      // The default SSLContext is swapped for one that trusts the certificate bundled with
      // GreenMail, and is restored in finally so later tests keep the JVM default.
      SSLContext before = SSLContext.getDefault();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      SSLContext trusting = SSLContext.getInstance("TLS");
      trusting.init(null, tmf.getTrustManagers(), null);
      SSLContext.setDefault(trusting);
      try
      {
         for (String protocol : List.of("SSL", "TLS"))
         {
            // Both SSL and TLS are sent to the SMTPS port. Each pass sends once without login and
            // once with ClientCredentials, which reuses the client id, secret, scope and token URL
            // set above.
            db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "AUTHENTICATION_METHOD", "None", "SECURITY_PROTOCOL", protocol,
                  "PORT", String.valueOf(mail.getSmtps().getPort()));
            assertEquals(TRANSFERRED, send(protocol, "x@localhost", null, null, null, body(TEXT, "hi")).state.getValue(), protocol);
            db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "AUTHENTICATION_METHOD", "ClientCredentials");
            assertEquals(TRANSFERRED, send("O" + protocol, "x@localhost", null, null, null, body(TEXT, "hi")).state.getValue(), "token over " + protocol);
         }
      }
      finally
      {
         SSLContext.setDefault(before);
      }
      // B2, C1 and the four sends of the loop; the rejected B1 delivered nothing.
      assertEquals(6, mail.getReceivedMessages().length);
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "MAIL_ACCESS_TOKEN_URL", "http://127.0.0.1:1/token", "MAX_RETRIES", "3", "RETRY_INTERVAL", "1");
      assertEquals(RETRY, send("C2", "x@localhost", null, null, null, body(TEXT, "hi")).state.getValue(), "a token endpoint down is temporary");
   }

   @Test
   void aSendThatFailsClosesItsConnection() throws Exception
   {
      // Copy-on-write because the peer thread appends while the test thread reads at the end.
      List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
      java.net.ServerSocket smtp = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
      Thread peer = new Thread(() -> // an SMTP server that knows no recipient
      {
         // Serves exactly two connections, one for each send below, then the thread ends.
         for (int i = 0; i < 2; i++)
            try (java.net.Socket s = smtp.accept(); java.util.Scanner in = new java.util.Scanner(s.getInputStream()))
            {
               // A client that never closes times out after 5 s; the empty catch then ends that
               // connection and the loop moves on.
               s.setSoTimeout(5000);
               s.getOutputStream().write("220 peer\r\n".getBytes());
               // Every command line is recorded; add always returns true, so the loop runs until
               // the client closes. RCPT gets 550 and everything else 250, so the login succeeds
               // and the recipient is refused.
               for (String l; in.hasNextLine() && got.add(l = in.nextLine()); )
                  s.getOutputStream().write((l.startsWith("RCPT") ? "550 unknown\r\n" : "250 ok\r\n").getBytes());
            }
            catch (Exception e) { }
      });
      peer.start();
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "PORT", String.valueOf(smtp.getLocalPort()), "AUTHENTICATION_METHOD",
            "Basic", "USER_NAME", "connect", "PASSWORD", "smtp-secret");
      assertEquals(FAILED, send("Q1", "x@localhost", null, null, null, body(TEXT, "hi")).state.getValue());
      db.config("CONNECTOR_SENDERS", "MAILOUT", "Mail", "AUTHENTICATION_METHOD", "ClientCredentials", "MAIL_CLIENT_ID", "app",
            "MAIL_CLIENT_SECRET", "s", "MAIL_SCOPE", "smtp", "MAIL_ACCESS_TOKEN_URL", "http://127.0.0.1:" + tokens.getAddress().getPort() + "/token");
      assertEquals(FAILED, send("Q2", "x@localhost", null, null, null, body(TEXT, "hi")).state.getValue());
      // Bounded wait, so a client that hangs cannot stall the test forever.
      peer.join(20000);
      smtp.close();
      // Exactly two QUIT commands show that the Basic and the OAuth send each ended their session
      // after the refused recipient.
      assertEquals(2, got.stream().filter("QUIT"::equals).count(), "both connections were closed: " + got);
   }

   @Test
   void readerWithARejectedTokenFetchesAFreshOne() throws Exception
   {
      deliver("OAUTH", part("<o/>", "application/xml", "o.xml"));
      // AuthCode with a stored access token and a refresh token; the test expects one fresh token
      // to be fetched with the refresh token.
      readerConfig("OAUTHIN", "POP3", mail.getPop3().getPort(), "AUTHENTICATION_METHOD", "AuthCode", "MAIL_ACCESS_TOKEN", "expired",
            "MAIL_REFRESH_TOKEN", "r1", "MAIL_CLIENT_ID", "app", "MAIL_CLIENT_SECRET", "cs",
            "MAIL_ACCESS_TOKEN_URL", "http://127.0.0.1:" + tokens.getAddress().getPort() + "/token");
      readerRule("UNKNOWN_XML", "OAUTHIN", "o@localhost");

      assertEquals(List.of("OAUTH"), runReader("OAUTHIN"));
      // Exactly one token request, using the refresh_token grant with the stored refresh token and
      // client credentials.
      assertEquals(List.of("grant_type=refresh_token&client_id=app&client_secret=cs&refresh_token=r1"), tokenRequests);
   }

   @Test
   void readerWithTlsTakesStarttlsOnThePlainPortAndKeepsAMailWhoseAttachmentIsCut() throws Exception
   {
      deliver("TLS", part("<t/>", "application/xml", "t.xml"));
      // SECURITY_PROTOCOL TLS with the plain POP3 port.
      readerConfig("TLSIN", "POP3", mail.getPop3().getPort(), "SECURITY_PROTOCOL", "TLS");
      readerRule("UNKNOWN_XML", "TLSIN", "t@localhost");
      assertEquals(List.of("TLS"), runReader("TLSIN"), "TLS is STARTTLS on the plain port, not implicit SSL");

      // A hand-built raw MIME mail with one octet-stream part whose base64 content is incomplete,
      // delivered straight to the reader mailbox.
      String cut = "Subject: CUT\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: application/octet-stream\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nPG9yZGVyPjE8L29y\r\nZA\r\n--b--\r\n";
      mail.getUserManager().getUser("reader").deliver(new MimeMessage(null, new ByteArrayInputStream(cut.getBytes(StandardCharsets.US_ASCII))));
      assertEquals(List.of(), runReader("TLSIN"), "a cut attachment is no message");
      assertEquals(List.of("CUT"), inbox(), "and its mail is not deleted");
   }

   /**
    * A MIME part carrying the UTF-8 bytes of data with the given content type; a null name leaves
    * the part without a file name, as a body rather than an attachment.
    */
   private static MimeBodyPart part(String data, String type, String name) throws Exception
   {
      MimeBodyPart p = new MimeBodyPart();
      p.setDataHandler(new DataHandler(new ByteArrayDataSource(data.getBytes(StandardCharsets.UTF_8), type)));
      if (name != null)
         p.setFileName(name);
      return p;
   }

   /**
    * Delivers a multipart mail from partner to the reader mailbox; saveChanges fills in the
    * derived headers before the mail is stored.
    */
   private static void deliver(String subject, MimeBodyPart... parts) throws Exception
   {
      MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
      m.setFrom("partner@localhost");
      m.setRecipients(RecipientType.TO, "reader@localhost");
      m.setSubject(subject);
      MimeMultipart mp = new MimeMultipart();
      for (MimeBodyPart p : parts)
         mp.addBodyPart(p);
      m.setContent(mp);
      m.saveChanges();
      mail.getUserManager().getUser("reader").deliver(m);
   }

   /** The subjects in the reader's mailbox, read with JavaMail over IMAP. */
   private static List<String> inbox() throws Exception
   {
      javax.mail.Store store = Session.getInstance(new Properties()).getStore("imap");
      store.connect("127.0.0.1", mail.getImap().getPort(), "reader", "secret");
      try
      {
         javax.mail.Folder f = store.getFolder("INBOX");
         // READ_ONLY, closed with false, so looking at the inbox neither expunges nor changes
         // flags.
         f.open(javax.mail.Folder.READ_ONLY);
         List<String> subjects = new ArrayList<>();
         for (javax.mail.Message m : f.getMessages())
            subjects.add(m.getSubject());
         f.close(false);
         return subjects;
      }
      finally
      {
         store.close();
      }
   }

   /**
    * Serializes the whole part, headers and encoded content included, and reads those bytes as
    * UTF-8 for substring checks.
    */
   private static String content(Part p) throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      p.writeTo(out);
      return out.toString(StandardCharsets.UTF_8);
   }

   /**
    * Fails unless exactly one message is given, printing the array, and otherwise returns that
    * message.
    */
   private static MimeMessage only(MimeMessage[] msgs)
   {
      assertEquals(1, msgs.length, Arrays.toString(msgs));
      return msgs[0];
   }

   /**
    * As the host does: the timer lists the reader (posting to the reader queue), then the reader-queue bean processes
    * each posted message. Returns the names of the queued messages.
    */
   private List<String> runReader(String reader) throws Exception
   {
      ReaderProcessor proc = db.reader(reader);
      proc.listMessages();
      // Names and ids are read with the same FROM and ordering, so the two lists line up index by
      // index.
      String from = " FROM batch_processor_queue_tab b JOIN connect_reader_queue q ON q.message_id = b.reader_message_id WHERE b.instance_name = ? ORDER BY b.message_seq_no";
      List<String> names = db.rows("SELECT q.message_name" + from, reader);
      List<String> ids = db.rows("SELECT b.reader_message_id" + from, reader);
      // Clears the batch queue so that this run processes the messages itself, one by one in
      // order; the next run then lists only its own rows.
      db.sql("DELETE FROM batch_processor_queue_tab");
      for (String id : ids)
         proc.processMessage(id);
      return names;
   }

   private void readerConfig(String name, String protocol, int port, String... more) throws Exception
   {
      db.config("CONNECTOR_READERS", name, "Mail", "HOST", "127.0.0.1", "PORT", String.valueOf(port), "USER_NAME", "reader",
            "PASSWORD", "secret", "MAIL_PROTOCOL", protocol, "CREATE_RESPONSE", "false", "PARSE_BODY", "false");
      // The extra arguments are name/value pairs, added or overriding on top of the base
      // parameters; an odd count would index past the end.
      for (int i = 0; i < more.length; i += 2)
         db.config("CONNECTOR_READERS", name, "Mail", more[i], more[i + 1]);
   }

   private void readerRule(String routeType, String reader, String to) throws Exception
   {
      // The address is named after its To address, and its address_data is the To address, with
      // the sender instance MAILOUT.
      db.readerRoute(to, routeType, null, "Mail", reader, "transport_connector", "Mail", "sender_instance", "MAILOUT", "address_data", to);
   }

   private static MessageBody body(BodyTypesEnumeration.Enum type, String data) throws Exception
   {
      MessageBody b = new MessageBody();
      b.bodyType.setValue(type);
      b.messageValue.setValue(data.getBytes(StandardCharsets.UTF_8));
      return b;
   }

   /** A rule for message type `type` with one Mail address; a message of that type processed through it; its address line. */
   private AddressLabel send(String type, String to, String cc, String options, String sender, MessageBody... bodies) throws Exception
   {
      db.route(type, null, "transport_connector", "Mail", "sender_instance", "MAILOUT", "address_data", to, "address_data2", cc, "options", options, "sender", sender);
      ApplicationMessage msg = new ApplicationMessage();
      msg.messageType.setValue(type);
      msg.messageFunction.setValue(type);
      for (MessageBody b : bodies)
         msg.messageBodies.add(b);
      ConnectHandlerFndImpl.processApplicationMessage(msg);
      assertEquals(1, msg.addressLabelList.size(), String.valueOf(msg.errorText.getValue()));
      return msg.addressLabelList.get(0);
   }
}
