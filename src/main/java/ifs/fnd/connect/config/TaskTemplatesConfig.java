/*
 * Abstract base for task template configurations. Its final init walks every parameter once and
 * logs each name at debug level. It stores QUEUE, EXECUTE_AS and LOCALE itself and hands every
 * other name to the subclass's init(name, param). postInit then runs once, after the loop. The
 * protected constructor copies the three shared values, and subclasses copy their own fields.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

public abstract class TaskTemplatesConfig extends Config
{
   public final String queue;
   public final String executeAs;
   public final String locale;

   public static abstract class Builder extends Config.Builder
   {
      private String queue;
      private String executeAs;
      private String locale;

      protected final void init(ConfigInstanceParamArray params) throws IfsException
      {
         // The logger is the one for ConfigCache, so these debug lines appear under that class.
         Logger clslog = LogMgr.getClassLogger(ConfigCache.class);

         int size = params.size();
         for (int i = 0; i < size; i++)
         {
            ConfigInstanceParam param = params.get(i);
            String name = param.parameterName.getValue();
            // Checking the debug flag first avoids building the message when debug logging is off.
            if (clslog.debug)
               clslog.debug("Reading task template parameter [&1]...", name);

            switch (name)
            {

               case "QUEUE":
                  queue = getTextValue(name, param);
                  break;
               case "EXECUTE_AS":
                  executeAs = getTextValue(name, param);
                  break;
               case "LOCALE":
                  locale = getTextValue(name, param);
                  break;
               // The three shared names never reach a subclass's init; a subclass sees only the
               // remaining names.
               default:
                  init(name, param);
                  break;
            }

         }
         // Runs once, after every parameter has been handled, so a subclass's postInit can use any
         // value set during the loop.
         postInit();
      }

      protected abstract void init(String name, ConfigInstanceParam param) throws IfsException;
      protected abstract void postInit() throws IfsException;
   }



   protected TaskTemplatesConfig(Builder builder)
   {
      super(builder);

      this.queue = builder.queue;
      this.executeAs = builder.executeAs;
      this.locale = builder.locale;
   }

   @Override
   public String toString()
   {
      return "TaskTemplatesConfig{" +
            "queue=" + queue +
            ", executeAs=" + executeAs +
            ", locale=" + locale +
            "}";
   }
}
