// Stand-in for the IFS vendor framework class ifs.fnd.service.Util, written from its callers in IFS Connect.
package ifs.fnd.service;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Util
{
   private Util()
   {
   }

   /** Milliseconds as e.g. "1 h 2 min 3.045 s" (leading zero units left out). */
   public static String formatElapsedTime(long millis)
   {
      StringBuilder buf = new StringBuilder();
      if (millis < 0)
      {
         buf.append('-');
         millis = -millis;
      }
      long hours = millis / 3_600_000;
      long minutes = (millis / 60_000) % 60;
      long seconds = (millis / 1000) % 60;
      long ms = millis % 1000;
      if (hours > 0)
         buf.append(hours).append(" h ");
      if (hours > 0 || minutes > 0)
         buf.append(minutes).append(" min ");
      buf.append(seconds).append('.').append(String.format("%03d", ms)).append(" s");
      return buf.toString();
   }

   public static String getStackTrace(Throwable t)
   {
      StringWriter out = new StringWriter();
      try (PrintWriter pw = new PrintWriter(out))
      {
         t.printStackTrace(pw);
      }
      return out.toString();
   }
}
