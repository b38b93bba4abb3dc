/*
 * Polls one mailbox folder and turns mail content into connect reader messages. nativeInit builds
 * JavaMail session properties and connects a Store, either with username and password or with an
 * XOAUTH2 token. If the stored token is rejected, it fetches a fresh token from the configured
 * endpoint once and retries. It then keeps the INBOX folder handle in the folder field. nativeLoop
 * opens that folder read-write, walks each message whose subject passes selectMessage, recursively
 * splits multipart bodies, posts each supported part through processMessage and flags the mail
 * deleted. nativeClose expunges on folder close and closes the store, so nativeInit must run
 * before the other two.
 */
package ifs.fnd.connect.readers;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.MailConnectorReadersConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONObject;

public class MailConnectReader extends NolistConnectReader<MailConnectorReadersConfig>
{
   /**
    * Set by nativeInit and used by nativeLoop and nativeClose; it is held unopened until
    * nativeLoop opens it, and transient keeps it out of serialized state.
    */
   private transient Folder folder;
   /**
    * These two values are compared against config.authenticationMethod to pick OAuth2 login; any
    * other value, including null, falls back to password login.
    */
   private static final String ENUM_TEXT_GRANT_TYPE_AUTH_CODE = "AuthCode";
   private static final String ENUM_TEXT_GRANT_TYPE_CLIENT_CREDENTIAL = "ClientCredentials";
   /**
    * grant_type form values sent to the token endpoint, one per supported authentication method.
    */
   private static final String TEXT_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
   private static final String TEXT_GRANT_TYPE_CLIENT_CREDENTIAL = "client_credentials";

   /**
    * Holds one part's payload as either raw bytes or text; each constructor leaves the other field
    * null, and processData tests bytes first to choose how message data is set.
    */
   private static class Content
   {
      private final byte[] bytes;
      private final String str;

      private Content( byte[] data )
      {
         this.bytes = data;
         this.str   = null;
      }

      private Content( String data )
      {
         this.bytes = null;
         this.str   = data;
      }
   }


   @Override
   protected void nativeInit() throws ConnectReader.ReaderFailureException
   {
      Store store = null;
      try
      {
         // SSL is selected through the protocol name: protocol "imap" with useSsl becomes "imaps",
         // which is also the prefix of every following key, such as mail.imaps.host.
         String protocol = config.protocol + (config.useSsl ? "s" : "");
         // Only this one folder is ever read.
         String mailBox  = "INBOX";
         if (log.debug)
            log.debug("Connecting to &1 server at &2:&3 as &4/&5",
                      protocol, config.host, config.port,
                      config.username, "*****" );

         Properties props = new Properties();
         props.put("mail.store.protocol",protocol);
         props.put("mail."+protocol+".host",config.host);
         props.put("mail."+protocol+".port",String.valueOf(config.port));
         // The one timeout value serves as both read and connection timeout, stored as a string
         // like the port.
         props.put("mail."+protocol+".timeout",String.valueOf(config.timeout));
         props.put("mail."+protocol+".connectiontimeout",String.valueOf(config.timeout));
         if (config.useTls)
            props.put("mail."+protocol+".starttls.enable","true");
         if (log.debug)
            log.debug(spoolProperties("Mail", props));

         // The null check comes first so that a missing method takes the password branch instead
         // of throwing.
         if (config.authenticationMethod != null && (config.authenticationMethod.equals(ENUM_TEXT_GRANT_TYPE_AUTH_CODE) || config.authenticationMethod.equals(ENUM_TEXT_GRANT_TYPE_CLIENT_CREDENTIAL)))
         {
            props.put("mail."+protocol+".auth", "true");
            // XOAUTH2 makes JavaMail send the password argument of connect as a bearer token, so
            // the access token is passed where a password would go.
            props.put("mail."+protocol+".auth.mechanisms", "XOAUTH2");
            props.put("mail."+protocol+".auth.xoauth2.two.line.authentication.format", "true");

            Session session = Session.getInstance(props);
            // Registers credentials for this protocol, host, port and user with a null password;
            // the token itself is supplied later in connect.
            session.setPasswordAuthentication(new URLName(protocol,config.host,config.port, null, config.username, null), new PasswordAuthentication(config.username, null));
            if (log.debug)
                session.setDebug(true);

            store = session.getStore();
            try
            {
               // The configured access token is tried first.
               store.connect(config.username, config.mailAccessToken);
               if (log.debug)
                  log.debug("Connected to mail server with provided access token");
            }
            catch (MessagingException e)
            {
               // the configured token was rejected; fetch a fresh one and retry
               try
               {
                  // Only one retry is made; the new token is not stored back in config, so the
                  // next nativeInit again starts with the configured token. A failure from the
                  // token request or the second connect ends init as a permanent failure.
                  String newAccessToken = getValidAccessToken();
                  store.connect(config.username, newAccessToken);

                  if (log.debug)
                     log.debug("Connected to mail server with valid access token");
               }
               catch (IfsException | MessagingException ex)
               {
                  throw new PermanentFailureException(ex, "Error while sending data...");
               }
            }
         }
         else
         {
            Session session = Session.getInstance(props);
            if (log.debug)
               session.setDebug(true);

            store = session.getStore();
            // Plain login with the configured password.
            store.connect(config.username, config.password);
            if (log.debug)
               log.debug("Connected to mail server");
         }

         // The folder is only resolved here, not opened; nativeLoop opens it.
         folder = store.getDefaultFolder();
         folder = folder.getFolder(mailBox);
      }
      catch (MessagingException e)
      {
         // Closes a store that may already be connected; a close error is swallowed so the
         // original failure is the one reported.
         if (store != null)
            try { store.close(); } catch (MessagingException e1) {}
         throw new PermanentFailureException(e, e.getMessage());
      }
   }


