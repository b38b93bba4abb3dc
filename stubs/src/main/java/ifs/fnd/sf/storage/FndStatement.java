// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndStatement, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.FndTimestamp;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A statement on an FndConnection. Parameters are positional: the n-th define*Parameter call binds the n-th '?'.
 * prepare(sql) + executeQuery() run plain SQL, the getters then read columns of the current row.
 * prepareCall(block) + execute() run an anonymous PL/SQL block, the getters then read OUT parameters by position.
 * A block "BEGIN stmt; stmt; END;" is run statement by statement over JDBC:
 *   [? :=] Pkg.Proc(args)        -> CALL Pkg.Proc(IN args) ("()" added when missing); the OUT values
 *                                   (the function result first, then OUT/IN OUT args in order) are the columns
 *                                   of the first row the call returns (a scalar result is one column);
 *                                   named IN args "x_ => ?" are passed as two trailing array arguments:
 *                                   the names as written (String[]) and their values as text (String[]);
 *   ? := expression              -> CALL expression;
 *   SELECT list INTO ?,.. FROM r -> SELECT list FROM r, the first row fills the OUT parameters;
 *   anything else (DML)          -> run as it is.
 * "&AO." (application owner prefix) is removed everywhere.
 */
public class FndStatement implements AutoCloseable
{
   private static final char MARK = '\uE000';
   private static final Pattern MARKED = Pattern.compile(MARK + "(A?)(\\d+)" + MARK);
   private static final Pattern ASSIGN = Pattern.compile("(?s)(" + MARK + "\\d+" + MARK + ")\\s*:=\\s*(.*)");
   private static final Pattern CALL = Pattern.compile("(?s)([A-Za-z_][\\w$#]*(?:\\s*\\.\\s*[A-Za-z_][\\w$#]*)*)\\s*(?:\\((.*)\\))?");
   private static final Pattern NAMED_ARG = Pattern.compile("(?s)([A-Za-z_][\\w$#]*)\\s*=>\\s*(.*)");
   private static final Pattern BLOCK = Pattern.compile("(?is)\\s*(?:DECLARE\\s+)?BEGIN\\s+(.*?)\\s*END\\s*;?\\s*");

   protected PreparedStatement stmt;
   private final FndConnection connection;
   private final List<Param> params = new ArrayList<>();
   private final List<PreparedStatement> calls = new ArrayList<>();
   private final List<Object[]> arrays = new ArrayList<>();
   private String callBlock;
   private String sql;
   private Object[] outValues;
   private ResultSet rs;
   private int maxRows = -1;
   private int fetchSize = -1;

   private static final class Param
   {
      final String name;
      final Object value;
      final int type;
      final boolean in;
      final boolean out;

      Param(String name, Object value, int type, boolean in, boolean out)
      {
         this.name = name;
         this.value = value;
         this.type = type;
         this.in = in;
         this.out = out;
      }
   }

   public FndStatement(FndConnection connection)
   {
      this.connection = connection;
   }

   public void defineInParameter(FndSqlValue value)
   {
      params.add(new Param(value.getName(), value.getValue(), value.getType().getJdbcType(), true, false));
   }

   public void defineParameter(FndSqlValue value) throws IfsException
   {
      defineInParameter(value);
   }

   public void defineOutParameter(String name, FndSqlType type) throws IfsException
   {
      params.add(new Param(name, null, type.getJdbcType(), false, true));
   }

   /** A parameter with a raw JDBC value (as made by jdbcValue) and direction, for the other classes of this package. */
   void defineParameter(String name, Object value, int jdbcType, boolean in, boolean out)
   {
      params.add(new Param(name, value, jdbcType, in, out));
   }

   public void prepare(String sql) throws IfsException
   {
      closeCursors();
      callBlock = null;
      this.sql = sql;
      try
      {
         stmt = connection.getJdbcConnection().prepareStatement(resolveAppOwner(sql));
      }
      catch (SQLException e)
      {
         throw error(e, sql);
      }
   }

