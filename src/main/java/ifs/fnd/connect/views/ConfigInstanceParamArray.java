package ifs.fnd.connect.views;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndQueryReferenceCategory;
import ifs.fnd.record.serialization.FndTokenReader;

/**
 * Array for storing instances of {@link ConfigInstanceParam}.
 *
 */
public class ConfigInstanceParamArray extends FndAbstractArray {
   /**
    * Constructor.
    */
   public ConfigInstanceParamArray() {
      // to be used when instance is independent.
   }

   /**
    * Constructor.
    *
    * @param meta
    *            {@link FndAttributeMeta} that describes this attribute.
    */
   public ConfigInstanceParamArray(FndAttributeMeta meta) {
      // Use this form when the array stands on its own rather than under a master view.
      super(meta);
   }

   /**
    * Constructor.
    *
    * @param meta
    *            {@link FndAttributeMeta} that describes this attribute.
    * @param parentKeyInParent
    *            {@link FndCompoundReference} that describes key in master view.
    */
   public ConfigInstanceParamArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent) {
      // Use this form when the array is a detail of a master view, so detail conditions can refer
      // to the master key.
      super(meta, parentKeyInParent);
   }

   /**
    * See {@link java.util.ArrayList#add(Object)}.
    *
    * @param record
    *            {@link ConfigInstanceParam} to be added
    * @return true if successful
    */
   public boolean add(ConfigInstanceParam record) {
      return internalAdd(record);
   }

   /**
    * See {@link java.util.ArrayList#add(int, Object)}.
    *
    * @param index
    *            position in the array where the record will be inserted
    * @param record
    *            {@link ConfigInstanceParam} to be added.
    */
   public void add(int index, ConfigInstanceParam record) {
      internalAdd(index, record);
   }

   /**
    * See {@link java.util.ArrayList#addAll(java.util.Collection)}.
    *
    * @param array
    *            {@link ConfigInstanceParamArray} to be added.
    */
   public void add(ConfigInstanceParamArray array) {
      internalAdd(array);
   }

   /**
    * See {@link FndAttribute#assign(FndAttribute)}.
    *
    * @param from
    *            {@link ConfigInstanceParamArray} to assign from.
    * @throws SystemException
    *             in case {@code this} is read only.
    */
   public void assign(ConfigInstanceParamArray from) throws SystemException {
      // Forwards to the inherited two-argument assign with the flag set to true; the typed
      // signature only lets ConfigInstanceParamArray sources through at compile time.
      assign(from, true);
   }

   /**
    * See {@link java.util.ArrayList#contains(Object)}.
    *
    * @param record
    *            {@link ConfigInstanceParam} instance.
    * @return true if record exists in array.
    */
   public boolean contains(ConfigInstanceParam record) {
      return internalContains(record);
   }

   /**
    * Returns {@link ConfigInstanceParam} at the first position in the array.
    *
    * @return {@link ConfigInstanceParam} at first position or {@code null} if
    *         array is empty.
    */
   public ConfigInstanceParam firstElement() {
      // The cast relies on every element being a ConfigInstanceParam, which the typed add and set
      // methods and both newRecord factories keep; on an empty array the null passes through the
      // cast unchanged.
      return (ConfigInstanceParam) internalFirstElement();
   }

   /**
    * See {@link java.util.ArrayList#get(int)}.
    *
    * @return {@link ConfigInstanceParam} at {@code index}.
    */
   public ConfigInstanceParam get(int index) {
      return (ConfigInstanceParam) internalGet(index);
   }

   /**
    * See {@link java.util.ArrayList#indexOf(Object)}.
    *
    * @param record
    *            {@link ConfigInstanceParam} instance.
    * @return position in array.
    */
   public int indexOf(ConfigInstanceParam record) {
      return internalIndexOf(record);
   }

   /**
    * Returns {@link ConfigInstanceParam} at the last position in the array.
    *
    * @return {@link ConfigInstanceParam} at the last position or {@code null}
    *         if array is empty.
    */
   public ConfigInstanceParam lastElement() {
      return (ConfigInstanceParam) internalLastElement();
   }

   /**
    * See {@link java.util.ArrayList#lastIndexOf(Object)}.
    *
    * @param record
    *            {@link ConfigInstanceParam} instance.
    * @return position in array.
    */
   public int lastIndexOf(ConfigInstanceParam record) {
      return internalLastIndexOf(record);
   }

   /**
    * See {@link java.util.ArrayList#remove(int)}.
    *
    * @param index
    *            position in array.
    * @return {@link ConfigInstanceParam} instance removed from array.
    */
   public ConfigInstanceParam remove(int index) {
      return (ConfigInstanceParam) internalRemove(index);
   }

   /**
    * See {@link java.util.ArrayList#set(int, Object)}.
    *
    * @param index
    *            position in array.
    * @param record
    *            {@link ConfigInstanceParam} instance.
    * @return previous {@link ConfigInstanceParam} instance.
    */
   public ConfigInstanceParam set(int index, ConfigInstanceParam record) {
      return (ConfigInstanceParam) internalSet(index, record);
   }

   /**
    * Creates a detail condition on master view primary key.
    *
    * @param record
    *            contains data to filter on. How data is used depends on
    *            {@code category} parameter.
    * @param category
    *            describes how the {@code record} shall be used to produce
    *            a condition.
    * @return instance of condition.
    */
   public FndDetailCondition createDetailCondition(ConfigInstanceParam record, FndQueryReferenceCategory category) {
      // Typed wrapper so only ConfigInstanceParam records can be passed; the condition itself is
      // built by the inherited createCondition.
      return createCondition(record, category);
   }

   @Override
   public FndAbstractRecord newRecord() {
      // Element factory; it must create the same type that the getters cast to.
      return new ConfigInstanceParam();
   }

   @Override
   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
      // The record is created empty and then filled from the stream; a ParseException from parse
      // propagates and no partly read record is returned.
      ConfigInstanceParam record = new ConfigInstanceParam();
      record.parse(stream);
      return record;
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      // Returns the concrete array type so attributes created from meta data keep the typed
      // accessors; only meta is passed, not a parent key.
      return new ConfigInstanceParamArray(meta);
   }
}