   @Override
   protected void nativeLoop() throws ReaderFailureException
   {
      try
      {
         if (log.debug)
            log.debug("Opening folder [&1]", folder.getFullName() );

         // Write access is needed to set the DELETED flags below.
         folder.open(Folder.READ_WRITE);

         javax.mail.Message[] msgs = folder.getMessages();
         if (log.debug)
            log.debug("#&1 mails are found.", msgs.length);

         for (javax.mail.Message msg : msgs)
         {
            String subject = msg.getSubject();
            // Mails whose subject does not match are left in the folder untouched, so they are
            // seen again on every later loop.
            if (!selectMessage(subject))
            {
               if (log.debug)
                  log.debug("Subject [&1] dosn't match mask; skipping...", subject);
            }
            else
            {
               String sender = InternetAddress.toString(msg.getFrom());
               Date recDate  = msg.getReceivedDate();
               Date sentDate = msg.getSentDate();

               // The message id joins sender, subject and the two dates with "|". Parts append
               // their position, so part 1 becomes msgId+"|1" and its nested part 0 becomes
               // msgId+"|1|0".
               String msgId = sender + "|" + subject + "|" + sentDate + "|" + recDate;

               if (log.debug)
                  log.debug("Reading mail: [&1]", msgId);

               Object msgContent = msg.getContent();
               if (msgContent instanceof Multipart)
               {
                  Multipart part = (Multipart)msgContent;
                  // Each top-level part gets its index as its position string.
                  for (int i = 0; i < part.getCount(); i++)
                     processBodyPart(msgId, subject, part.getBodyPart(i), String.valueOf(i));
               }
               else if (msgContent instanceof String)
                  processBody(msgId, subject, (String)msgContent, "");
               else
               {
                  if (log.debug) log.debug("Mail content of unknown type: [&1]", msgContent.getClass().getName());
               }
               // The mail is flagged whether or not any part was posted, including unknown content
               // types. If processing throws first, this mail is not flagged and the loop stops.
               // Actual removal happens in nativeClose through expunge.
               msg.setFlag(Flags.Flag.DELETED, true);
               if (log.debug)
                  log.debug("Mail marked for deletion");
            }
         }

      }
      catch (MessagingException | IOException e)
      {
         // Any mail error aborts the whole loop as a permanent failure; mails already handled keep
         // their DELETED flag.
         throw new PermanentFailureException(e, e.getMessage());
      }
   }


   @Override
   public void nativeClose()
   {
      // The store is taken from the folder before closing, since the folder is the only reference
      // this class keeps to it.
      Store store = folder == null ? null : folder.getStore();
      try
      {
         // Closing with expunge removes the mails flagged DELETED in nativeLoop.
         if (folder !=null && folder.isOpen())
            folder.close(true /*expunge*/);
      }
      catch (MessagingException e)
      {
         if (log.warning)
            log.warning(e, "Could not close folder");
      }
      // The store is closed in its own try, so a failure closing the folder still lets the store
      // close.
      try
      {
         if (store != null)
            store.close();
      }
      catch (MessagingException e)
      {
         if (log.warning)
            log.warning(e, "Could not close store");
      }
   }


