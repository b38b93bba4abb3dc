// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndEntityHandler, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndCondition;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndSimpleCondition;
import ifs.fnd.sf.FndServerContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries and stores entity view records, driven by their meta data: the table is the record meta's view name,
 * the columns are the attribute metas' columns (attributes without a column, compound references and arrays
 * are no columns). A detail array (meta FndCompoundAttributeMeta, made with the parent's key) is the rows of
 * the element's view whose parent-key columns equal the parent record's key.
 * Query by example: attributes of the condition record that exist and have a value are equality conditions,
 * FndSimpleConditions (addCondition) are IN / NOT IN conditions, ORDER BY is the query's orderBy (attribute
 * names or columns), else the primary key. Attributes that do not exist or are excluded are not fetched
 * (key columns always are); excluded detail arrays are not fetched. Fetched records are in state QUERY_RECORD.
 * save: NEW_RECORD is inserted (columns with a value; OBJID/OBJVERSION made when missing), MODIFIED_RECORD
 * updates its changed columns by primary key (and sets a new OBJVERSION), REMOVED_RECORD is deleted; then the
 * detail records are stored the same way (with the parent key copied in), all in one transaction.
 */
public abstract class FndEntityHandler
{
   private static final Pattern ORDER_ITEM = Pattern.compile("(?i)\\s*([A-Za-z_][\\w$#]*)(\\s+(?:ASC|DESC))?\\s*");

   protected FndEntityHandler()
   {
   }

