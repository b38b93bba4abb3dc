package ifs.fnd.connect.views;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndView;

/**
 * This class defines a view for setting logging properties for the connect
 * framework.
 */
public class LoggingProperties extends FndView {

   /**
    * Defines meta data for {@link LoggingProperties}.
    */
   public static final FndRecordMeta viewMeta = new FndRecordMeta("CONNECTFRAMEWORK", "LOGGING_PROPERTIES")
         .setViewClassName("ifs.fnd.connect.views.LoggingProperties");

   /**
    * List of logging properties.
    */
   public final FndText properties = new FndText(Meta.properties);
   /**
    * Logging information.
    */
   public final FndText info = new FndText(Meta.info);

   {
      // Field initializers run before this block, so both attributes exist when they are
      // registered.
      add(properties);
      add(info);
   }

   /**
    * Constructor.
    */
   public LoggingProperties() {
     // Every instance made through the public constructor shares the static viewMeta.
     this(viewMeta);
   }

   /**
    * Constructor to be used when an instance of a view annotated class is needed.
    *
    * @param meta actual meta-data for view.
    */
   protected LoggingProperties(FndRecordMeta meta) {
     super(meta);
   }

   /**
    * Assigns all attributes from the given LoggingProperties to this LoggingProperties.
    *
    * @param loggingProperties LoggingProperties to get attributes from.
    * @throws SystemException if any of the attributes is read only.
    */
   public void assign(LoggingProperties loggingProperties) throws SystemException {
     super.assign(loggingProperties);
   }

   /**
    * Transforms this LoggingProperties to the target LoggingProperties.
    *
    * @param target Target LoggingProperties.
    * @throws SystemException if any of the attributes is read only.
    */
   public void transformTo(LoggingProperties target) throws SystemException {
     transformView(target);
   }

   /**
    * Contains meta-data for attributes in this class.
    */
   public static class Meta {
      /**
       * Attribute PROPERTIES meta-data.
       */
      public static final FndAttributeMeta properties = new FndAttributeMeta(viewMeta, "PROPERTIES", "", 0);
      /**
       * Attribute INFO meta-data.
       */
      public static final FndAttributeMeta info = new FndAttributeMeta(viewMeta, "INFO", "", 0);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public FndAbstractRecord newInstance() {
     return new LoggingProperties();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public FndAbstractArray newArrayInstance() {
      // This view has no array type, so callers of newArrayInstance get null and must allow for
      // it.
      return null;
   }

   /**
    * Sets the logging properties.
    *
    * @param properties
    *           Logging properties.
    * @throws ApplicationException
    *            if the value cannot be set.
    */
   public void setProperties(String properties) throws ApplicationException {
      // The parameter shadows the field, so the attribute is reached through this.
      this.properties.setValue(properties);
   }

   /**
    * Returns the logging properties.
    */
   public String getProperties() {
      // Only the properties attribute is read or written by these accessors; info has none.
      return properties.getValue();
   }
}