   /**
    * Builds a debug listing with one sorted "key=value" line per property; for example
    * mail.imaps.host=... comes before mail.imaps.port=....
    */
   private String spoolProperties(String title, Properties props)
   {
      StringBuilder buf = new StringBuilder();
      buf.append('\n');
      buf.append(title);
      buf.append(" Properties:\n");
      buf.append("=========================\n" );
      SortedSet<String> set = new TreeSet<>();
      for (Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator(); it.hasNext();)
      {
         Map.Entry<Object,Object> entry = it.next();
         set.add( entry.getKey()+"="+entry.getValue() );
      }
      for (Iterator<String> it = set.iterator(); it.hasNext();)
      {
         String entry = it.next();
         buf.append( "  " );
         buf.append( entry );
         buf.append( '\n' );
      }
      buf.append('\n');
      return buf.toString();
   }


   private void processBodyPart( String msgId, String subject, BodyPart bodyPart, String pos ) throws IOException, MessagingException, ReaderFailureException
   {
      Object partContent = bodyPart.getContent();
      if (log.debug) log.debug("Content-Type [&1]: '&2'", pos, bodyPart.getContentType());
      // Octet-stream and XML parts are posted as data regardless of parseBody, while text/plain
      // goes through processBody and needs parseBody.
      if (bodyPart.isMimeType("application/octet-stream") ||
          bodyPart.isMimeType("application/xml") ||
          bodyPart.isMimeType("text/xml") )
      {
         Content data = getBodyPartContent(partContent);
         processData( msgId, subject, data, "|"+pos);
      }
      else if (bodyPart.isMimeType("text/plain"))
         processBody( msgId, subject, (String)partContent, "|"+pos );
      else if (partContent instanceof Multipart)
      {
         Multipart nested = (Multipart)partContent;
         for (int i=0; i < nested.getCount(); i++)
         {
            BodyPart nestedPart = nested.getBodyPart(i);
            // The position path grows with "|" and the nested index, for example "1" becomes
            // "1|0".
            processBodyPart(msgId, subject, nestedPart, pos+"|"+i );
         }
      }
      else
      {
         if (log.debug) log.debug("Not supported content type: &1", bodyPart.getContentType());
      }
   }


   private void processBody( String msgId, String subject, String body, String pos ) throws ReaderFailureException
   {
      // Bodies are posted only when parseBody is set; a null body is skipped.
      if (config.parseBody && body != null)
         processData(msgId, subject, new Content(body), pos);
   }


   private void processData( String msgId, String subject, Content data, String part ) throws ReaderFailureException
   {
      // Example: msgId "a|S|d1|d2" with part "|0" gives id "a|S|d1|d2|0".
      String partId = msgId+part;
      if (log.debug)
         log.debug("Creating Message with ID [&1] and Name '&2'", partId, subject );
      ifs.fnd.connect.readers.ConnectReader.Message m = new ifs.fnd.connect.readers.ConnectReader.Message(partId, subject);
      if (data.bytes != null)
         m.setData(data.bytes, config.defEncoding);
      else
         m.setData(data.str);
      if (log.debug)
         log.debug("Processing message...");
      processMessage(m);
   }


   private Content getBodyPartContent( Object partContent ) throws IOException, MessagingException
   {
      // Streams are read fully into bytes and strings are kept as text. Anything else is rejected
      // with a MessagingException, which nativeLoop turns into a permanent failure.
      if (partContent instanceof InputStream)
         return new Content( readStreamToArray((InputStream)partContent));
      else if (partContent instanceof StreamSource)
         return new Content( readStreamToArray(((StreamSource)partContent).getInputStream()));
      else if (partContent instanceof String)
         return new Content( (String)partContent );
      else if (partContent instanceof Multipart)
         throw new MessagingException("Multipart content not supported here.");
      else
         throw new MessagingException("Unsupported type of content body: " + partContent.getClass().getName());
   }


