// Stand-in for the IFS vendor framework class ifs.fnd.internal.FndRecordInternals, written from its callers in IFS Connect.
package ifs.fnd.internal;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;

/**
 * Structural access to records (used by the project and the storage stand-in).
 */
public final class FndRecordInternals
{
   public static void add(FndAbstractRecord record, FndAttribute attr)
   {
      record.add(attr);
   }

   public static void remove(FndAbstractRecord record, FndAttribute attr)
   {
      record.removeAttribute(attr);
   }

   /** The raw value of the named attribute, null when the record has no such attribute. */
   public static Object getAttributeValue(FndAbstractRecord record, String name)
   {
      FndAttribute attr = record.getAttribute(name);
      return attr == null ? null : attr.internalGetValue();
   }
}
