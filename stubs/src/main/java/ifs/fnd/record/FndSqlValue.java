// Stand-in for the IFS vendor framework class ifs.fnd.record.FndSqlValue, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * A named, typed IN value bound to a statement parameter.
 */
public class FndSqlValue
{
   private final String name;
   private final Object value;
   private final FndSqlType type;

   public FndSqlValue(String name, String value)
   {
      this(name, value, FndSqlType.TEXT);
   }

   public FndSqlValue(String name, String value, boolean longText, boolean clob)
   {
      this(name, value, longText || clob ? FndSqlType.LONG_TEXT : FndSqlType.TEXT);
   }

   public FndSqlValue(String name, long value)
   {
      this(name, Long.valueOf(value), FndSqlType.INTEGER);
   }

   public FndSqlValue(String name, int value)
   {
      this(name, Long.valueOf(value), FndSqlType.INTEGER);
   }

   public FndSqlValue(String name, double value)
   {
      this(name, Double.valueOf(value), FndSqlType.NUMBER);
   }

   public FndSqlValue(String name, byte[] value)
   {
      this(name, value, FndSqlType.BINARY);
   }

   private FndSqlValue(String name, Object value, FndSqlType type)
   {
      this.name = name;
      this.value = value;
      this.type = type;
   }

   public String getName()
   {
      return name;
   }

   public Object getValue()
   {
      return value;
   }

   public FndSqlType getType()
   {
      return type;
   }

   @Override
   public String toString()
   {
      return name + "=" + value;
   }
}
