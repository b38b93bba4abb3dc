// Stand-in for the IFS vendor framework class ifs.fnd.record.FndCompoundAttributeMeta, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Meta data of a detail array: the parent key reference in the element (detail) records and
 * the key of the parent record it refers to.
 */
public class FndCompoundAttributeMeta extends FndAttributeMeta
{
   private final FndCompoundReferenceMeta parentKeyInElement;
   private final FndCompoundReferenceMeta parentKeyInParent;

   public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name, FndCompoundReferenceMeta parentKeyInElement, FndCompoundReferenceMeta parentKeyInParent)
   {
      super(recordMeta, name, null, 0);
      this.parentKeyInElement = parentKeyInElement;
      this.parentKeyInParent = parentKeyInParent;
   }

   public FndCompoundReferenceMeta getParentKeyInElement()
   {
      return parentKeyInElement;
   }

   public FndCompoundReferenceMeta getParentKeyInParent()
   {
      return parentKeyInParent;
   }
}
