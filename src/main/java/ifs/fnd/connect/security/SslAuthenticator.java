package ifs.fnd.connect.security;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * A class that supports mutual authentication and server authentication over SSL/TLS. It functions as a factory for HttpsURLConnection objects used
 * for accessing SSL enabled servers.
 * <pre>
 *      String url = "https://myserver.example/";
 *      SslAuthenticator sslAuth = new SslAuthenticator("mykeystore", "secret", null);
 *      sslAuth.defineTrustStore("mytruststore", "secret", null);
 *      HttpsURLConnection urlCon = sslAuth.getHttpsURLConnection(url, true, null);
 *
 *      urlCon.setDoInput(true);
 *      urlCon.setDoOutput(true);
 *
 *      OutputStream os = urlCon.getOutputStream();
 *      ...
 * </pre>
 * The {@link #getHttpsURLConnection} can be invoked multiple times. The configuration set up in this class is valid for every HttpsURLConnection
 * object returned. The HttpsURLConnection.setDoInput/setDoOutput must be invoked for every instance before getting the connection streams.
 */
public final class SslAuthenticator
{

   /**
    * No KeyStore file. Suitable for client-side server authentication only.
    */
   public SslAuthenticator()
   {
      // All four key store fields stay null here, so getHttpsURLConnection keeps the default SSL
      // context unless defineTrustStore is called later.
      keyStoreFile = null;
      keyStorePwd = null;
      keyStoreId = null;
      keyStoreType = null;
   }


   /**
    * KeyStore will be read from the specified file.
    *
    * @param fileName Name of the key store file
    * @param password KeyStore password
    * @param type KeyStore type
    * @throws IfsException File name is empty
    */
   public SslAuthenticator(String fileName, String password, String type) throws IfsException
   {
      if (Str.isEmpty(fileName))
         throw new SystemException("File name must not be empty");

      this.keyStoreFile = fileName;
      // A null password stays null and is passed on unchanged to KeyStore.load and
      // KeyManagerFactory.init.
      this.keyStorePwd = password == null ? null : password.toCharArray();
      this.keyStoreId = null;
      // An empty or null type falls back to PKCS12, while the trust store default is JKS.
      this.keyStoreType = Str.isEmpty(type) ? "PKCS12" : type;
   }


   /**
    * KeyStore will be read from the metadata local storage.
    *
    * @param Id Key Store ID.
    * @throws IfsException Null or empty Id.
    */
   public SslAuthenticator(String Id) throws IfsException
   {
      if (Str.isEmpty(Id))
         throw new SystemException("Key store ID must not be empty");

      keyStoreFile = null;
      // The password comes from the installation password rather than from the caller, and the
      // type is always PKCS12.
      keyStorePwd = ConnectSecurityManager.newInstance().getInstallationPassword().toCharArray();
      keyStoreId = Id;
      keyStoreType = "PKCS12";
   }


   /**
    * Define the trusted certificates of the peer server. If no trust store
    * is defined then the standard Java system properties
    * (javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword) will be
    * used.
    *
    * @param fileName Name of the trust store file
    * @param password Trust store password
    * @param type Trust store type
    * @throws SystemException File name is empty
    */
   public void defineTrustStore(String fileName, String password, String type) throws SystemException
   {
      if (Str.isEmpty(fileName))
         throw new SystemException("File name must not be empty");

      // These fields are not final, so a later call replaces the trust store for connections
      // created afterwards. Connections already returned keep the socket factory they were given.
      this.trustStoreFile = fileName;
      this.trustStorePwd = password == null ? null : password.toCharArray();
      this.trustStoreType = Str.isEmpty(type) ? "JKS" : type;
   }


   /**
    * Creates a new HttpsURLConnection object for the specified URL. If the
    * value of <code>isMutualAuth</code> is true and a keyStore has been
    * associated with this object then mutual authentication will be performed.
    * (The server's X509 certificate should have been signed by a certificate
    * authority (CA) whose certificate is present in the trust-store associated
    * with this object.) Otherwise, server authentication only is performed.
    * This means that only the server-side performs certificate validation in
    * this case. (If a trust-store has been associated with this object then the
    * certificates presented by the client will be ignored.) <br>
    * <br>
    * Server certificate hostname verification is configurable with the system
    * property "ssl.verify_hostname".
    * It is enabled by default. <br>
    * <br>
    *
    * @param urlStr The URL of the secure server.
    * @param isMutualAuth Specify if mutual authentication should be performed.
    * @param sslCertificate Specify if the Self Signed certificate should be
    * added to truststore
    * @return A Java Https connection object.
    * @throws IOException Exception occurs while establishing the connection or
    * reading the certs.
    * @throws IfsException Failed to find or read the key store or trust store.
    */
   public HttpsURLConnection getHttpsURLConnection(String urlStr, boolean isMutualAuth, byte[] sslCertificate) throws IOException, IfsException
   {
      URL url = new URL(urlStr);

      URLConnection conn = url.openConnection();

      if (log.debug)
         log.debug("Connection class for protocol &1: &2", url.getProtocol(), conn.getClass().getName());

      // Only HTTPS is accepted, so a plain http URL is rejected here.
      if ( !(conn instanceof HttpsURLConnection))
         throw new SystemException("Unsupported protocol [&1]", url.getProtocol());

      if (log.debug)
         log.debug("Creating HTTPS connection...");

      HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

      // Provide the correct SSLContext only if we need mutual authentication or
      // server verification. Otherwise we won't override SSLContext
      if (null != keyStoreId || null != keyStoreFile || null != trustStoreFile)
      {
         if (log.debug)
            log.debug("Defining mutual authentication and/or trust store... ");

         // A new SSLContext is built for every connection, so the stores are read again from file
         // or repository on each call.
         SSLSocketFactory sslSocketFactory = getSslSocketFactory(isMutualAuth, sslCertificate);
         httpsConn.setSSLSocketFactory(sslSocketFactory);
      }
      // The system property is enabled by default. If the administrator wants to
      // disable it he needs to set the ssl.verify_hostname to false.
      boolean verifyHostName = !"false".equalsIgnoreCase(System.getProperty("ssl.verify_hostname", "true"));

      if (!verifyHostName)
      {
         // This verifier accepts every host name and is set only on this connection, not as the
         // JVM-wide default.
         httpsConn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
               return true;
            }
         });
      }

      return httpsConn;
   }


   /**
    * Create a SSL socket factory.
    *
    * @param isMutualAuth Specify whether mutual authentication is demanded.
    * @param sslCertificate Self Sign certificate if it is added to truststore
    * @return A Java SSL socket factory.
    * @throws IfsException Failed to find or read the key store or trust store.
    */
   private SSLSocketFactory getSslSocketFactory(boolean isMutualAuth, byte[] sslCertificate) throws IfsException
   {
      SSLContext context;

      try
      {
         // Both manager sets are built on every path. In the mutual branch, trust is taken from
         // keyStore through createSSLContext instead.
         KeyManager[] keyManagers = createKeyManagers();
         TrustManager[] trustManagers = createTrustManagers();

         if (isMutualAuth)
         {
            KeyStore keyStore = null;
            // use the configured key store
            if (keyStoreId != null || keyStoreFile != null)
            {
               keyStore = getKeyStore(keyStoreId, keyStoreFile, keyStorePwd, keyStoreType);
            }

            // a defined trust store takes precedence over the key store
            if (trustStoreFile != null)
            {
               keyStore = getKeyStore(null, trustStoreFile, trustStorePwd, trustStoreType);
            }
            // Each certificate gets the alias SELF_SIGNED_CERTIFICATE_ALIAS plus its index, for
            // example "ifs-connect0" and "ifs-connect1". The entries change only the in-memory
            // store, and nothing is written back.
            if (sslCertificate != null)
            {
               CertificateFactory cf = CertificateFactory.getInstance(CERTIFICATE_TYPE);
               // One byte array may hold several certificates, such as a chain, and each one
               // becomes its own entry.
               Certificate[] certificates = cf.generateCertificates(new ByteArrayInputStream(sslCertificate)).toArray(new Certificate[0]);
               int certificateEntryCount = 0;
               for (Certificate certificate : certificates)
               {
                  //There is a danger here that the alias can already exist in the trustStore, which need to be taken ito account
                  keyStore.setCertificateEntry(SELF_SIGNED_CERTIFICATE_ALIAS + certificateEntryCount, certificate);
                  certificateEntryCount++;
               }
            }

            context = createSSLContext(keyStore, keyManagers);
         }
         else
         {
            // With no trust store, createTrustManagers falls back to the JVM default trust. Null
            // key managers mean no client certificate is offered.
            context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
         }
         return context.getSocketFactory();
      }
      catch (IOException | GeneralSecurityException e)
      {
         // IO and security failures are wrapped, so callers only see IfsException.
         throw new SystemException(e, "Exception while obtaining SSL socket factory");
      }
   }


   /**
    * Builds a TLS context that trusts the entries of the given store. A null store makes the
    * factory use the JVM default trust store.
    */
   private SSLContext createSSLContext(KeyStore keyStore, KeyManager[] keyManagers) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
   {
      SSLContext sslContext;
      TrustManagerFactory tmf;
      tmf = TrustManagerFactory.getInstance(CERTIFICATE_TYPE);
      tmf.init(keyStore);
      TrustManager[] trustManagers;
      trustManagers = tmf.getTrustManagers();
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers, trustManagers, null);
      if (log.debug)
      {
         log.debug("Created SSLContext for runtime keystore");
      }
      return sslContext;
   }


   /**
    * Reads from the repository when id is set and from the file otherwise. Returns null when both
    * are null, which callers treat as "use the defaults".
    */
   private KeyStore getKeyStore(String id, String fileName, char[] password, String type) throws IOException, GeneralSecurityException, IfsException
   {
      if (id == null && fileName == null)
         return null;

      KeyStore keyStore = KeyStore.getInstance(type);

      // The id wins over fileName. The stream is closed even when load fails.
      try (InputStream is = (id!=null) ? new ByteArrayInputStream(KeystoreManager.newInstance().getUserKeystore(id, "*"))
            : new FileInputStream(fileName))
      {
         keyStore.load(is, password);
      }

      if (log.debug)
         log.debug("KeyStore of type [&1] read from &2 [&3]:\n&4", type, (id!=null ? "repository" : "file"), (id!=null ? id : fileName), debugKeystoreInfo(keyStore));

      return keyStore;
   }


   private KeyManager[] createKeyManagers() throws IOException, GeneralSecurityException, IfsException
   {
      KeyStore keyStore = getKeyStore(keyStoreId, keyStoreFile, keyStorePwd, keyStoreType);

      if (keyStore == null)
         return null;

      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

      // The same password unlocks both the store and its private keys.
      keyManagerFactory.init(keyStore, keyStorePwd);

      // Only the first X509KeyManager is kept, and other manager types are dropped.
      for (KeyManager keyMgr : keyManagerFactory.getKeyManagers())
         if (keyMgr instanceof X509KeyManager)
            return new KeyManager[] { keyMgr };

      throw new SystemException("x509KeyManager not found");
   }


   private TrustManager[] createTrustManagers() throws GeneralSecurityException, IfsException, IOException
   {
      // A null trust store here means init(null), which uses the JVM default trust store.
      KeyStore trustStore = getKeyStore(null, trustStoreFile, trustStorePwd, trustStoreType);

      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

      trustManagerFactory.init(trustStore);

      for (TrustManager trustMgr : trustManagerFactory.getTrustManagers())
         if (trustMgr instanceof X509TrustManager)
            return new TrustManager[] { trustMgr };

      throw new SystemException("x509TrustManager not found");
   }


   /**
    * Logs only the provider, type, size and alias names, never key or certificate content.
    */
   @SuppressWarnings("rawtypes")
   private String debugKeystoreInfo(KeyStore keystore) throws KeyStoreException
   {
      StringBuilder buf = new StringBuilder();
      buf.append("Provider : ").append(keystore.getProvider().getName()).append('\n');
      buf.append("Type : ").append(keystore.getType()).append('\n');
      buf.append("Size : ").append(keystore.size()).append('\n');

      for (Enumeration en = keystore.aliases(); en.hasMoreElements();)
         buf.append("Alias: ").append(en.nextElement()).append('\n');

      return buf.toString();
   }


   /**
    * Set once at construction: either keyStoreFile or keyStoreId is non-null, or both are null.
    */
   private final String keyStoreFile;    // Name of the key store file
   private final char[] keyStorePwd;     // KeyStore password
   private final String keyStoreId;      // Key store ID in the repository
   private final String keyStoreType;    // Key Store Type

   /**
    * These stay null until defineTrustStore is called.
    */
   private String trustStoreFile;        // Name of the trust store file
   private char[] trustStorePwd;         // Trust store password
   private String trustStoreType;        // Trust store type
   private String KEYSTORE_TYPE          = "pkcs12";
   private String CERTIFICATE_TYPE       = "X.509";
   private String SELF_SIGNED_CERTIFICATE_ALIAS = "ifs-connect";

   private final Logger log = LogMgr.getSecurityLogger();

}
