/*
 * Holds the settings of one message queue: an execution mode, a stop flag and a numeric log level.
 * The Builder walks the parameter list once, keeps the last value seen for each recognised name
 * and ignores any other name. The private constructor copies these three values. The queue name is
 * not a parameter; it is the inherited instance value.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.log.LogMgr;

public final class MessageQueuesConfig extends Config
{
   public final String executionMode;
   public final boolean stopQueue;
   public final int logLevel;

   static class Builder extends Config.Builder
   {
      private String executionMode = null;
      private boolean stopQueue = false;
      /**
       * Applies when no LOG_LEVEL parameter is present; otherwise the text value is turned into an
       * int level.
       */
      private int logLevel = LogMgr.INFO;

      Builder()
      {
      }

      /**
       * Loops by index over every parameter and dispatches on its name, so a later parameter with
       * the same name replaces an earlier one.
       */
      protected void init(ConfigInstanceParamArray params) throws IfsException
      {
         int size = params.size();
         for (int i = 0; i < size; i++)
         {
            ConfigInstanceParam param = params.get(i);
            String name = param.parameterName.getValue();

            switch (name)
            {
               case "EXECUTION_MODE":
                  executionMode = getTextValue(name, param);
                  break;
               case "STOP_QUEUE":
                  stopQueue = getBooleanValue(name, param);
                  break;
               case "LOG_LEVEL":
                  // LogMgr.translateLogLevel converts the configured text into the int level that
                  // is stored in logLevel.
                  logLevel = LogMgr.translateLogLevel(getTextValue(name, param));
                  break;
            }
         }
      }


      protected Config newConfig()
      {
         return new MessageQueuesConfig(this);
      }
   }


   private MessageQueuesConfig(Builder builder)
   {
      super(builder);
      this.executionMode = builder.executionMode;
      this.stopQueue = builder.stopQueue;
      this.logLevel = builder.logLevel;
   }

   /**
    * Returns the inherited instance value, so the queue name is the name of this config instance.
    */
   public String getQueueName()
   {
      return instance;
   }

   @Override
   public String toString()
   {
      return "MessageQueuesConfig{" +
            "queueName=" + instance +
            ", executionMode=" + executionMode +
            ", stopQueue=" + stopQueue +
            ", logLevel=" + logLevel +
            '}';
   }
}
