// Stand-in for the IFS vendor framework class ifs.fnd.record.FndCompoundAttributeMeta, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Meta data of a detail array: the parent key reference in the element (detail) records.
 */
public class FndCompoundAttributeMeta extends FndAttributeMeta
{
   private final FndCompoundReferenceMeta parentKeyInElement;

   public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name, FndCompoundReferenceMeta parentKeyInElement, FndCompoundReferenceMeta parentKeyInParent)
   {
      super(recordMeta, name, null, 0);
      this.parentKeyInElement = parentKeyInElement;
   }

   public FndCompoundReferenceMeta getParentKeyInElement()
   {
      return parentKeyInElement;
   }
}
