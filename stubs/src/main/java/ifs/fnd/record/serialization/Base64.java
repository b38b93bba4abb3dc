// Stand-in for the IFS vendor framework class ifs.fnd.record.serialization.Base64, written from its callers in IFS Connect.
package ifs.fnd.record.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 coding of streams (standard alphabet, with padding).
 */
public class Base64
{
   /** Encodes in to out; with lineBreaks the output is split in lines of 76 characters (CRLF), else one line. */
   public void encode(InputStream in, OutputStream out, boolean lineBreaks) throws IOException
   {
      byte[] data = in.readAllBytes();
      java.util.Base64.Encoder enc = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
      out.write(enc.encode(data));
      out.flush();
   }

   /** Decodes in to out; line breaks and other characters outside the alphabet are ignored. */
   public void decode(InputStream in, OutputStream out) throws IOException
   {
      byte[] text = in.readAllBytes();
      ByteArrayOutputStream clean = new ByteArrayOutputStream(text.length);
      for (byte b : text)
      {
         if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/' || b == '=')
            clean.write(b);
      }
      try
      {
         out.write(java.util.Base64.getDecoder().decode(clean.toByteArray()));
         out.flush();
      }
      catch (IllegalArgumentException e)
      {
         throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
      }
   }
}
