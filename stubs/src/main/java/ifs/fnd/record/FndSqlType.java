// Stand-in for the IFS vendor framework class ifs.fnd.record.FndSqlType, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * SQL type of a statement parameter.
 */
public final class FndSqlType
{
   public static final FndSqlType TEXT = new FndSqlType("TEXT", java.sql.Types.VARCHAR);
   public static final FndSqlType LONG_TEXT = new FndSqlType("LONG_TEXT", java.sql.Types.CLOB);
   public static final FndSqlType BINARY = new FndSqlType("BINARY", java.sql.Types.BLOB);
   public static final FndSqlType INTEGER = new FndSqlType("INTEGER", java.sql.Types.BIGINT);
   public static final FndSqlType NUMBER = new FndSqlType("NUMBER", java.sql.Types.DOUBLE);

   private final String name;
   private final int jdbcType;

   private FndSqlType(String name, int jdbcType)
   {
      this.name = name;
      this.jdbcType = jdbcType;
   }

   /** The java.sql.Types code of this type. */
   public int getJdbcType()
   {
      return jdbcType;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
