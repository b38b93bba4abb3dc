/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Plsql_Rest_Sender_API as an H2 alias
 * (schema Plsql_Rest_Sender_API, see standin/schema.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Plsql_Rest_Sender_API.Get_Blob_Item(table_name_, blob_field_, key_field_, key_value_, blob_value_ OUT).
 * H2 has no OUT parameters: the OUT value is the function result, called as
 * {@code ? = call Plsql_Rest_Sender_API.Get_Blob_Item(?, ?, ?, ?)}.
 */
public final class PlsqlRestSenderApi
{
   private PlsqlRestSenderApi()
   {
   }

   /** Reads column blob_field_ of table table_name_ in the row where key_field_ = key_value_ (null when none). */
   public static byte[] getBlobItem(Connection c, String tableName, String blobField, String keyField, String keyValue) throws SQLException
   {
      return Database.queryBytes(c, "SELECT " + blobField + " FROM " + tableName + " WHERE " + keyField + " = ?", keyValue);
   }
}