   /** Keeps the block; it is translated when executed (so that parameters may also be defined after this call). */
   public void prepareCall(String plsql) throws IfsException
   {
      closeCursors();
      stmt = null;
      callBlock = plsql;
      sql = plsql;
   }

   public void setMaxRows(int rows) throws IfsException
   {
      maxRows = rows;
   }

   public void setFetchSize(int rows) throws IfsException
   {
      fetchSize = rows;
   }

   public void executeQuery() throws IfsException
   {
      if (stmt == null)
         throw new SystemException("executeQuery() needs a statement made by prepare(sql)");
      try
      {
         closeResult();
         if (maxRows >= 0)
            stmt.setMaxRows(maxRows);
         if (fetchSize >= 0)
            stmt.setFetchSize(fetchSize);
         for (int i = 0; i < params.size(); i++)
            bind(stmt, i + 1, params.get(i).value, params.get(i).type);
         rs = stmt.executeQuery();
      }
      catch (SQLException e)
      {
         throw error(e, sql);
      }
   }

   public FndResultSet getFndResult() throws IfsException
   {
      if (rs == null)
         throw new SystemException("No result: the statement has not been queried");
      return new FndResultSet(rs);
   }

   /** Runs the block of prepareCall, or the statement of prepare. */
   public void execute() throws IfsException
   {
      try
      {
         closeResult();
         if (callBlock == null)
         {
            if (stmt == null)
               throw new SystemException("execute() needs a prepared statement");
            for (int i = 0; i < params.size(); i++)
               bind(stmt, i + 1, params.get(i).value, params.get(i).type);
            if (stmt.execute())
               rs = stmt.getResultSet();
            return;
         }
         outValues = new Object[params.size()];
         String body = resolveAppOwner(callBlock);
         Matcher m = BLOCK.matcher(body);
         if (m.matches())
            body = m.group(1);
         // Unlike a PL/SQL block run whole by the database, each statement of the block runs here
         // as its own JDBC call. Control flow and exception handlers are not carried out, and a
         // failing step does not undo the steps already run.
         for (String s : split(markBinds(body), ';'))
         {
            s = s.trim();
            if (s.length() > 0 && !s.equalsIgnoreCase("NULL"))
               runStep(s);
         }
      }
      catch (SQLException e)
      {
         throw error(e, sql);
      }
   }

   private void runStep(String s) throws SQLException, IfsException
   {
      List<Integer> outs = new ArrayList<>();
      arrays.clear();
      String jdbcSql;
      Matcher m = ASSIGN.matcher(s);
      if (startsWithWord(s, "SELECT") && indexOfWord(s, "INTO", 0) > 0)
         jdbcSql = selectInto(s, outs);
      else if (m.matches())
      {
         outs.add(markIndex(m.group(1)));
         jdbcSql = call(m.group(2).trim(), outs, false);
      }
      else if (CALL.matcher(s).matches() && !s.matches("(?i)COMMIT|ROLLBACK"))
         jdbcSql = call(s, outs, true);
      else
         jdbcSql = s;
      List<Object[]> ins = new ArrayList<>();
      Matcher mk = MARKED.matcher(jdbcSql);
      while (mk.find())
      {
         int k = Integer.parseInt(mk.group(2));
         ins.add(mk.group(1).isEmpty() ? new Object[] {param(k).value, param(k).type} : new Object[] {arrays.get(k), Types.ARRAY});
      }
      jdbcSql = MARKED.matcher(jdbcSql).replaceAll("?");
      PreparedStatement ps = connection.getJdbcConnection().prepareStatement(jdbcSql);
      calls.add(ps);
      if (stmt == null)
         stmt = ps;
      for (int i = 0; i < ins.size(); i++)
         bind(ps, i + 1, ins.get(i)[0], (Integer)ins.get(i)[1]);
      boolean hasResult = ps.execute();
      if (outs.isEmpty())
         return;
      try (ResultSet r = hasResult ? ps.getResultSet() : null)
      {
         if (r == null || !r.next())
            throw new SystemException("No data found for the OUT parameters of [&1]", jdbcSql);
         if (r.getMetaData().getColumnCount() < outs.size())
            throw new SystemException("[&1] returns &2 values, &3 OUT parameters expected", jdbcSql, String.valueOf(r.getMetaData().getColumnCount()), String.valueOf(outs.size()));
         for (int i = 0; i < outs.size(); i++)
            outValues[outs.get(i)] = readValue(r, i + 1);
      }
   }

