// Stand-in for the IFS vendor framework class ifs.fnd.record.FndBoolean, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Boolean attribute; its string (and database) form is TRUE/FALSE.
 */
public class FndBoolean extends FndAttribute
{
   public FndBoolean(FndAttributeMeta meta)
   {
      super(meta);
   }

   public Boolean getValue()
   {
      return (Boolean)internalGetValue();
   }

   public boolean getValue(boolean defaultValue)
   {
      Boolean v = getValue();
      return v == null ? defaultValue : v.booleanValue();
   }

   public boolean booleanValue(boolean defaultValue)
   {
      return getValue(defaultValue);
   }

   public void setValue(boolean value)
   {
      internalSetValue(value);
   }

   public void setValue(FndBoolean from)
   {
      internalSetValue(from.getValue());
   }

   @Override
   protected Object toValue(Object value)
   {
      if (value instanceof Boolean)
         return value;
      if (value instanceof Number)
         return ((Number)value).intValue() != 0;
      String s = value.toString().trim();
      if (s.length() == 0)
         return null;
      if (s.equalsIgnoreCase("TRUE") || s.equals("1") || s.equalsIgnoreCase("Y"))
         return Boolean.TRUE;
      if (s.equalsIgnoreCase("FALSE") || s.equals("0") || s.equalsIgnoreCase("N"))
         return Boolean.FALSE;
      throw new IllegalArgumentException("Invalid boolean value '" + s + "'");
   }

   @Override
   protected String formatValue(Object value)
   {
      return ((Boolean)value) ? "TRUE" : "FALSE";
   }
}
