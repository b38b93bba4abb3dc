// Stand-in for the IFS vendor framework class ifs.fnd.record.FndNumber, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.math.BigDecimal;

public class FndNumber extends FndAttribute
{
   public FndNumber()
   {
      super((String)null);
   }

   public FndNumber(String name, double value)
   {
      super(name);
      internalSetValue(value);
   }

   public FndNumber(FndAttributeMeta meta)
   {
      super(meta);
   }

   public Double getValue()
   {
      return (Double)internalGetValue();
   }

   @Override
   protected Object toValue(Object value)
   {
      if (value instanceof Number)
         return ((Number)value).doubleValue();
      String s = value.toString().trim();
      return s.length() == 0 ? null : Double.valueOf(s);
   }

   @Override
   protected String formatValue(Object value)
   {
      double d = (Double)value;
      if (Double.isNaN(d) || Double.isInfinite(d))
         return String.valueOf(d);
      return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
   }
}
