/*
 * Stand-in for the Oracle database of IFS: the loop-back PL/SQL method LOOP__.LOOP__ used by the PL/SQL sender,
 * as an H2 alias (schema LOOP__, see standin/schema.sql).
 */
package standin;

/**
 * LOOP__.LOOP__(data_) RETURN data_.
 */
public final class Loop
{
   private Loop()
   {
   }

   /** Echoes its input. */
   public static String loop(String data)
   {
      return data;
   }
}
