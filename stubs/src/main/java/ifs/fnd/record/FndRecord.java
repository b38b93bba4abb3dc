// Stand-in for the IFS vendor framework class ifs.fnd.record.FndRecord, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic record of named attributes (application/system context, PL/SQL bind parameters, ad hoc records).
 * Adding a name that exists replaces that attribute in place. Bind parameters keep their direction (IN/OUT).
 */
public class FndRecord extends FndAbstractRecord
{
   private final Map<String, String> directions = new HashMap<>();

   public FndRecord()
   {
      super((String)null);
   }

   public FndRecord(String name)
   {
      super(name);
   }

   public void add(String name, String value)
   {
      replaceAttribute(new FndText(name, value));
   }

   public void add(String name, int value)
   {
      replaceAttribute(new FndInteger(name, (long)value));
   }

   public void add(String name, double value)
   {
      replaceAttribute(new FndNumber(name, value));
   }

   public void add(String name, long value, String direction)
   {
      add(name, new FndInteger(name, value), direction);
   }

   /** Adds attr under the bind name, with direction "IN", "OUT" (or "IN_OUT"). */
   public void add(String name, FndAttribute attr, String direction)
   {
      attr.setName(name);
      replaceAttribute(attr);
      directions.put(name, direction);
   }

   /** The direction given for a bind parameter, null for plain attributes. */
   public String getDirection(String name)
   {
      return directions.get(name);
   }

   public Object getAttributeValue(String name)
   {
      FndAttribute attr = getAttribute(name);
      return attr == null ? null : attr.internalGetValue();
   }

   @Override
   public FndAbstractRecord newInstance()
   {
      return new FndRecord(getName());
   }
}
