/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Connect_Config_API (hidden config values) as H2 aliases
 * (schema Connect_Config_API, see standin/schema.sql).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Connect_Config_API.Decrypt_. Encryption scheme of the stand-in database:
 * <pre>
 *   encrypted value = "^\t" + Base64( IV (16 random bytes) || AES-128/CBC/PKCS5Padding(UTF-8 bytes of the text) )
 *   key             = first 16 bytes of SHA-256(UTF-8 bytes of {@link #KEY_PHRASE})
 * </pre>
 * Decrypt_ accepts the value with or without the leading "^\t" (Config passes the whole parameter value).
 */
public final class ConnectConfigApi
{
   public static final String PREFIX = "^\t";
   public static final String KEY_PHRASE = "IFS Connect stand-in database key";

   private ConnectConfigApi()
   {
   }

   /** Decrypt_(text_) RETURN the plain text. */
   public static String decrypt(String text) throws SQLException
   {
      if (text == null)
         return null;
      String payload = text.startsWith(PREFIX) ? text.substring(PREFIX.length()) : text;
      try
      {
         byte[] data = Base64.getDecoder().decode(payload.trim());
         if (data.length < 17)
            throw new SQLException("Connect_Config_API.Decrypt_: value too short");
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOf(data, 16)));
         return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
      }
      catch (GeneralSecurityException | IllegalArgumentException e)
      {
         throw new SQLException("Connect_Config_API.Decrypt_: cannot decrypt value: " + e.getMessage(), e);
      }
   }

   private static SecretKeySpec key() throws GeneralSecurityException
   {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
      return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
   }
}
