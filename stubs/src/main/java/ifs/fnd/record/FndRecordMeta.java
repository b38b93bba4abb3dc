// Stand-in for the IFS vendor framework class ifs.fnd.record.FndRecordMeta, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Meta data of a view: record name, database view and primary key.
 */
public class FndRecordMeta
{
   private final String name;
   private final String viewName;
   private String viewClassName;
   private String termPath;
   private FndCompoundReferenceMeta primaryKey;

   public FndRecordMeta(String component, String name)
   {
      this("", component, name, name, null, null, null);
   }

   public FndRecordMeta(String prefix, String component, String name, String viewName, String entity, String plsqlPackage, String tableName)
   {
      this.name = name;
      this.viewName = viewName;
   }

   public FndRecordMeta setViewClassName(String viewClassName)
   {
      this.viewClassName = viewClassName;
      return this;
   }

   public FndRecordMeta setTermPath(String termPath)
   {
      this.termPath = termPath;
      return this;
   }

   void setPrimaryKey(FndCompoundReferenceMeta primaryKey)
   {
      this.primaryKey = primaryKey;
   }

   public String getName()
   {
      return name;
   }

   public String getViewName()
   {
      return viewName;
   }

   /** The key declared with FndCompoundReferenceMeta(..., true), or null. */
   public FndCompoundReferenceMeta getPrimaryKey()
   {
      return primaryKey;
   }

   @Override
   public String toString()
   {
      return viewName;
   }
}
