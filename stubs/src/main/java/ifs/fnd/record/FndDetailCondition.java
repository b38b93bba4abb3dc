// Stand-in for the IFS vendor framework class ifs.fnd.record.FndDetailCondition, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Condition on the details of a record: "the detail array contains a record like this one".
 */
public class FndDetailCondition extends FndCondition
{
   private final FndAbstractArray array;
   private final FndAbstractRecord detail;
   private final FndQueryReferenceCategory category;

   FndDetailCondition(FndAbstractArray array, FndAbstractRecord detail, FndQueryReferenceCategory category)
   {
      this.array = array;
      this.detail = detail;
      this.category = category;
   }

   public FndAbstractArray getArray()
   {
      return array;
   }

   public FndAbstractRecord getDetail()
   {
      return detail;
   }

   public FndQueryReferenceCategory getCategory()
   {
      return category;
   }
}
