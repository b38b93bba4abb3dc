// Stand-in for the IFS vendor framework class ifs.fnd.record.FndText, written from its callers in IFS Connect.
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import java.nio.charset.StandardCharsets;

public class FndText extends FndAttribute implements FndSortField
{
   public FndText(String name, String value)
   {
      super(name);
      if (value != null)
         internalSetValue(value);
   }

   public FndText(FndAttributeMeta meta)
   {
      super(meta);
   }

   public String getValue()
   {
      return (String)internalGetValue();
   }

   public String getTrimmedValue()
   {
      String v = getValue();
      if (v == null)
         return null;
      v = v.trim();
      return v.length() == 0 ? null : v;
   }

   public String getTrimmedValue(String defaultValue)
   {
      String v = getTrimmedValue();
      return v == null ? defaultValue : v;
   }

   public void setValue(String value) throws ApplicationException
   {
      int max = getMeta() == null ? 0 : getMeta().getLength();
      if (value != null && max > 0 && value.length() > max)
         throw new ApplicationException("Value of &1 is too long (&2 characters, at most &3 allowed)", getName(), String.valueOf(value.length()), String.valueOf(max));
      internalSetValue(value);
   }

   public void setValue(FndText from)
   {
      internalSetValue(from.getValue());
   }

   @Override
   protected Object toValue(Object value)
   {
      if (value instanceof byte[])
         return new String((byte[])value, StandardCharsets.UTF_8);
      return value.toString();
   }
}
