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
 * Array for storing instances of {@link ConnectQueue}.
 *
 */
public class ConnectQueueArray extends FndAbstractArray {
   /**
    * Constructor.
    */
   protected ConnectQueueArray() {
   }

   /**
    * Constructor.
    *
    * @param meta
    *           {@link FndAttributeMeta} that describes this attribute.
    */
   protected ConnectQueueArray(FndAttributeMeta meta) {
      // Constructors are protected, so code outside this package and its subclasses gets arrays
      // through ConnectQueue.newArrayInstance or newAttribute.
      super(meta);
   }

   /**
    * Constructor.
    *
    * @param meta
    *           {@link FndAttributeMeta} that describes this attribute.
    * @param parentKeyInParent
    *           {@link FndCompoundReference} that describes key in master view.
    */
   protected ConnectQueueArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent) {
      // Use this form when the array is a detail of a master view, so detail conditions can refer
      // to the master key.
      super(meta, parentKeyInParent);
   }

   /**
    * See {@link java.util.ArrayList#add(Object)}.
    *
    * @param record
    *           {@link ConnectQueue} to be added
    * @return true if successful
    */
   public boolean add(ConnectQueue record) {
      return internalAdd(record);
   }

   /**
    * See {@link java.util.ArrayList#add(int, Object)}.
    *
    * @param index
    *           position in the array where the record will be inserted
    * @param record
    *           {@link ConnectQueue} to be added.
    */
   public void add(int index, ConnectQueue record) {
      internalAdd(index, record);
   }

   /**
    * See {@link java.util.ArrayList#addAll(java.util.Collection)}.
    *
    * @param array
    *           {@link ConnectQueueArray} to be added.
    */
   public void add(ConnectQueueArray array) {
      internalAdd(array);
   }

   /**
    * See {@link FndAttribute#assign(FndAttribute)}.
    *
    * @param from
    *           {@link ConnectQueueArray} to assign from.
    * @throws SystemException
    *            in case {@code this} is read only.
    */
   public void assign(ConnectQueueArray from) throws SystemException {
      // Forwards to the inherited two-argument assign with the flag set to true; the typed
      // signature only lets ConnectQueueArray sources through.
      assign(from, true);
   }

   /**
    * See {@link java.util.ArrayList#contains(Object)}.
    *
    * @param record
    *           {@link ConnectQueue} instance.
    * @return true if record exists in array.
    */
   public boolean contains(ConnectQueue record) {
      return internalContains(record);
   }

   /**
    * Returns {@link ConnectQueue} at the first position in the array.
    *
    * @return {@link ConnectQueue} at first position or {@code null} if array is
    *         empty.
    */
   public ConnectQueue firstElement() {
      // The cast relies on every element being a ConnectQueue, which the typed add and set methods
      // and both newRecord factories keep; on an empty array the null passes through.
      return (ConnectQueue) internalFirstElement();
   }

   /**
    * See {@link java.util.ArrayList#get(int)}.
    *
    * @return {@link ConnectQueue} at {@code index}.
    */
   public ConnectQueue get(int index) {
      // Same cast rule as firstElement; index handling is left to internalGet.
      return (ConnectQueue) internalGet(index);
   }

   /**
    * See {@link java.util.ArrayList#indexOf(Object)}.
    *
    * @param record
    *           {@link ConnectQueue} instance.
    * @return position in array.
    */
   public int indexOf(ConnectQueue record) {
      return internalIndexOf(record);
   }

   /**
    * Returns {@link ConnectQueue} at the last position in the array.
    *
    * @return {@link ConnectQueue} at the last position or {@code null} if array
    *         is empty.
    */
   public ConnectQueue lastElement() {
      return (ConnectQueue) internalLastElement();
   }

   /**
    * See {@link java.util.ArrayList#lastIndexOf(Object)}.
    *
    * @param record
    *           {@link ConnectQueue} instance.
    * @return position in array.
    */
   public int lastIndexOf(ConnectQueue record) {
      return internalLastIndexOf(record);
   }

   /**
    * See {@link java.util.ArrayList#remove(int)}.
    *
    * @param index
    *           position in array.
    * @return {@link ConnectQueue} instance removed from array.
    */
   public ConnectQueue remove(int index) {
      return (ConnectQueue) internalRemove(index);
   }

   /**
    * See {@link java.util.ArrayList#set(int, Object)}.
    *
    * @param index
    *           position in array.
    * @param record
    *           {@link ConnectQueue} instance.
    * @return previous {@link ConnectQueue} instance.
    */
   public ConnectQueue set(int index, ConnectQueue record) {
      return (ConnectQueue) internalSet(index, record);
   }

   /**
    * Creates a detail condition on master view primary key.
    *
    * @param record
    *           contains data to filter on. How data is used depends on
    *           {@code category} parameter.
    * @param category
    *           describes how the {@code record} shall be used to produce
    *           a condition.
    * @return instance of condition.
    */
   public FndDetailCondition createDetailCondition(ConnectQueue record, FndQueryReferenceCategory category) {
      // Typed wrapper so only ConnectQueue records can be passed; the condition is built by the
      // inherited createCondition.
      return createCondition(record, category);
   }

   @Override
   public FndAbstractRecord newRecord() {
      // Element factory; it must create the same type that the getters cast to.
      return new ConnectQueue();
   }

   @Override
   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
      // The record is created empty and then filled from the stream; a ParseException propagates
      // and no partly read record is returned.
      ConnectQueue record = new ConnectQueue();
      record.parse(stream);
      return record;
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      // Returns the concrete array type so attributes created from meta data keep the typed
      // accessors; only meta is passed, not a parent key.
      return new ConnectQueueArray(meta);
   }
}
