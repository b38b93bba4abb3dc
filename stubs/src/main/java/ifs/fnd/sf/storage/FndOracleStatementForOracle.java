// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndOracleStatementForOracle, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

/**
 * The statement class for the Oracle driver; here the same JDBC statement (its protected field stmt
 * holds the PreparedStatement made by prepare(sql)).
 */
public class FndOracleStatementForOracle extends FndStatement
{
   public FndOracleStatementForOracle(FndConnection connection)
   {
      super(connection);
   }
}
