/*
 * Holds the routing attribute, read from the ATTRIBUTE parameter and upper-cased. A null value, or
 * "none" in any letter case, leaves attribute null, which is its default. The first other
 * ATTRIBUTE value is stored and ends the scan, so later parameters are not read.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;

public final class RoutingConfig extends Config
{
   public final String attribute;

   static class Builder extends Config.Builder
   {
      private String attribute = null;

      Builder()
      {
      }

      protected void init(ConfigInstanceParamArray params) throws IfsException
      {
         int size = params.size();
         for (int i = 0; i < size; i++)
         {
            ConfigInstanceParam param = params.get(i);
            String name = param.parameterName.getValue();
            // Only ATTRIBUTE parameters are considered; every other name is skipped.
            if ("ATTRIBUTE".equals(name))
            {
               String value = getTextValue(name, param);
               if (value != null)
               {
                  //  Leave attribute NULL for the default case
                  if (!value.equalsIgnoreCase("none"))
                  {
                     // Example: "orderNo" is stored as "ORDERNO".
                     attribute = value.toUpperCase();
                     // Stops the whole loop, so a later ATTRIBUTE parameter cannot replace this
                     // value.
                     return;
                  }
               }
            }
         }
      }

      protected Config newConfig()
      {
         return new RoutingConfig(this);
      }
   }


   private RoutingConfig(Builder builder)
   {
      super(builder);
      this.attribute = builder.attribute;
   }

   @Override
   public String toString()
   {
      return "RoutingConfig{" +
            "attribute=" + attribute +
            '}';
   }


}
