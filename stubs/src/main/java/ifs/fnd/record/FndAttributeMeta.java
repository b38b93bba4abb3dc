// Stand-in for the IFS vendor framework class ifs.fnd.record.FndAttributeMeta, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Meta data of an attribute: attribute name, database column, flags and length.
 * An empty or null column means the attribute is not persistent.
 */
public class FndAttributeMeta
{
   private final String name;
   private final String column;
   private long flags;
   private final int length;
   private String iidPlsqlPackage;

   public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags)
   {
      this(recordMeta, name, column, flags, 0);
   }

   public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int length)
   {
      this.name = name;
      this.column = column;
      this.flags = flags;
      this.length = length;
   }

   public FndAttributeMeta unsetFlag(long flag)
   {
      flags &= ~flag;
      return this;
   }

   public FndAttributeMeta setIidPlsqlPackage(String pkg)
   {
      this.iidPlsqlPackage = pkg;
      return this;
   }

   public String getName()
   {
      return name;
   }

   public String getColumn()
   {
      return column;
   }

   public boolean isPersistent()
   {
      return column != null && column.length() > 0;
   }

   public int getLength()
   {
      return length;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
