/*
 * Turns certificate bytes given by the caller into a TLS context whose trust store holds exactly
 * those certificates, so servers are checked only against them.
 */
package ifs.fnd.connect.security;

import ifs.fnd.base.SystemException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds SSL contexts from certificates given at run time.
 */
public final class RuntimeKeyStoreManager
{
   private RuntimeKeyStoreManager()
   {
   }

   public static RuntimeKeyStoreManager newInstance()
   {
      return new RuntimeKeyStoreManager();
   }

   /**
    * Returns a TLS context that trusts the given certificates (X.509, PEM or DER, one or more) and nothing else.
    */
   public SSLContext getSSLContextWithCertificate(byte[] certificate) throws SystemException
   {
      try
      {
         KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
         // Loading with nulls creates an empty store; without it, setCertificateEntry would throw
         // because the store is not initialised.
         trustStore.load(null, null);

         // Each certificate is stored under the fixed prefix plus its index, so three certificates
         // become prefix0, prefix1 and prefix2, and none overwrites another.
         int i = 0;
         for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(certificate)))
            trustStore.setCertificateEntry("ifs-connect" + i++, cert);

         // i counts the stored certificates, so input that holds none is rejected here instead of
         // giving a context that trusts nothing.
         if (i == 0)
            throw new SystemException("No certificate found in the SSL certificate data");

         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(trustStore);

         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, tmf.getTrustManagers(), null);
         return context;
      }
      catch (IOException | GeneralSecurityException e)
      {
         // Parse, key store and TLS errors are wrapped with their cause.
         throw new SystemException(e, "Failed to create SSL context with certificate: &1", e.getMessage());
      }
   }
}
