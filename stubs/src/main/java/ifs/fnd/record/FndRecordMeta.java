// Stand-in for the IFS vendor framework class ifs.fnd.record.FndRecordMeta, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Meta data of a view: component, record name, database view/table, PL/SQL package.
 */
public class FndRecordMeta
{
   private final String component;
   private final String name;
   private final String viewName;
   private final String entity;
   private final String plsqlPackage;
   private final String tableName;
   private String viewClassName;
   private String termPath;
   private FndCompoundReferenceMeta primaryKey;

   public FndRecordMeta(String component, String name)
   {
      this("", component, name, name, null, null, null);
   }

   public FndRecordMeta(String prefix, String component, String name, String viewName, String entity, String plsqlPackage, String tableName)
   {
      this.component = component;
      this.name = name;
      this.viewName = viewName;
      this.entity = entity;
      this.plsqlPackage = plsqlPackage;
      this.tableName = tableName;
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

   public String getComponent()
   {
      return component;
   }

   public String getName()
   {
      return name;
   }

   public String getViewName()
   {
      return viewName;
   }

   public String getEntity()
   {
      return entity;
   }

   public String getPlsqlPackage()
   {
      return plsqlPackage;
   }

   public String getTableName()
   {
      return tableName;
   }

   public String getViewClassName()
   {
      return viewClassName;
   }

   public String getTermPath()
   {
      return termPath;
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