   /** "SELECT list INTO targets FROM rest" -> "SELECT list FROM rest"; the targets become OUT values. */
   private String selectInto(String s, List<Integer> outs) throws SystemException
   {
      int into = indexOfWord(s, "INTO", 0);
      int from = indexOfWord(s, "FROM", into);
      String targets = from < 0 ? s.substring(into + 4) : s.substring(into + 4, from);
      for (String t : split(targets, ','))
         outs.add(markIndex(t.trim()));
      return s.substring(0, into) + (from < 0 ? "" : s.substring(from));
   }

   /** A procedure/function call (or, after ":=", any expression) as an H2 CALL; OUT args are left out and added to outs. */
   private String call(String expr, List<Integer> outs, boolean procedure) throws SystemException
   {
      Matcher m = CALL.matcher(expr);
      if (!m.matches() || (m.group(2) != null && !balanced(m.group(2))))
         return "CALL " + expr;
      String name = m.group(1).replaceAll("\\s+", "");
      if (m.group(2) == null)
         return "CALL " + name + (procedure || name.indexOf('.') > 0 ? "()" : "");
      List<String> args = new ArrayList<>();
      List<String> names = new ArrayList<>();
      List<String> values = new ArrayList<>();
      for (String a : split(m.group(2), ','))
      {
         a = a.trim();
         if (a.length() == 0)
            continue;
         Matcher n = NAMED_ARG.matcher(a);
         String value = n.matches() ? n.group(2).trim() : a;
         Param p = MARKED.matcher(value).matches() ? param(markIndex(value)) : null;
         if (p != null && p.out)
            outs.add(markIndex(value));
         if (p != null && !p.in)
            continue;
         if (n.matches() && p == null)
            throw new SystemException("The value of the named argument &1 must be a bind variable: [&2]", n.group(1), a);
         if (n.matches())
         {
            names.add(n.group(1));
            values.add(p.value == null ? null : p.value instanceof byte[] ? new String((byte[])p.value, StandardCharsets.UTF_8) : p.value.toString());
         }
         else
            args.add(value);
      }
      if (!names.isEmpty())
      {
         arrays.add(names.toArray(new String[0]));
         args.add(MARK + "A" + (arrays.size() - 1) + MARK);
         arrays.add(values.toArray(new String[0]));
         args.add(MARK + "A" + (arrays.size() - 1) + MARK);
      }
      return "CALL " + name + "(" + String.join(", ", args) + ")";
   }

   /** Whether the parentheses of s (outside quotes) never close more than they opened. */
   private static boolean balanced(String s)
   {
      int depth = 0;
      for (int i = 0; i < s.length() && depth >= 0; i++)
      {
         int skip = skipQuoted(s, i);
         if (skip > i)
            i = skip - 1;
         else if (s.charAt(i) == '(')
            depth++;
         else if (s.charAt(i) == ')')
            depth--;
      }
      return depth == 0;
   }

   private Param param(int index) throws SystemException
   {
      if (index >= params.size())
         throw new SystemException("Bind variable &1 of [&2] is not defined", String.valueOf(index + 1), sql);
      return params.get(index);
   }

   private static int markIndex(String marked) throws SystemException
   {
      Matcher m = MARKED.matcher(marked);
      if (!m.matches())
         throw new SystemException("A bind variable is expected instead of [&1]", marked);
      return Integer.parseInt(m.group(2));
   }

