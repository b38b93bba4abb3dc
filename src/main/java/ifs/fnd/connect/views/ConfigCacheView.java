/*
 * Carries a ConfigCache through a getter and setter; the field is transient, so Java serialization
 * leaves it out.
 */
package ifs.fnd.connect.views;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.record.FndView;

public class ConfigCacheView extends FndView
{
   private transient ConfigCache configCache;
   
   public ConfigCache getConfigCache()
   {
      return configCache;
   }
   
   public void setConfigCache(ConfigCache configCache)
   {
      this.configCache = configCache;
   }
}
