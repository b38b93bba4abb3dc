// Stand-in for the IFS vendor framework class ifs.fnd.base.FndEncryption, written from its callers in IFS Connect.
package ifs.fnd.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption: AES/GCM with a key derived (SHA-256) from the system property
 * "fnd.encryptionKey" (a built-in pass phrase if unset); the text form is Base64 of IV + cipher text.
 */
public final class FndEncryption
{
   private static final int IV_LENGTH = 12;

   private FndEncryption()
   {
   }

   public static String decrypt(String encrypted) throws IOException
   {
      try
      {
         byte[] data = Base64.getDecoder().decode(encrypted.trim());
         if (data.length <= IV_LENGTH)
            throw new IOException("Encrypted value is too short");
         Cipher cipher = newCipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(data, IV_LENGTH));
         byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
         return new String(plain, StandardCharsets.UTF_8);
      }
      catch (IllegalArgumentException | GeneralSecurityException e)
      {
         throw new IOException("Cannot decrypt: " + e.getMessage(), e);
      }
   }

   private static Cipher newCipher(int mode, byte[] iv) throws GeneralSecurityException
   {
      String phrase = System.getProperty("fnd.encryptionKey", "IFS Connect stand-in encryption key");
      byte[] key = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
      return cipher;
   }
}