   /** Replaces every '?' outside quotes and comments by MARK index MARK (index = position of the '?' in the block). */
   private static String markBinds(String s)
   {
      StringBuilder buf = new StringBuilder();
      int n = 0;
      for (int i = 0; i < s.length(); i++)
      {
         int skip = skipQuoted(s, i);
         if (skip > i)
         {
            buf.append(s, i, skip);
            i = skip - 1;
         }
         else if (s.charAt(i) == '?')
            buf.append(MARK).append(n++).append(MARK);
         else
            buf.append(s.charAt(i));
      }
      return buf.toString();
   }

   /** If a literal, quoted name or comment starts at i, the index after it, else i. */
   static int skipQuoted(String s, int i)
   {
      char c = s.charAt(i);
      if (c == '\'' || c == '"')
      {
         int j = i + 1;
         while (j < s.length())
         {
            if (s.charAt(j) == c)
            {
               if (j + 1 < s.length() && s.charAt(j + 1) == c)
                  j++;
               else
                  return j + 1;
            }
            j++;
         }
         return s.length();
      }
      if (s.startsWith("--", i))
      {
         int e = s.indexOf('\n', i);
         return e < 0 ? s.length() : e + 1;
      }
      if (s.startsWith("/*", i))
      {
         int e = s.indexOf("*/", i + 2);
         return e < 0 ? s.length() : e + 2;
      }
      return i;
   }

   /** Splits at sep outside quotes, comments and parentheses. */
   static List<String> split(String s, char sep)
   {
      List<String> parts = new ArrayList<>();
      int depth = 0;
      int start = 0;
      for (int i = 0; i < s.length(); i++)
      {
         int skip = skipQuoted(s, i);
         if (skip > i)
         {
            i = skip - 1;
            continue;
         }
         char c = s.charAt(i);
         if (c == '(')
            depth++;
         else if (c == ')')
            depth--;
         else if (c == sep && depth == 0)
         {
            parts.add(s.substring(start, i));
            start = i + 1;
         }
      }
      parts.add(s.substring(start));
      return parts;
   }

   private static boolean startsWithWord(String s, String word)
   {
      return s.regionMatches(true, 0, word, 0, word.length()) && (s.length() == word.length() || !Character.isJavaIdentifierPart(s.charAt(word.length())));
   }

