// Stand-in for the IFS vendor framework class ifs.fnd.record.serialization.FndXmlUtil, written from its callers in IFS Connect.
package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.stream.XMLStreamConstants;

/**
 * XML form of records: an element named after the record, one child element per existent non-null
 * simple attribute (text = the attribute's string form, binaries in Base64) and per non-empty array
 * (holding one element per record). Compound references are not written (their attributes are).
 */
public class FndXmlUtil
{
   private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

   public static byte[] formatRecord(FndAbstractRecord record)
   {
      return formatRecord(record, true);
   }

   /** UTF-8 XML of the record, starting with the XML header; indented (one element per line) or compact. */
   public static byte[] formatRecord(FndAbstractRecord record, boolean indent)
   {
      StringBuilder buf = new StringBuilder(HEADER);
      appendRecord(buf, record, indent ? 0 : -1);
      if (indent)
         buf.append('\n');
      return buf.toString().getBytes(StandardCharsets.UTF_8);
   }

   /** Fills record from XML made by formatRecord. */
   public static void parseRecord(byte[] data, FndAbstractRecord record) throws IfsException
   {
      FndTokenReader stream = new FndTokenReader(new FndXmlReader(new ByteArrayInputStream(data)));
      if (stream.next() != XMLStreamConstants.START_ELEMENT)
         throw new ParseException("No record element found in the XML data");
      record.parse(stream);
   }

   private static void appendRecord(StringBuilder buf, FndAbstractRecord record, int level)
   {
      String name = elementName(record);
      newLine(buf, level);
      buf.append('<').append(name).append('>');
      for (int i = 0; i < record.getAttributeCount(); i++)
      {
         FndAttribute attr = record.getAttribute(i);
         if (!attr.exist() || attr.isNull() || attr.getName() == null)
            continue;
         if (attr instanceof FndAbstractArray)
         {
            FndAbstractArray array = (FndAbstractArray)attr;
            newLine(buf, level < 0 ? level : level + 1);
            buf.append('<').append(attr.getName()).append('>');
            for (int j = 0; j < array.size(); j++)
               appendRecord(buf, array.internalGet(j), level < 0 ? level : level + 2);
            newLine(buf, level < 0 ? level : level + 1);
            buf.append("</").append(attr.getName()).append('>');
         }
         else if (!attr.isCompound())
         {
            newLine(buf, level < 0 ? level : level + 1);
            buf.append('<').append(attr.getName()).append('>');
            appendText(buf, attr.toString());
            buf.append("</").append(attr.getName()).append('>');
         }
      }
      newLine(buf, level);
      buf.append("</").append(name).append('>');
   }

   private static String elementName(FndAbstractRecord record)
   {
      if (record.getName() != null)
         return record.getName();
      String cls = record.getClass().getSimpleName();
      return cls.length() == 0 ? "RECORD" : cls.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
   }

   private static void newLine(StringBuilder buf, int level)
   {
      if (level < 0)
         return;
      buf.append('\n');
      for (int i = 0; i < level; i++)
         buf.append("   ");
   }

   /** Text is escaped; a value that is one CDATA section ("<![CDATA[...]]>") is written as such. */
   private static void appendText(StringBuilder buf, String text)
   {
      if (text.startsWith("<![CDATA[") && text.endsWith("]]>") && text.indexOf("]]>") == text.length() - 3)
      {
         buf.append(text);
         return;
      }
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch (c)
         {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '\r': buf.append("&#13;"); break;
            default:
               if (c < 0x20 && c != '\n' && c != '\t')
                  buf.append('?');
               else
                  buf.append(c);
         }
      }
   }
}
