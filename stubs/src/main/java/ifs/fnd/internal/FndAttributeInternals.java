// Stand-in for the IFS vendor framework class ifs.fnd.internal.FndAttributeInternals, written from its callers in IFS Connect.
package ifs.fnd.internal;

import ifs.fnd.record.FndAttribute;

/**
 * Raw value access bypassing the typed setters (used by the project and the storage stand-in).
 */
public final class FndAttributeInternals
{
   /** The Java value: String, Long, Double, Date, byte[], Boolean, an enumeration constant; null when null. */
   public static Object internalGetValue(FndAttribute attr)
   {
      return attr.internalGetValue();
   }

   /** Sets a value, converted to the attribute's type (strings are parsed); the attribute becomes set, dirty and existent. */
   public static void internalSetValue(FndAttribute attr, Object value)
   {
      attr.internalSetValue(value);
   }
}
