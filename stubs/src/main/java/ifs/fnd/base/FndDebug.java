// Stand-in for the IFS vendor framework class ifs.fnd.base.FndDebug, written from its callers in IFS Connect.
package ifs.fnd.base;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndCompoundReference;

/**
 * Readable dumps of records and arrays for debug output: one line per attribute
 * ("NAME = value", '*' marks dirty attributes, binary values show their length), details indented.
 */
public final class FndDebug
{
   private static final String INDENT = "   ";

   private FndDebug()
   {
   }

   public static String formatDebugRecord(FndAbstractRecord rec)
   {
      StringBuilder buf = new StringBuilder();
      appendRecord(buf, rec, "");
      return buf.toString();
   }

   public static String formatDebugArrayRecord(FndAbstractArray arr)
   {
      StringBuilder buf = new StringBuilder();
      appendArray(buf, arr, "");
      return buf.toString();
   }

   private static void appendRecord(StringBuilder buf, FndAbstractRecord rec, String indent)
   {
      if (rec == null)
      {
         buf.append(indent).append("null\n");
         return;
      }
      buf.append(indent).append(rec.getName()).append(" (").append(rec.getClass().getSimpleName())
         .append(", ").append(rec.getState()).append(")\n");
      String inner = indent + INDENT;
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         FndAttribute attr = rec.getAttribute(i);
         if (attr instanceof FndCompoundReference || !attr.exist())
            continue;
         if (attr instanceof FndAbstractArray)
            appendArray(buf, (FndAbstractArray) attr, inner);
         else
         {
            buf.append(inner).append(attr.getName()).append(attr.isDirty() ? "* = " : " = ");
            Object value = attr.internalGetValue();
            if (value instanceof byte[])
               buf.append('<').append(((byte[]) value).length).append(" bytes>");
            else if (value == null)
               buf.append("null");
            else
               buf.append(attr);
            buf.append('\n');
         }
      }
   }

   private static void appendArray(StringBuilder buf, FndAbstractArray arr, String indent)
   {
      if (arr == null)
      {
         buf.append(indent).append("null\n");
         return;
      }
      buf.append(indent).append(arr.getName() == null ? arr.getClass().getSimpleName() : arr.getName())
         .append(" [").append(arr.size()).append("]\n");
      for (int i = 0; i < arr.size(); i++)
         appendRecord(buf, arr.internalGet(i), indent + INDENT);
   }
}
