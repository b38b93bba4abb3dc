// Stand-in for the IFS vendor framework class ifs.fnd.record.FndQueryCondition, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * The condition part of an FndQueryRecord: the query-by-example record.
 */
public class FndQueryCondition
{
   private final FndAbstractRecord record;

   public FndQueryCondition(FndAbstractRecord record)
   {
      this.record = record;
   }

   public FndAbstractRecord getRecord()
   {
      return record;
   }
}
