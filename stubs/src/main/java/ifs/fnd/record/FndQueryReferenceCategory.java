// Stand-in for the IFS vendor framework class ifs.fnd.record.FndQueryReferenceCategory, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * Kind of a detail condition (how the details relate to the master), named.
 */
public final class FndQueryReferenceCategory
{
   private final String name;

   public FndQueryReferenceCategory(String name)
   {
      this.name = name;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