   /** Appends the records matching the query to result (records made by result.newRecord()). */
   public void query(FndQueryRecord query, FndAbstractArray result) throws IfsException
   {
      try (FndConnection conn = connection())
      {
         fetch(conn.getJdbcConnection(), query.condition.getRecord(), query.orderBy.getValue(), Collections.emptyList(), Collections.emptyList(), result::newRecord, result::internalAdd);
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, null);
      }
   }

   /** The one record (a new instance, with details) matching the values set in record (usually its key). */
   @SuppressWarnings("unchecked")
   public <T extends FndAbstractRecord> T get(T record) throws IfsException
   {
      List<FndAbstractRecord> found = new ArrayList<>();
      try (FndConnection conn = connection())
      {
         fetch(conn.getJdbcConnection(), record, null, Collections.emptyList(), Collections.emptyList(), record::newInstance, found::add);
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, null);
      }
      if (found.size() != 1)
         throw new SystemException("&1 records of &2 match &3, one expected", String.valueOf(found.size()), viewName(record), describe(record));
      return (T)found.get(0);
   }

   /** Stores the record and its details according to their states (see the class comment); returns record. */
   public <T extends FndAbstractRecord> T save(T record) throws IfsException
   {
      try (FndConnection conn = connection())
      {
         Connection c = conn.getJdbcConnection();
         boolean autoCommit = c.getAutoCommit();
         c.setAutoCommit(false);
         try
         {
            store(c, record);
            c.commit();
         }
         catch (SQLException | IfsException | RuntimeException e)
         {
            c.rollback();
            throw e;
         }
         finally
         {
            c.setAutoCommit(autoCommit);
         }
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, null);
      }
      return record;
   }

   private void fetch(Connection c, FndAbstractRecord cond, String orderBy, List<String> linkColumns, List<Object> linkValues,
                      Supplier<FndAbstractRecord> factory, Consumer<FndAbstractRecord> sink) throws SQLException, IfsException
   {
      FndAbstractRecord proto = factory.get();
      boolean sameShape = cond.getClass() == proto.getClass() && cond.getAttributeCount() == proto.getAttributeCount();
      Set<FndAttribute> keys = Collections.newSetFromMap(new IdentityHashMap<>());
      keys.addAll(primaryKey(proto));
      List<Integer> details = new ArrayList<>();
      for (int i = 0; i < proto.getAttributeCount(); i++)
      {
         FndAttribute a = proto.getAttribute(i);
         if (isDetail(a) && wanted(conditionAttribute(cond, proto, i, sameShape)))
         {
            details.add(i);
            FndCompoundReference parentKey = ((FndAbstractArray)a).getParentKeyInParent();
            for (int j = 0; j < parentKey.getAttributeCount(); j++)
               keys.add(parentKey.getAttribute(j));
         }
      }
      List<Integer> selected = new ArrayList<>();
      StringBuilder sql = new StringBuilder("SELECT ");
      for (int i = 0; i < proto.getAttributeCount(); i++)
      {
         FndAttribute a = proto.getAttribute(i);
         if (isColumn(a) && (keys.contains(a) || wanted(conditionAttribute(cond, proto, i, sameShape))))
         {
            sql.append(selected.isEmpty() ? "" : ", ").append(a.getMeta().getColumn());
            selected.add(i);
         }
      }
      sql.append(selected.isEmpty() ? "1" : "").append(" FROM ").append(viewName(proto));
      List<Object> values = new ArrayList<>();
      List<String> where = new ArrayList<>();
      for (int i = 0; i < cond.getAttributeCount(); i++)
      {
         FndAttribute a = cond.getAttribute(i);
         if (isColumn(a) && a.exist() && a.hasValue())
         {
            where.add(a.getMeta().getColumn() + " = ?");
            values.add(FndStatement.jdbcValue(a));
         }
      }
      for (FndCondition fc : cond.getConditions())
         where.add(condition(fc, values));
      for (int i = 0; i < linkColumns.size(); i++)
      {
         where.add(linkColumns.get(i) + " = ?");
         values.add(linkValues.get(i));
      }
      if (!where.isEmpty())
         sql.append(" WHERE ").append(String.join(" AND ", where));
      String order = orderBy(orderBy, proto);
      if (order.length() > 0)
         sql.append(" ORDER BY ").append(order);
      List<FndAbstractRecord> rows = new ArrayList<>();
      try (PreparedStatement ps = c.prepareStatement(sql.toString()))
      {
         for (int i = 0; i < values.size(); i++)
            FndStatement.bind(ps, i + 1, values.get(i), java.sql.Types.NULL);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
            {
               FndAbstractRecord rec = rows.isEmpty() ? proto : factory.get();
               for (int k = 0; k < selected.size(); k++)
                  FndAttributeInternals.internalSetValue(rec.getAttribute(selected.get(k)), FndStatement.readValue(rs, k + 1));
               rows.add(rec);
            }
         }
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, sql.toString());
      }
      for (FndAbstractRecord rec : rows)
      {
         for (int i : details)
         {
            FndAbstractArray array = (FndAbstractArray)rec.getAttribute(i);
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            if (link(array, cols, vals))
               fetch(c, array.newRecord(), null, cols, vals, array::newRecord, array::internalAdd);
         }
         sink.accept(rec);
         rec.setState(FndRecordState.QUERY_RECORD);
      }
   }

   /** The element columns and parent key values that connect a detail array to its parent; false if a key value is null. */
   private static boolean link(FndAbstractArray array, List<String> columns, List<Object> values)
   {
      FndCompoundReferenceMeta inElement = ((FndCompoundAttributeMeta)array.getMeta()).getParentKeyInElement();
      FndCompoundReference parentKey = array.getParentKeyInParent();
      for (int j = 0; j < inElement.getAttributeCount(); j++)
      {
         Object v = FndStatement.jdbcValue(parentKey.getAttribute(j));
         if (v == null)
            return false;
         columns.add(inElement.getAttribute(j).getColumn());
         values.add(v);
      }
      return true;
   }

   private static String condition(FndCondition fc, List<Object> values) throws SystemException
   {
      if (!(fc instanceof FndSimpleCondition) || !isColumn(((FndSimpleCondition)fc).getAttribute()))
         throw new SystemException("Unsupported query condition [&1]", String.valueOf(fc));
      FndSimpleCondition sc = (FndSimpleCondition)fc;
      boolean not = sc.getOperator().trim().toUpperCase().startsWith("NOT");
      if (sc.getValues().isEmpty())
         return not ? "1 = 1" : "1 = 0";
      List<String> marks = new ArrayList<>();
      for (Object v : sc.getValues())
      {
         marks.add("?");
         values.add(v instanceof Boolean ? ((Boolean)v ? "TRUE" : "FALSE") : v instanceof Date ? new Timestamp(((Date)v).getTime()) : v);
      }
      return sc.getAttribute().getMeta().getColumn() + (not ? " NOT IN (" : " IN (") + String.join(", ", marks) + ")";
   }

   /** ORDER BY from a list of attribute names or columns (each optionally ASC/DESC), else the primary key columns. */
   private static String orderBy(String orderBy, FndAbstractRecord proto) throws SystemException
   {
      List<String> items = new ArrayList<>();
      if (orderBy == null || orderBy.trim().length() == 0)
      {
         for (FndAttribute a : primaryKey(proto))
         {
            if (isColumn(a))
               items.add(a.getMeta().getColumn());
         }
         return String.join(", ", items);
      }
      for (String item : orderBy.split(","))
      {
         Matcher m = ORDER_ITEM.matcher(item);
         if (!m.matches())
            throw new SystemException("Invalid ORDER BY item [&1]", item);
         FndAttribute a = proto.getAttribute(m.group(1).toUpperCase());
         items.add((isColumn(a) ? a.getMeta().getColumn() : m.group(1)) + (m.group(2) == null ? "" : m.group(2)));
      }
      return String.join(", ", items);
   }

   private void store(Connection c, FndAbstractRecord rec) throws SQLException, IfsException
   {
      FndRecordState state = rec.getState();
      if (state == FndRecordState.NEW_RECORD)
         insert(c, rec);
      else if (state == FndRecordState.MODIFIED_RECORD)
         update(c, rec);
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         FndAttribute a = rec.getAttribute(i);
         if (!isDetail(a))
            continue;
         FndAbstractArray array = (FndAbstractArray)a;
         for (int k = 0; k < array.size(); k++)
         {
            FndAbstractRecord element = array.internalGet(k);
            if (state != FndRecordState.REMOVED_RECORD)
               copyParentKey(array, element);
            store(c, element);
         }
      }
      if (state == FndRecordState.REMOVED_RECORD)
         execute(c, "DELETE FROM " + viewName(rec) + " WHERE ", rec, new ArrayList<>());
      else
         rec.setState(FndRecordState.QUERY_RECORD);
   }

   private static void copyParentKey(FndAbstractArray array, FndAbstractRecord element)
   {
      FndCompoundReferenceMeta inElement = ((FndCompoundAttributeMeta)array.getMeta()).getParentKeyInElement();
      FndCompoundReference parentKey = array.getParentKeyInParent();
      for (int j = 0; j < inElement.getAttributeCount(); j++)
      {
         FndAttribute target = attributeFor(element, inElement.getAttribute(j));
         Object v = parentKey.getAttribute(j).internalGetValue();
         if (target != null && v != null && !Objects.deepEquals(v, target.internalGetValue()))
            FndAttributeInternals.internalSetValue(target, v);
      }
   }

   private void insert(Connection c, FndAbstractRecord rec) throws SQLException, IfsException
   {
      FndAttribute objId = columnAttribute(rec, "OBJID");
      FndAttribute objVersion = columnAttribute(rec, "OBJVERSION");
      if (objId != null && objId.isNull())
         FndAttributeInternals.internalSetValue(objId, UUID.randomUUID().toString());
      if (objVersion != null && objVersion.isNull())
         FndAttributeInternals.internalSetValue(objVersion, newObjVersion());
      List<String> cols = new ArrayList<>();
      List<Object> values = new ArrayList<>();
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         FndAttribute a = rec.getAttribute(i);
         if (isColumn(a) && a.hasValue() && !cols.contains(a.getMeta().getColumn()))
         {
            cols.add(a.getMeta().getColumn());
            values.add(FndStatement.jdbcValue(a));
         }
      }
      String sql = "INSERT INTO " + viewName(rec) + " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
      run(c, sql, values);
   }

   private void update(Connection c, FndAbstractRecord rec) throws SQLException, IfsException
   {
      List<FndAttribute> key = primaryKey(rec);
      FndAttribute objVersion = columnAttribute(rec, "OBJVERSION");
      List<String> set = new ArrayList<>();
      List<Object> values = new ArrayList<>();
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         FndAttribute a = rec.getAttribute(i);
         if (isColumn(a) && a.isDirty() && !key.contains(a) && a != objVersion && !"OBJID".equalsIgnoreCase(a.getMeta().getColumn()))
         {
            set.add(a.getMeta().getColumn() + " = ?");
            values.add(FndStatement.jdbcValue(a));
         }
      }
      if (set.isEmpty())
         return;
      String version = newObjVersion();
      if (objVersion != null)
      {
         set.add(objVersion.getMeta().getColumn() + " = ?");
         values.add(version);
      }
      execute(c, "UPDATE " + viewName(rec) + " SET " + String.join(", ", set) + " WHERE ", rec, values);
      if (objVersion != null)
         FndAttributeInternals.internalSetValue(objVersion, version);
   }

   /** Runs sql + "key = ? AND ..." with values and the primary key values of rec; fails when no row is affected. */
   private void execute(Connection c, String sql, FndAbstractRecord rec, List<Object> values) throws SQLException, IfsException
   {
      List<String> where = new ArrayList<>();
      for (FndAttribute k : primaryKey(rec))
      {
         Object v = FndStatement.jdbcValue(k);
         if (v == null || !isColumn(k))
            throw new SystemException("The key &1 of &2 has no value: &3", k.getName(), viewName(rec), describe(rec));
         where.add(k.getMeta().getColumn() + " = ?");
         values.add(v);
      }
      if (where.isEmpty())
         throw new SystemException("&1 has no primary key", viewName(rec));
      if (run(c, sql + String.join(" AND ", where), values) == 0)
         throw new SystemException("The &1 record &2 does not exist", viewName(rec), describe(rec));
   }

   private static int run(Connection c, String sql, List<Object> values) throws SQLException, IfsException
   {
      try (PreparedStatement ps = c.prepareStatement(sql))
      {
         for (int i = 0; i < values.size(); i++)
            FndStatement.bind(ps, i + 1, values.get(i), java.sql.Types.NULL);
         return ps.executeUpdate();
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, sql);
      }
   }

   /** The key attributes: those of the primary key reference, else those named in the meta's primary key, else OBJID. */
   private static List<FndAttribute> primaryKey(FndAbstractRecord rec)
   {
      List<FndAttribute> key = new ArrayList<>();
      for (int i = 0; i < rec.getAttributeCount() && key.isEmpty(); i++)
      {
         FndAttribute a = rec.getAttribute(i);
         FndCompoundReferenceMeta m = a instanceof FndCompoundReference ? ((FndCompoundReference)a).getReferenceMeta() : null;
         if (m != null && m.isPrimaryKey() && (m.getRecordMeta() == null || m.getRecordMeta() == rec.getMeta()))
         {
            for (int j = 0; j < ((FndCompoundReference)a).getAttributeCount(); j++)
               key.add(((FndCompoundReference)a).getAttribute(j));
         }
      }
      FndCompoundReferenceMeta pk = rec.getMeta() == null ? null : rec.getMeta().getPrimaryKey();
      for (int j = 0; key.isEmpty() && pk != null && j < pk.getAttributeCount(); j++)
      {
         FndAttribute a = attributeFor(rec, pk.getAttribute(j));
         if (a != null)
            key.add(a);
      }
      FndAttribute objId = key.isEmpty() ? columnAttribute(rec, "OBJID") : null;
      if (objId != null)
         key.add(objId);
      return key;
   }

   /** The attribute of rec with the given meta, else the one with the meta's name. */
   private static FndAttribute attributeFor(FndAbstractRecord rec, FndAttributeMeta meta)
   {
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         if (rec.getAttribute(i).getMeta() == meta)
            return rec.getAttribute(i);
      }
      FndAttribute a = rec.getAttribute(meta.getName());
      return a == null || a.isCompound() ? null : a;
   }

   private static FndAttribute columnAttribute(FndAbstractRecord rec, String column)
   {
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         FndAttribute a = rec.getAttribute(i);
         if (isColumn(a) && column.equalsIgnoreCase(a.getMeta().getColumn()))
            return a;
      }
      return null;
   }

   private static FndAttribute conditionAttribute(FndAbstractRecord cond, FndAbstractRecord proto, int index, boolean sameShape)
   {
      return sameShape ? cond.getAttribute(index) : cond.getAttribute(proto.getAttribute(index).getName());
   }

   private static boolean wanted(FndAttribute condition)
   {
      return condition == null || (condition.exist() && !condition.isExcluded());
   }

   private static boolean isColumn(FndAttribute a)
   {
      return a != null && !a.isCompound() && a.getMeta() != null && a.getMeta().isPersistent();
   }

   private static boolean isDetail(FndAttribute a)
   {
      return a instanceof FndAbstractArray && a.getMeta() instanceof FndCompoundAttributeMeta && ((FndAbstractArray)a).getParentKeyInParent() != null
         && ((FndCompoundAttributeMeta)a.getMeta()).getParentKeyInElement() != null;
   }

   private static String viewName(FndAbstractRecord rec) throws SystemException
   {
      if (rec.getMeta() == null || rec.getMeta().getViewName() == null || rec.getMeta().getViewName().length() == 0)
         throw new SystemException("Record &1 has no view", rec.getClass().getName());
      return rec.getMeta().getViewName();
   }

   private static String describe(FndAbstractRecord rec)
   {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         FndAttribute a = rec.getAttribute(i);
         if (!a.isCompound() && a.hasValue() && !(a.internalGetValue() instanceof byte[]))
            buf.append(buf.length() == 0 ? "" : ", ").append(a.getName()).append('=').append(a);
      }
      return "[" + buf + "]";
   }

   private static String newObjVersion()
   {
      return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
   }

   private static FndConnection connection() throws IfsException
   {
      return FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection();
   }
}
