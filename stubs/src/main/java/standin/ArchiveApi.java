/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Archive_API (Excel report files) as an H2 alias
 * (schema Archive_API, see standin/schema.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Archive_API.Get_Excel_Report_File(report_id_, result_key_) RETURN BLOB, from excel_report_archive_tab.
 */
public final class ArchiveApi
{
   private ArchiveApi()
   {
   }

   /** The report file stored for the report id and result key, or null. */
   public static byte[] getExcelReportFile(Connection c, String reportId, long resultKey) throws SQLException
   {
      return Database.queryBytes(c, "SELECT report_file FROM excel_report_archive_tab WHERE report_id = ? AND result_key = ?", reportId, resultKey);
   }
}
