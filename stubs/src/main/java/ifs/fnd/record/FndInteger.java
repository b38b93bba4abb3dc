// Stand-in for the IFS vendor framework class ifs.fnd.record.FndInteger, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.math.BigDecimal;

public class FndInteger extends FndAttribute
{
   public FndInteger(String name, Long value)
   {
      super(name);
      if (value != null)
         internalSetValue(value);
   }

   public FndInteger(FndAttributeMeta meta)
   {
      super(meta);
   }

   public Long getValue()
   {
      return (Long)internalGetValue();
   }

   public long getValue(long defaultValue)
   {
      Long v = getValue();
      return v == null ? defaultValue : v.longValue();
   }

   public long longValue(long defaultValue)
   {
      return getValue(defaultValue);
   }

   public void setValue(long value)
   {
      internalSetValue(value);
   }

   public void setValue(Long value)
   {
      internalSetValue(value);
   }

   @Override
   protected Object toValue(Object value)
   {
      if (value instanceof Long)
         return value;
      if (value instanceof Number)
         return ((Number)value).longValue();
      String s = value.toString().trim();
      return s.length() == 0 ? null : new BigDecimal(s).longValue();
   }
}
