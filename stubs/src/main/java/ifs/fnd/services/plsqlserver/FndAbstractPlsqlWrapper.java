// Stand-in for the IFS vendor framework class ifs.fnd.services.plsqlserver.FndAbstractPlsqlWrapper, written from its callers in IFS Connect.
package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndRecord;
import ifs.fnd.sf.storage.FndPlsqlAccess;

/**
 * Base of PL/SQL wrappers: runs a SELECT into an array of records, or a PL/SQL block with named binds.
 */
public abstract class FndAbstractPlsqlWrapper
{
   protected FndAbstractPlsqlWrapper()
   {
   }

   /**
    * Runs the query (binds: '?' take the attributes of params in add order, or ":NAME" the attribute NAME;
    * "&AO." is removed) and appends one FndRecord per row to arr, its attributes named after the upper-case
    * column names (BLOB columns as FndBinary, numbers as FndInteger/FndNumber, dates as FndTimestamp, else FndText).
    */
   public void executePLSQLSelect(String sql, FndRecord params, FndArray arr) throws IfsException
   {
      new FndPlsqlAccess().executeQuery(sql, params, arr);
   }

   /** Runs a PL/SQL block with named binds; the OUT attributes of params receive the values. */
   public void executeQueryMethod(String plsql, FndRecord params) throws IfsException
   {
      new FndPlsqlAccess().execute(plsql, params);
   }
}
