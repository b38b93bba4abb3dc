// Stand-in for the IFS vendor framework class ifs.fnd.util.Str, written from its callers in IFS Connect.
package ifs.fnd.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Static string utilities.
 */
public final class Str
{
   private Str()
   {
   }

   public static boolean isEmpty(String s)
   {
      return s == null || s.length() == 0;
   }

   public static String nvl(String s, String def)
   {
      return s != null ? s : def;
   }

   public static byte[] getUtf8Bytes(String s)
   {
      return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
   }

   public static String bytesUtf8ToString(byte[] bytes)
   {
      return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
   }

   public static String bytesUtf8ToString(byte[] bytes, int offset, int length)
   {
      return bytes == null ? null : new String(bytes, offset, length, StandardCharsets.UTF_8);
   }

   /**
    * Replaces &1, &2, ... in msg by the corresponding parameter (single pass, so parameter
    * values are never scanned again). Placeholders without a parameter are kept.
    */
   public static String formatMessage(String msg, String... params)
   {
      if (msg == null || params == null || params.length == 0 || msg.indexOf('&') < 0)
         return msg;
      StringBuilder buf = new StringBuilder(msg.length() + 32);
      int len = msg.length();
      int i = 0;
      while (i < len)
      {
         char c = msg.charAt(i);
         int j = i + 1;
         while (c == '&' && j < len && Character.isDigit(msg.charAt(j)))
            j++;
         if (c != '&' || j == i + 1)
         {
            buf.append(c);
            i++;
            continue;
         }
         int n = Integer.parseInt(msg.substring(i + 1, Math.min(j, i + 10)));
         if (n >= 1 && n <= params.length)
            buf.append(params[n - 1]);
         else
            buf.append(msg, i, j);
         i = j;
      }
      return buf.toString();
   }

   /** Literal replace-all; null text gives null. */
   public static String replace(String text, String what, String with)
   {
      if (text == null || isEmpty(what))
         return text;
      return text.replace(what, with == null ? "" : with);
   }

   public static String lpad(String s, int length)
   {
      String str = nvl(s, "");
      StringBuilder buf = new StringBuilder(Math.max(length, str.length()));
      for (int i = str.length(); i < length; i++)
         buf.append(' ');
      return buf.append(str).toString();
   }

   public static String rpad(String s, int length, char ch)
   {
      StringBuilder buf = new StringBuilder(nvl(s, ""));
      while (buf.length() < length)
         buf.append(ch);
      return buf.toString();
   }

   /**
    * Wildcard match of the whole value: '%' and '*' match any sequence, '_' and '?' one character
    * (SQL LIKE plus file-name wildcards). A null value or pattern never matches.
    */
   public static boolean like(String value, String pattern)
   {
      if (value == null || pattern == null)
         return false;
      StringBuilder regex = new StringBuilder(pattern.length() + 16);
      StringBuilder literal = new StringBuilder();
      for (int i = 0; i < pattern.length(); i++)
      {
         char c = pattern.charAt(i);
         if (c == '%' || c == '*' || c == '_' || c == '?')
         {
            if (literal.length() > 0)
            {
               regex.append(Pattern.quote(literal.toString()));
               literal.setLength(0);
            }
            regex.append(c == '%' || c == '*' ? ".*" : ".");
         }
         else
            literal.append(c);
      }
      if (literal.length() > 0)
         regex.append(Pattern.quote(literal.toString()));
      return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
   }
}