   /** Index of a key word at parenthesis depth 0, outside quotes, from index from; -1 if none. */
   private static int indexOfWord(String s, String word, int from)
   {
      int depth = 0;
      for (int i = 0; i < s.length(); i++)
      {
         int skip = skipQuoted(s, i);
         if (skip > i)
         {
            i = skip - 1;
            continue;
         }
         char c = s.charAt(i);
         if (c == '(')
            depth++;
         else if (c == ')')
            depth--;
         else if (depth == 0 && i >= from && (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1))) && startsWithWord(s.substring(i), word))
            return i;
      }
      return -1;
   }

   /** Removes the application owner prefix "&AO." (the objects live in the default schema). */
   static String resolveAppOwner(String sql)
   {
      return sql.replaceAll("(?i)&AO\\.", "");
   }

   /** The JDBC form of an attribute value: enumerations as database value, booleans as TRUE/FALSE, dates as Timestamp. */
   static Object jdbcValue(FndAttribute attr)
   {
      Object v = attr.internalGetValue();
      if (v == null)
         return null;
      if (v instanceof Enum || v instanceof Boolean)
         return attr.toString();
      if (v instanceof Date)
         return new Timestamp(((Date)v).getTime());
      return v;
   }

   /** The java.sql.Types code for values of an attribute. */
   static int jdbcType(FndAttribute attr)
   {
      if (attr instanceof FndBinary)
         return Types.BLOB;
      if (attr instanceof FndInteger)
         return Types.BIGINT;
      if (attr instanceof FndNumber)
         return Types.DOUBLE;
      if (attr instanceof FndTimestamp)
         return Types.TIMESTAMP;
      return Types.VARCHAR;
   }

   static void bind(PreparedStatement ps, int pos, Object value, int type) throws SQLException
   {
      if (value == null)
         ps.setNull(pos, type);
      else if (value instanceof byte[])
         ps.setBytes(pos, (byte[])value);
      else if (value instanceof Date && !(value instanceof Timestamp))
         ps.setTimestamp(pos, new Timestamp(((Date)value).getTime()));
      else
         ps.setObject(pos, value);
   }

   /** A column value as a plain Java object (BLOB as byte[], CLOB as String). */
   static Object readValue(ResultSet r, int col) throws SQLException
   {
      Object v = r.getObject(col);
      if (v instanceof Blob)
         return ((Blob)v).getBytes(1, (int)((Blob)v).length());
      if (v instanceof Clob)
         return ((Clob)v).getSubString(1, (int)((Clob)v).length());
      return v;
   }

   /** The raw value of OUT parameter pos (1-based) after execute(). */
   Object getOutValue(int pos) throws IfsException
   {
      if (outValues == null || pos < 1 || pos > outValues.length)
         throw new SystemException("No OUT parameter &1: the block has not been executed or has fewer parameters", String.valueOf(pos));
      return outValues[pos - 1];
   }

   private Object value(int pos) throws IfsException
   {
      if (rs == null)
         return getOutValue(pos);
      try
      {
         return readValue(rs, pos);
      }
      catch (SQLException e)
      {
         throw error(e, sql);
      }
   }

   public String getText(int pos) throws IfsException
   {
      Object v = value(pos);
      if (v instanceof byte[])
         return new String((byte[])v, StandardCharsets.UTF_8);
      return v == null ? null : v.toString();
   }

   public String getLongText(int pos) throws IfsException
   {
      return getText(pos);
   }

   public byte[] getBinary(int pos) throws IfsException
   {
      Object v = value(pos);
      if (v instanceof String)
         return ((String)v).getBytes(StandardCharsets.UTF_8);
      return (byte[])v;
   }

   public long getLong(int pos) throws IfsException
   {
      Object v = value(pos);
      if (v == null)
         return 0;
      return v instanceof Number ? ((Number)v).longValue() : Long.parseLong(v.toString().trim());
   }

   public int getInt(int pos) throws IfsException
   {
      return (int)getLong(pos);
   }

   /** TRUE/Y/1/T (any case), a true BOOLEAN or a non-zero number is true; null is false. */
   public boolean getBoolean(int pos) throws IfsException
   {
      Object v = value(pos);
      if (v instanceof Boolean)
         return (Boolean)v;
      if (v instanceof Number)
         return ((Number)v).intValue() != 0;
      String s = v == null ? "" : v.toString().trim();
      return s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("T") || s.equals("1");
   }

   public Date getTimestamp(int pos) throws IfsException
   {
      try
      {
         if (rs != null)
            return rs.getTimestamp(pos);
         Object v = getOutValue(pos);
         if (v instanceof java.time.OffsetDateTime)
            return Date.from(((java.time.OffsetDateTime)v).toInstant());
         if (v instanceof java.time.LocalDateTime)
            return Timestamp.valueOf((java.time.LocalDateTime)v);
         return (Date)v;
      }
      catch (SQLException e)
      {
         throw error(e, sql);
      }
   }

   private void closeResult() throws SystemException
   {
      try
      {
         if (rs != null)
            rs.close();
         rs = null;
      }
      catch (SQLException e)
      {
         throw error(e, sql);
      }
   }

   private void closeCursors() throws SystemException
   {
      closeResult();
      try
      {
         for (PreparedStatement ps : calls)
            ps.close();
         calls.clear();
         if (stmt != null)
            stmt.close();
      }
      catch (SQLException e)
      {
         throw error(e, sql);
      }
   }

   @Override
   public void close() throws SystemException
   {
      closeCursors();
      stmt = null;
   }

   static SystemException error(SQLException e, String sql)
   {
      return sql == null ? new SystemException(e, "Database error: &1", e.getMessage()) : new SystemException(e, "Database error: &1 (statement: &2)", e.getMessage(), sql);
   }
}
