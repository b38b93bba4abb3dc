// Stand-in for the IFS vendor framework class ifs.fnd.record.FndTimestamp, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

public class FndTimestamp extends FndAttribute
{
   private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd-HH.mm.ss", "yyyy-MM-dd"};

   public FndTimestamp()
   {
      super((String)null);
   }

   public FndTimestamp(String name, Date value)
   {
      super(name);
      if (value != null)
         internalSetValue(value);
   }

   public FndTimestamp(FndAttributeMeta meta)
   {
      super(meta);
   }

   public Date getValue()
   {
      return (Date)internalGetValue();
   }

   public void setValue(Date value)
   {
      internalSetValue(value);
   }

   @Override
   protected Object toValue(Object value)
   {
      if (value instanceof Date)
         return new Date(((Date)value).getTime());
      if (value instanceof Number)
         return new Date(((Number)value).longValue());
      if (value instanceof Instant)
         return Date.from((Instant)value);
      if (value instanceof LocalDateTime)
         return Date.from(((LocalDateTime)value).atZone(ZoneId.systemDefault()).toInstant());
      if (value instanceof LocalDate)
         return Date.from(((LocalDate)value).atStartOfDay(ZoneId.systemDefault()).toInstant());
      if (value instanceof OffsetDateTime)
         return Date.from(((OffsetDateTime)value).toInstant());
      if (value instanceof ZonedDateTime)
         return Date.from(((ZonedDateTime)value).toInstant());
      String s = value.toString().trim();
      if (s.length() == 0)
         return null;
      for (String f : FORMATS)
      {
         SimpleDateFormat fmt = new SimpleDateFormat(f);
         fmt.setLenient(false);
         try
         {
            return fmt.parse(s);
         }
         catch (ParseException e)
         {
            continue;
         }
      }
      throw new IllegalArgumentException("Invalid timestamp value '" + s + "'");
   }

   @Override
   protected String formatValue(Object value)
   {
      return new SimpleDateFormat(FORMATS[0]).format((Date)value);
   }
}
