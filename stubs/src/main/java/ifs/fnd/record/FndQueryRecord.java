// Stand-in for the IFS vendor framework class ifs.fnd.record.FndQueryRecord, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * A query: the condition record (query by example) and ORDER_BY, a list of database columns.
 */
public class FndQueryRecord extends FndAbstractRecord
{
   public final FndQueryCondition condition;
   public final FndText orderBy = new FndText("ORDER_BY", null);

   public FndQueryRecord(FndAbstractRecord conditionRecord)
   {
      super("QUERY");
      condition = new FndQueryCondition(conditionRecord);
      add(orderBy);
   }

   /** Sets ORDER_BY to the columns (or, for attributes without a column, the names) of the given attributes. */
   public void setOrderBy(FndSortField[] fields)
   {
      StringBuilder buf = new StringBuilder();
      for (FndSortField f : fields)
      {
         FndAttribute a = (FndAttribute)f;
         String col = a.getMeta() != null && a.getMeta().isPersistent() ? a.getMeta().getColumn() : a.getName();
         buf.append(buf.length() == 0 ? "" : ", ").append(col);
      }
      orderBy.internalSetValue(buf.toString());
   }

   @Override
   public FndAbstractRecord newInstance()
   {
      return new FndQueryRecord(condition.getRecord().newInstance());
   }
}
