// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndPlsqlAccess, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndTimestamp;
import ifs.fnd.sf.FndServerContext;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs PL/SQL blocks (and queries) with named binds ":NAME" taken from a parameter record:
 * params.add(name, attribute, "IN" | "OUT" | "IN_OUT"); after execution the OUT attributes hold the values.
 * "&AO." prefixes are removed; the block is run as FndStatement.prepareCall describes.
 */
public class FndPlsqlAccess
{
   public FndPlsqlAccess()
   {
   }

   public void execute(String plsql, FndRecord params) throws IfsException
   {
      List<String> names = new ArrayList<>();
      String sql = replaceNamedBinds(FndStatement.resolveAppOwner(plsql), names);
      List<FndAttribute> outs = new ArrayList<>();
      try (FndConnection conn = connection();
           FndStatement stmt = conn.createStatement())
      {
         for (String name : names)
         {
            FndAttribute attr = bindAttribute(params, name, plsql);
            String dir = params.getDirection(attr.getName());
            boolean out = dir != null && dir.toUpperCase(Locale.ROOT).contains("OUT");
            boolean in = dir == null || !out || dir.toUpperCase(Locale.ROOT).startsWith("IN");
            stmt.defineParameter(name, in ? FndStatement.jdbcValue(attr) : null, FndStatement.jdbcType(attr), in, out);
            outs.add(out ? attr : null);
         }
         stmt.prepareCall(sql);
         stmt.execute();
         for (int i = 0; i < outs.size(); i++)
         {
            if (outs.get(i) != null)
               FndAttributeInternals.internalSetValue(outs.get(i), stmt.getOutValue(i + 1));
         }
      }
   }

   /**
    * Runs a query and appends one record per row to result (made by result.newRecord(), FndRecord for FndArray);
    * each column becomes an attribute named after the upper-case column label, typed by the column's SQL type.
    * Binds: ":NAME" takes the attribute NAME of params, else each '?' takes the next attribute of params in add order.
    */
   public void executeQuery(String select, FndRecord params, FndAbstractArray result) throws IfsException
   {
      List<String> names = new ArrayList<>();
      String sql = replaceNamedBinds(FndStatement.resolveAppOwner(select), names);
      List<FndAttribute> binds = new ArrayList<>();
      for (String name : names)
         binds.add(bindAttribute(params, name, select));
      for (int i = 0; names.isEmpty() && params != null && i < params.getAttributeCount(); i++)
         binds.add(params.getAttribute(i));
      try (FndConnection conn = connection();
           PreparedStatement ps = conn.getJdbcConnection().prepareStatement(sql))
      {
         for (int i = 0; i < binds.size(); i++)
            FndStatement.bind(ps, i + 1, FndStatement.jdbcValue(binds.get(i)), FndStatement.jdbcType(binds.get(i)));
         try (ResultSet rs = ps.executeQuery())
         {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next())
            {
               FndAbstractRecord rec = result.newRecord();
               for (int c = 1; c <= md.getColumnCount(); c++)
               {
                  FndAttribute attr = newAttribute(md.getColumnLabel(c).toUpperCase(Locale.ROOT), md.getColumnType(c), md.getScale(c));
                  FndAttributeInternals.internalSetValue(attr, FndStatement.readValue(rs, c));
                  FndRecordInternals.add(rec, attr);
               }
               rec.setState(FndRecordState.QUERY_RECORD);
               result.internalAdd(rec);
            }
         }
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, select);
      }
   }

   private static FndAttribute newAttribute(String name, int type, int scale)
   {
      FndAttributeMeta meta = new FndAttributeMeta(null, name, name, 0);
      switch (type)
      {
         case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
            return new FndBinary(meta);
         case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
            return new FndInteger(meta);
         case Types.NUMERIC: case Types.DECIMAL:
            return scale == 0 ? new FndInteger(meta) : new FndNumber(meta);
         case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
            return new FndNumber(meta);
         case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
            return new FndTimestamp(meta);
         default:
            return new FndText(meta);
      }
   }

   private static FndAttribute bindAttribute(FndRecord params, String name, String sql) throws SystemException
   {
      FndAttribute attr = params == null ? null : params.getAttribute(name);
      for (int i = 0; attr == null && params != null && i < params.getAttributeCount(); i++)
      {
         if (name.equalsIgnoreCase(params.getAttribute(i).getName()))
            attr = params.getAttribute(i);
      }
      if (attr == null)
         throw new SystemException("Bind variable :&1 of [&2] has no parameter", name, sql);
      return attr;
   }

   /** Replaces ":NAME" binds outside quotes by '?' and lists the names in order (":=" is left as it is). */
   private static String replaceNamedBinds(String sql, List<String> names)
   {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < sql.length(); i++)
      {
         int skip = FndStatement.skipQuoted(sql, i);
         if (skip > i)
         {
            buf.append(sql, i, skip);
            i = skip - 1;
            continue;
         }
         char c = sql.charAt(i);
         if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':'))
         {
            int j = i + 1;
            while (j < sql.length() && (Character.isJavaIdentifierPart(sql.charAt(j)) || sql.charAt(j) == '#'))
               j++;
            names.add(sql.substring(i + 1, j));
            buf.append('?');
            i = j - 1;
         }
         else
            buf.append(c);
      }
      return buf.toString();
   }

   private static FndConnection connection() throws IfsException
   {
      return FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection();
   }
}
