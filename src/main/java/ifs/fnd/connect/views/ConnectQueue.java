package ifs.fnd.connect.views;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

/**
 * Base class for ConnectQueue entity.
 */
public class ConnectQueue extends FndLUEntityView {

   /**
    * Actual meta-data for view.
    */
   public static final FndRecordMeta viewMeta = new FndRecordMeta("", "FNDCONNECTFRAMEWORK", "CONNECT_QUEUE", "CONNECT_QUEUE", "ConnectQueue", "CONNECT_QUEUE_API", "CONNECT_QUEUE_TAB")
         .setViewClassName("ifs.fnd.connect.views.ConnectQueue")
         .setTermPath("FndConnectFramework.ConnectQueue");

   /**
    * Instance name attribute.
    */
   public final FndText instanceName = _newInstanceName(null);

   /**
    * Primary key reference.
    */
   public final Reference primaryKey = new Reference(Meta.primaryKey, instanceName);

   /**
    * Registers the attribute and the primary key on the view.
    */
   {
      // Field initializers run before this block, so instanceName and primaryKey are already set
      // when they are registered.
      add(instanceName);
      add(primaryKey);
   }

   /**
    * Constructor
    */
   public ConnectQueue() {
      // Every instance made through the public constructor shares the static viewMeta.
      this(viewMeta);
   }

   /**
    * Constructor to be used when an instance of a view annotated class is
    * needed.
    *
    * @param meta
    *           actual meta-data for view.
    */
   protected ConnectQueue(FndRecordMeta meta) {
      super(meta);
   }

   @Override
   public FndAbstractRecord newInstance() {
      return new ConnectQueue();
   }

   @Override
   public FndAbstractArray newArrayInstance() {
      // Arrays of this view are always ConnectQueueArray; its protected constructor is reachable
      // here because both classes share a package.
      return new ConnectQueueArray();
   }

   /**
    * Assigns all attributes from the given connectQueue to this connectQueue.
    *
    * @param connectQueue
    *           ConnectQueue to get attributes from.
    * @throws SystemException
    *            if any of the attributes is read only.
    */
   public void assign(ConnectQueue connectQueue) throws SystemException {
      // Typed pass-through to the inherited assign, so other view types are rejected at compile
      // time.
      super.assign(connectQueue);
   }

   /**
    * Transforms this connectQueue to the target connectQueue.
    *
    * @param target
    *           Target connectQueue.
    * @throws SystemException
    *            if any of the attributes is read only.
    */
   public void transformTo(ConnectQueue target) throws SystemException {
      transformView(target);
   }

   /**
    * Encapsulates the primary key of the view.
    */
   public static class Reference extends FndCompoundReference {
      /**
       * Constructs a Reference instance on FndReferenceMeta
       *
       * @param ref
       *           interface containing meta-data.
       * @param instanceName
       *           instance name attribute that forms the key.
       */
      public Reference(FndCompoundReferenceMeta ref, FndText instanceName) {
         super(ref);
         // The key holds only instanceName, matching the one-element attribute array given to
         // Meta.primaryKey.
         add(instanceName);
      }

      /**
       * Assigns attributes from specified Reference.
       */
      public void assign(Reference ref) throws IfsException {
         // Only Reference sources are accepted; the copy itself is done by protectedAssign.
         protectedAssign(ref);
      }

      /**
       * Returns true if all attributes are null or have the same value.
       *
       * @param ref
       *           Reference to compare with.
       */
      public boolean isEqualTo(Reference ref) {
         return protectedIsEqualTo(ref);
      }
   }

   /**
    * Creates the instance name attribute.
    *
    * @param type
    *           Not used.
    */
   protected static final FndText _newInstanceName(FndText type) {
      // Each call creates a new FndText bound to Meta.instanceName, so no two views share the
      // attribute object.
      return new FndText(Meta.instanceName);
   }

   /**
    * Contains meta-data for attributes and references in this class.
    */
   public static class Meta {
      /**
       * Attribute INSTANCE_NAME meta-data.
       */
      public static final FndAttributeMeta instanceName = new FndAttributeMeta(viewMeta, "INSTANCE_NAME", "INSTANCE_NAME", 41, 50)
            .unsetFlag(256);
      /**
       * Reference CONNECT_QUEUE_KEY meta-data.
       */
      public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "CONNECT_QUEUE_KEY", new FndAttributeMeta[] {instanceName}, viewMeta, true);
   }
}
