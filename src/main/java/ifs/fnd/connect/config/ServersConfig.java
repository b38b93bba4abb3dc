/*
 * Abstract base for server configurations whose builders handle parameters one name at a time. The
 * final init passes each parameter's name and object to the subclass's init, in list order. It
 * then calls postInit once, after the loop, so postInit can rely on every value having been read.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;

public abstract class ServersConfig extends Config
{
   static abstract class Builder extends Config.Builder
   {
      /**
       * Declared final so that subclasses cannot change this loop-then-postInit order.
       */
      protected final void init(ConfigInstanceParamArray params) throws IfsException
      {
         int size = params.size();
         for (int i = 0; i < size; i++)
         {
            ConfigInstanceParam param = params.get(i);
            String name = param.parameterName.getValue();
            init(name, param);
         }
         postInit();
      }

      /**
       * Declared package-private and abstract, so any builder that implements it must be in this
       * package.
       */
      abstract void init(String name, ConfigInstanceParam param) throws IfsException;
      
      abstract void postInit() throws IfsException;
   }

   ServersConfig(Builder builder)
   {
      super(builder);
   }
   
   @Override
   public String toString()
   {
      return "ServersConfig{" +
            '}';
   }
   
}
