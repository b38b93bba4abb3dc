// Stand-in for the IFS vendor framework class ifs.fnd.record.FndView, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * A record with a view meta (views declared by the project and generated views).
 */
public class FndView extends FndAbstractRecord
{
   public FndView()
   {
      super();
   }

   public FndView(FndRecordMeta meta)
   {
      super(meta);
   }
}
