package ifs.fnd.connect.xml;

import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.util.Str;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLUtil {

   public static final String XML_HEADER_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

   private static final String ENCODING     = "encoding=";
   private static final int    ENCODING_LEN = ENCODING.length();

   /**
    * Finds the value of an element starting with the tree rooted at the passed
    * element.
    *
    * @param  parent the element where to start searching
    * @param  searchPath the element's name like "Element/Child/.../SubChild" or
    *          "@attribute" if the value of an attribute of current element
    * @return The value of the element or null if not found
    **/
   static String findElementValue(Element parent, String searchPath) {
      if (searchPath == null || parent == null) {
         return null;
      }

      // Attributes are read only from the current element, so an "@" component must be the last
      // one in the path.
      if (searchPath.startsWith("@")) { // asks for attribute value
         Attr attr = parent.getAttributeNode(searchPath.substring(1));
         return (attr == null) ? null : attr.getValue();
      }

      int index = searchPath.indexOf('/');
      String tagName = (index < 0) ? searchPath : searchPath.substring(0, index);

      String nextPath = (index < 0) ? null : searchPath.substring(index + 1);

      // Look for a child node with the specified tagName:
      NodeList list = parent.getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
         if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element ele = (Element) list.item(i);
            // The first element with a matching name decides the result; later siblings are not
            // tried even when the rest of the path is not found below it.
            if (ele.getNodeName().equals(tagName)) {
               if (index < 0) { // at last path component
                  Node child = ele.getFirstChild();
                  return (child == null) ? null : child.getNodeValue();
               }
               else {
                  return findElementValue(ele, nextPath);
               }
            }

            // Search the child nodes of this node
            String str = findElementValue(ele, searchPath);
            if (str != null) {
               return str;
            }
         }
      }

      // No matching element was found
      return null;
   }

   public static boolean isXML(byte[] data) {
      if (data == null || data.length == 0) {
         return false;
      }

      UnicodeEnc enc = getUnicodeEncoding(data);
      if (enc == UnicodeEnc.BEXML
          || enc == UnicodeEnc.LEXML
          || enc == UnicodeEnc.U8XML
          || enc == UnicodeEnc.XML) {
         return true;
      }
      else if (data[0] != '<') {
         return false;
      }
      else {
         try {
            // Only the first 1000 bytes are decoded, as UTF-8 whatever the real encoding.
            return checkXmlSyntax(new String(data, 0, (data.length > 1000) ? 1000 : data.length, "UTF-8"));
         }
         catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 is not supported!");
         }
      }
   }

   static boolean checkXmlSyntax(String xml) {
      if (Str.isEmpty(xml)) {
         return false;
      }

      boolean forward = true;

      // Scanning stops at the first CDATA section, whose text may hold unpaired brackets, and
      // after at most 1000 characters.
      int cnt = xml.indexOf("<![CDATA[");
      cnt = (cnt < 0) ? xml.length() : cnt;

      if (cnt > 1000) {
         cnt = 1000;
      }

      // "<" and ">" must strictly alternate, starting with "<"; e.g. "<a><b>" passes, "<a>>" and
      // "a>" fail, and a trailing unclosed "<" still passes.
      for (int i = 0; i < cnt; i++) {
         char val = xml.charAt(i);
         if (val == '<') {
            if (!forward) {
               return false;
            }

            forward = false;
         }
         else if (val == '>') {
            if (forward) {
               return false;
            }

            forward = true;
         }
      }

      return true;
   }

   /**
    * Changes the "encoding" attribute value for an XML source.
    * @param xml XML source
    * @param encoding Wanted attribute value
    * @return The XML source with new "encoding" attribute value
    */
   public static String changeEncodingAttribute(String xml, String encoding) {
      if (xml == null) {
         return null;
      }

      int ix = xml.indexOf(ENCODING);
      if (ix >= 0 && xml.length() > ix + ENCODING_LEN) {
         // next char is ' or "
         char ch = xml.charAt(ix + ENCODING_LEN);
         if (ch != '"' && ch != '\'') {
            return xml;
         }

         // The closing quote must match the opening one; without it the text is returned
         // unchanged.
         int ix2 = xml.indexOf(ch, ix + ENCODING_LEN + 1);

         // Only the first "encoding=" anywhere in the text is changed; e.g. encoding="ISO-8859-1"
         // with "UTF-8" gives encoding="UTF-8".
         return (ix2 < 0) ? xml : xml.substring(0, ix + ENCODING_LEN + 1) + encoding + xml.substring(ix2);
      }
      else {
         return xml;
      }
   }

   /**
    * Recodes data to a utf-8 byte array.
    *
    * @param data The data as a byte array.
    * @param defEncoding The default encoding of the data.
    * @return The data as a byte array coded with utf-8.
    */
   public static byte[] recode2Utf8(byte[] data, String defEncoding) {
      // getEncoding accepts null data and returns the default, so calling it before the null check
      // is harmless.
      Encoding enc = getEncoding(data, defEncoding);

      if (data == null) {
         return data;
      }

      try {
         if ("UTF-8".equals(enc.encoding)) {
            // Skips the three mark bytes so they do not end up in the output.
            String str = (enc.utf8marker) ? new String(data, 3, data.length - 3, enc.encoding) : new String(data, enc.encoding);
            return Str.getUtf8Bytes(str);
         }
         else {
            String str = (enc.utf8marker) ? new String(data, 3, data.length - 3, enc.encoding) : new String(data, enc.encoding);
            // The declaration must match the new UTF-8 bytes, so any other declared encoding is
            // rewritten.
            str = changeEncodingAttribute(str, "UTF-8"); // change to utf-8 attribute

            return Str.getUtf8Bytes(str);
         }
      }
      catch (UnsupportedEncodingException e) {
         LogMgr.getIntegrationLogger().error(e, "Error while re-coding data");
         // An unknown charset name is logged and the input is returned unchanged, not recoded.
         return data;
      }
   }

   enum UnicodeEnc {
      NONE,       // none found, assume ASCII
      BE,         // FE FF
      BEXML,      // FE FF 00 3C 00 3F 00 78 00 6D 00 6C
      LE,         // FF FE
      LEXML,      // FF FE 3C 00 3F 00 78 00 6D 00 6C 00
      U8,         // EF BB BF  (marker)
      U8XML,      // EF BB BF 3C 3F 78 6D 6C (marker)
      XML,        // 3C 3F 78 6D 6C (any SBCS+)
   }

   /**
    * utf8marker means three leading mark bytes must be skipped before decoding with the named
    * charset.
    */
   private static final class Encoding {
      private final String  encoding;
      private final boolean utf8marker;

      private Encoding(String enc, boolean utf8mark) {
         this.encoding = enc;
         this.utf8marker = utf8mark;
      }

      @Override
      public String toString() {
         return "Encoding{" +
                "encoding=" + encoding +
                ", utf8marker=" + utf8marker +
                '}';
      }
   }

   public static boolean foundXmlHeader(byte[] data,
                                        int start,
                                        int offset) {
      // Ensures the last checked byte, at start + 4 * offset, lies inside the array.
      if (data == null || data.length <= start + 4 * offset) {
         return false;
      }

      //3C 3F 78 6D 6C
      return (data[start] == '<'
              && data[start + offset] == '?'
              && data[start + 2 * offset] == 'x'
              && data[start + 3 * offset] == 'm'
              && data[start + 4 * offset] == 'l');
   }

   // get the offset, which depends on the length of the timestamp, of the
   // xml-tag in a data-section of a binary message.
   // returns 0 if the data is too short or has no timestamp

   private static final String BIN_TIMESTAMP = "IFS_BINARY_TIMESTAMP";
   private static final int BIN_TIMESTAMP_LEN = BIN_TIMESTAMP.length();

   static int getTimestampOffset(byte[] data) throws SystemException {
      // The data must not be null; anything shorter than twice the marker length has no timestamp,
      // so the offset is 0.
      if (data.length < 2 * BIN_TIMESTAMP_LEN) {
         return 0; // too short
      }
      else {
         byte[] bytes = new byte[BIN_TIMESTAMP_LEN];
         for (int i = 0; i < BIN_TIMESTAMP_LEN; i++) {
            // Reads only even bytes, so the marker is expected as two-byte units with the ASCII
            // byte first in each unit.
            bytes[i] = data[i * 2]; // all bytes are ASCII, UTF-8 easily comparable
         }

         if (BIN_TIMESTAMP.equals(Str.bytesUtf8ToString(bytes))) {
            // find date string start
            for (int i = BIN_TIMESTAMP_LEN; i < data.length - 1; i++) {
               // select on # byte and null-byte together
               if (data[i] == '#' && data[i + 1] == 0) {
                  // Returns the index just past the "#" and its zero byte, e.g. "#" at 60 gives
                  // 62.
                  return i + 2;
               }
            }

            // A marker without a "#" plus zero-byte terminator is a format error, not a zero
            // offset.
            throw new SystemException("Format error in envelope definition");
         }
         else {
            return 0; // timestamp is missing
         }
      }
   }

   private XMLUtil() {
   }

   private static boolean checkByte(byte[] data,
                                    int pos,
                                    String hex) {
      // Compares lower-case hex without a leading zero, so 0x0A gives "a"; the hex argument must
      // be written unpadded, as the two-digit constants used here are.
      return Integer.toHexString((int)data[pos] & 0xFF).equalsIgnoreCase(hex);
   }

   private static boolean foundEncoding(byte[] data,
                                        int start,
                                        int offset) {
      // Requires more than start + 10 * offset bytes, one stride past the opening quote checked at
      // 9 * offset.
      if (data.length <= start + 10 * offset) {
         return false;
      }

      // 65 6E 63 6F 64 69 6E 67 3D  -- SBCS
      // encoding=
      return (data[start] == 'e'
              && data[start + offset] == 'n'
              && data[start + 2 * offset] == 'c'
              && data[start + 3 * offset] == 'o'
              && data[start + 4 * offset] == 'd'
              && data[start + 5 * offset] == 'i'
              && data[start + 6 * offset] == 'n'
              && data[start + 7 * offset] == 'g'
              && data[start + 8 * offset] == '='
              && (data[start + 9 * offset] == '\"'
                  || data[start + 9 * offset] == '\''));
   }

   private static UnicodeEnc getUnicodeEncoding(byte[] data) {
      if (data == null || data.length < 5) {
         return UnicodeEnc.NONE;
      }

      if (checkByte(data, 0, "FE")
          && checkByte(data, 1, "FF")) {
         // After FE FF the text is big-endian, so "<" is the low byte at index 3 and each later
         // character lies two bytes on.
         return (foundXmlHeader(data, 3, 2)) ? UnicodeEnc.BEXML : UnicodeEnc.BE;
      }

      if (checkByte(data, 0, "FF")
          && checkByte(data, 1, "FE")) {
         // Little-endian puts "<" at index 2, right after the mark.
         return (foundXmlHeader(data, 2, 2)) ? UnicodeEnc.LEXML : UnicodeEnc.LE;
      }

      if (checkByte(data, 0, "EF")
          && checkByte(data, 1, "BB")
          && checkByte(data, 2, "BF")) {
         return (foundXmlHeader(data, 3, 1)) ? UnicodeEnc.U8XML : UnicodeEnc.U8;
      }

      return (foundXmlHeader(data, 0, 1)) ? UnicodeEnc.XML : UnicodeEnc.NONE;
   }

   private static String extractEncoding(byte[] data,
                                         int start,
                                         int offset) {
      // Only the first 50 characters (50 * offset bytes) are searched, and shorter input gives
      // null even if it declares an encoding.
      if (data == null || data.length <= 50 * offset) {
         return null;
      }

      // look for "encoding="
      for (int i = start; i < 50 * offset; i++) {
         if (foundEncoding(data, i, offset)) {
            StringBuilder sb = new StringBuilder();

            // get encoding name
            for (int j = i + 10 * offset; j < 50 * offset; j += offset) {
               // Takes the single byte at each stride as the character, so for UTF-16 the other
               // byte of each unit is ignored.
               char ch = (char)data[j];
               if (ch == '"' || ch == '\'') {
                  return sb.toString(); // terminator
               }
               else {
                  sb.append(ch);
               }
            }
         }
      }

      return null;
   }

   private static Encoding getEncoding(byte[] data,
                                       String defEnc) {
      switch (getUnicodeEncoding(data)) {
         case XML:
            String enc = extractEncoding(data, 5, 1);
            if (enc != null) {
               return new Encoding(enc, false);
            }
            // An 8-bit prolog without an encoding attribute falls back to the default below.
            break;
         case BEXML:
            // The two-byte mark plus "<?xml" in two-byte units take 2 + 10 bytes, so the search
            // starts at 12.
            enc = extractEncoding(data, 12, 2);
            // Plain UTF-16 lets the decoder take the byte order from the mark.
            return new Encoding(enc != null? enc : "UTF-16", false);
         case LEXML:
            enc = extractEncoding(data, 12, 2);
            return new Encoding(enc != null? enc : "UTF-16", false);
         case U8XML:
            enc = extractEncoding(data, 5, 1);
            return new Encoding(enc != null? enc : "UTF-8", true);
         case BE:
            return new Encoding("UTF-16BE", false);
         case LE:
            return new Encoding("UTF-16LE", false);
         case U8:
            return new Encoding("UTF-8", true);
         default:
            break;
      }

      return new Encoding((defEnc != null) ? defEnc : "UTF-8", false);
   }
}
