package ifs.fnd.connect.security;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndStatement;

import java.sql.SQLException;

/**
 * Reads the key stores kept in the database.
 */
public final class KeystoreManager
{
   private static final String SELECT_USER_KEYSTORE =
      "select keystore from user_keystore where keystore_id = ? and identity = ?";

   private KeystoreManager()
   {
   }

   public static KeystoreManager newInstance()
   {
      return new KeystoreManager();
   }

   /**
    * Returns the content of a key store (PKCS12, protected by the installation password).
    * @param id key store ID
    * @param identity owner of the key store, "*" for a key store shared by all users
    * @throws SystemException the key store does not exist
    */
   public byte[] getUserKeystore(String id, String identity) throws IfsException
   {
      try (FndConnection conn = FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection();
           FndStatement stmt = conn.createStatement())
      {
         // Parameters bind in order to the two ? marks of the query: key store ID first, then
         // identity.
         stmt.defineParameter(new FndSqlValue("KEYSTORE_ID", id));
         stmt.defineParameter(new FndSqlValue("IDENTITY", identity));
         stmt.prepare(SELECT_USER_KEYSTORE);
         stmt.executeQuery();

         // No matching row and a row whose keystore column is null both end in the same
         // does-not-exist error.
         byte[] keystore = stmt.getFndResult().next() ? stmt.getBinary(1) : null;
         if (keystore == null)
            throw new SystemException("Key store [&1] of [&2] does not exist", id, identity);

         return keystore;
      }
      catch (SQLException e)
      {
         // Only SQL failures are wrapped here; the SystemException above passes through as it is.
         throw new SystemException(e, "Failed to read key store [&1]: &2", id, e.getMessage());
      }
   }
}
