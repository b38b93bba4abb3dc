// Stand-in for the IFS vendor framework class ifs.fnd.record.FndLUEntityView, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * View of a logical unit entity: a database row with OBJID (row id) and OBJVERSION (row version),
 * which come first among the attributes.
 */
public class FndLUEntityView extends FndView
{
   private static final FndAttributeMeta OBJID = new FndAttributeMeta(null, "OBJID", "OBJID", 0);
   private static final FndAttributeMeta OBJVERSION = new FndAttributeMeta(null, "OBJVERSION", "OBJVERSION", 0);

   public final FndText objId = new FndText(OBJID);
   public final FndText objVersion = new FndText(OBJVERSION);

   public FndLUEntityView(FndRecordMeta meta)
   {
      super(meta);
      add(objId);
      add(objVersion);
   }
}
