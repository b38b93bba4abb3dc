/*
 * Makes FTPS data connections reuse the TLS session of the control connection. The constructor
 * builds its SSL context through newSslContext, which turns JDK session tickets off only while
 * that context is made. Before each data connection, _prepareDataSocket_ uses reflection on
 * JDK-internal session fields. It copies the pre-shared key state from the control session's first
 * child session onto the session, then stores that session in the context's host-and-port cache.
 */
package ifs.fnd.connect.ftp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.SSLContextUtils;
import org.apache.commons.net.util.TrustManagerUtils;

public class PatchedFtpsClient extends FTPSClient {

   private static final String SESSION_HOST_PORT_CACHE = "sessionHostPortCache";
   private static final String PRE_SHARED_KEY = "preSharedKey";
   private static final String PSK_IDENTITY = "pskIdentity";
   private static final String TICKET_AGE_ADD = "ticketAgeAdd";
   private static final String CHILD_SESSIONS = "childSessions";
   private static final String SESSION_TICKETS = "jdk.tls.client.enableSessionTicketExtension";

   PatchedFtpsClient() throws IOException {
      // The context trusts only server certificates that pass validation.
      super(newSslContext());
   }

   // The JDK reads the session ticket switch when a TLS context is made: it is off only while this client's context
   // (made as FTPSClient makes it) is made, so the data connections can resume its session and other TLS contexts
   // of the JVM keep session tickets.
   private static synchronized SSLContext newSslContext() throws IOException {
      // The previous value is kept so the finally block can restore it exactly.
      String tickets = System.setProperty(SESSION_TICKETS, "false");
      try {
         return SSLContextUtils.createSSLContext("TLS", null, TrustManagerUtils.getValidateServerCertificateTrustManager());
      } finally {
         // If the property was unset before, it is cleared rather than set, so the JVM-wide state
         // is as it was.
         if (tickets == null) System.clearProperty(SESSION_TICKETS); else System.setProperty(SESSION_TICKETS, tickets);
      }
   }

   // Copies the control connection's TLS session into the JDK session cache under the
   // data socket's host and port, so that the data connection resumes the same session.
   @Override
   protected void _prepareDataSocket_(Socket socket) {  // NOSONAR

      // Plain sockets need no session, so they are left untouched.
      if (!(socket instanceof SSLSocket)) return;

      // The session is taken from the control socket, not from the data socket being prepared.
      SSLSession session = ((SSLSocket)_socket_).getSession();
      SSLSessionContext context = session.getSessionContext();

      try {
         Field childSessions = session.getClass().getDeclaredField(CHILD_SESSIONS);
         childSessions.setAccessible(true);
         SecretKey pskValue = null;
         byte[] identityValue = null;
         int ticketAgeValue = 0;
         @SuppressWarnings("unchecked")
         Queue<Object> childSession = (Queue<Object>) childSessions.get(session);
         // With no child session, the key and identity stay null and the ticket age stays 0, and
         // those values are still written to the session below.
         Object chSession = childSession.peek();
         if (Objects.nonNull(chSession)) {
            Field psk = chSession.getClass().getDeclaredField(PRE_SHARED_KEY);
            psk.setAccessible(true);
            pskValue = (SecretKey) psk.get(chSession);

            Field pskIdentity = chSession.getClass().getDeclaredField(PSK_IDENTITY);
            pskIdentity.setAccessible(true);
            identityValue = (byte[]) pskIdentity.get(chSession);

            Field ticketAgeAdd = chSession.getClass().getDeclaredField(TICKET_AGE_ADD);
            ticketAgeAdd.setAccessible(true);
            // The field value is unboxed, so a non-int field ends in ClassCastException.
            ticketAgeValue = (int) ticketAgeAdd.get(chSession);
         }
         Field preSharedKey = session.getClass().getDeclaredField(PRE_SHARED_KEY);
         preSharedKey.setAccessible(true);
         preSharedKey.set(session, pskValue);

         Field pki = session.getClass().getDeclaredField(PSK_IDENTITY);
         pki.setAccessible(true);
         pki.set(session, identityValue);

         Field ticketAgeAd = session.getClass().getDeclaredField(TICKET_AGE_ADD);
         ticketAgeAd.setAccessible(true);
         ticketAgeAd.set(session, ticketAgeValue);

         // The cache is reached by field name, so a JDK whose classes lack these fields fails with
         // NoSuchFieldException.
         Field sessionHostPortCache = context.getClass().getDeclaredField(SESSION_HOST_PORT_CACHE);
         sessionHostPortCache.setAccessible(true);
         Object cache = sessionHostPortCache.get(context);

         Method putMethod = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
         putMethod.setAccessible(true);

         InetAddress inetAddress = socket.getInetAddress();
         String host = inetAddress.getHostAddress();
         int port = socket.getPort();
         String key = String.format("%s:%s", host, String.valueOf(port)).toLowerCase(Locale.ROOT);
         // Stored under the data socket's address, so the data connection's handshake finds the
         // control session there.
         putMethod.invoke(cache, key, session);

      } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException | ClassCastException e) {
         // Any reflection failure is rethrown unchecked, so the data transfer fails rather than
         // continuing without resumption.
         throw new RuntimeException(e);      // NOSONAR
      }
   }
}
