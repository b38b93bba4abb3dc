// Stand-in for the IFS vendor framework class ifs.fnd.record.serialization.FndUtil, written from its callers in IFS Connect.
package ifs.fnd.record.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FndUtil
{
   /** Converts hex text (two hex digits per byte, white space ignored) to bytes. */
   public static byte[] fromHexText(String hex) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length() / 2);
      int high = -1;
      for (int i = 0; i < hex.length(); i++)
      {
         char c = hex.charAt(i);
         if (Character.isWhitespace(c))
            continue;
         int d = Character.digit(c, 16);
         if (d < 0)
            throw new IOException("Invalid hex character '" + c + "' at position " + i);
         if (high < 0)
            high = d;
         else
         {
            out.write((high << 4) | d);
            high = -1;
         }
      }
      if (high >= 0)
         throw new IOException("Hex text has an odd number of digits");
      return out.toByteArray();
   }
}
