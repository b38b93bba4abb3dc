// Stand-in for the IFS vendor framework class ifs.fnd.record.FndCompoundReferenceMeta, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Meta data of a compound reference (a key): its owning record and attributes.
 * A primary key registers itself in the owning record meta.
 */
public class FndCompoundReferenceMeta
{
   private final FndRecordMeta recordMeta;
   private final String name;
   private final FndAttributeMeta[] attributes;
   private final boolean primaryKey;

   public FndCompoundReferenceMeta(FndRecordMeta recordMeta, String name, FndAttributeMeta[] attributes, FndRecordMeta referencedMeta)
   {
      this(recordMeta, name, attributes, referencedMeta, false);
   }

   public FndCompoundReferenceMeta(FndRecordMeta recordMeta, String name, FndAttributeMeta[] attributes, FndRecordMeta referencedMeta, boolean primaryKey)
   {
      this.recordMeta = recordMeta;
      this.name = name;
      this.attributes = attributes.clone();
      this.primaryKey = primaryKey;
      if (primaryKey && recordMeta != null)
         recordMeta.setPrimaryKey(this);
   }

   public FndRecordMeta getRecordMeta()
   {
      return recordMeta;
   }

   public String getName()
   {
      return name;
   }

   public int getAttributeCount()
   {
      return attributes.length;
   }

   public FndAttributeMeta getAttribute(int index)
   {
      return attributes[index];
   }

   public boolean isPrimaryKey()
   {
      return primaryKey;
   }
}
