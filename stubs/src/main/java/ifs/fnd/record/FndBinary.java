// Stand-in for the IFS vendor framework class ifs.fnd.record.FndBinary, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.util.Base64;

public class FndBinary extends FndAttribute
{
   public FndBinary()
   {
      super((String)null);
   }

   public FndBinary(FndAttributeMeta meta)
   {
      super(meta);
   }

   public byte[] getValue()
   {
      return (byte[])internalGetValue();
   }

   public void setValue(byte[] value)
   {
      internalSetValue(value);
   }

   public void setValue(FndBinary from)
   {
      internalSetValue(from.getValue());
   }

   /** byte[] as is; a string is taken as Base64 (the form formatValue writes). */
   @Override
   protected Object toValue(Object value)
   {
      if (value instanceof byte[])
         return value;
      return Base64.getMimeDecoder().decode(value.toString());
   }

   @Override
   protected String formatValue(Object value)
   {
      return Base64.getEncoder().encodeToString((byte[])value);
   }
}