   private byte[] readStreamToArray(InputStream is) throws IOException
   {
      // Copies one byte at a time until read returns -1. Only the buffer is closed here; the input
      // stream is left as it is.
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
         try
         {
            for (int b = is.read(); b != -1; b = is.read())
               baos.write(b);
         }
         catch (Throwable t)
         {
            throw t; // a read error fails the mail; partial data is never returned
         }
         return baos.toByteArray();
      }
   }


   /**
     * Builds the form-encoded request body for the refresh token grant.
     */
    protected String getRequestBodyFromRefreshToken(String refreshToken, String clientId, String clientSecret)
            throws UnsupportedEncodingException {
        // Each value is URL-encoded as UTF-8 and joined as form parameters with "&".
        String urlParameters = "grant_type=" + URLEncoder.encode(TEXT_GRANT_TYPE_REFRESH_TOKEN, "UTF-8") +
                "&client_id=" + URLEncoder.encode(clientId, "UTF-8") +
                "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") +
                "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
        return urlParameters;
    }


    /**
     * Builds the form-encoded request body for the client credentials grant.
     */
    protected String getRequestBodyForClientCredential(String clientId, String clientSecret, String scopes)
            throws UnsupportedEncodingException {
        String urlParameters = "grant_type=" + URLEncoder.encode(TEXT_GRANT_TYPE_CLIENT_CREDENTIAL, "UTF-8") +
                "&client_id=" + URLEncoder.encode(clientId, "UTF-8") +
                "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") +
                "&scope=" + URLEncoder.encode(scopes, "UTF-8");
        return urlParameters;
    }

    /**
     * Requests a new OAuth2 access token from the configured token endpoint.
     */
    private String getValidAccessToken() throws IfsException
    {
      try
      {
         // Every call opens a new connection; no token is cached.
         URL url = new URL(config.mailAccessTokenUrl);
         HttpURLConnection authEndpoint = (HttpURLConnection) url.openConnection();
         String urlParameters = "";

         // If neither method matches, the request body stays empty.
         if (config.authenticationMethod.equals(ENUM_TEXT_GRANT_TYPE_AUTH_CODE))
            urlParameters = getRequestBodyFromRefreshToken(config.mailRefreshToken, config.mailClientId, config.mailClientSecret);
         else if (config.authenticationMethod.equals(ENUM_TEXT_GRANT_TYPE_CLIENT_CREDENTIAL))
            urlParameters = getRequestBodyForClientCredential(config.mailClientId, config.mailClientSecret, config.mailScope);

         authEndpoint.setRequestMethod("POST");
         authEndpoint.setRequestProperty("Accept", "application/json");
         authEndpoint.setRequestProperty("Accept-Language", "en_US");
         authEndpoint.setUseCaches(false);
         // Output must be enabled before getOutputStream can write the POST body.
         authEndpoint.setDoOutput(true);

         // The body is written and its stream closed before connect and reading the response.
         try (PrintWriter out = new PrintWriter(authEndpoint.getOutputStream()))
         {
            out.print(urlParameters);
            out.flush();
         }
         authEndpoint.connect();

         // For an HTTP status of 400 or above, getInputStream throws an IOException, which the
         // generic catch turns into a temporary failure.
         InputStream authResp = authEndpoint.getInputStream();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         int b;
         while ((b = authResp.read()) >= 0) {
            baos.write(b);
         }
         byte[] retData = baos.toByteArray();
         // The response is decoded with the platform default charset. It must be JSON with a
         // string access_token, and a missing key throws into the generic catch below.
         JSONObject jobj = new JSONObject(new String(retData));
         String token = jobj.getString("access_token");
         if(log.debug)
            log.debug("Oauth2 Mail Access Token found");

         return token;
      }
      catch (MalformedURLException e)
      {
         log.error("Oauth2 Mail Token Endpoint URL is Malformed: ", e.getMessage());
         throw new TemporaryFailureException(e, "Error while trying to get the Oauth2 Mail token. Oauth2 Mail Token Endpoint URL is Malformed: " + e.getMessage());
      }
      catch (UnknownHostException e)
      {
         log.error("Oauth2 Token Endpoint Host is unknown: ", e.getMessage());
         throw new TemporaryFailureException(e, "Error while trying to get the Oauth2 Mail token. Oauth2 Token Endpoint Host is unknown: " + e.getMessage());
      }
      catch (Exception e)
      {
         log.error("Error while trying to get the Oauth2 Mail access token: ", e.getMessage());
         throw new TemporaryFailureException(e, "Error while trying to get the Oauth2 Mail token");
      }
   }
}
