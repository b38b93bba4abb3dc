// Stand-in for the IFS vendor framework class ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache, written from its callers in IFS Connect.
package ifs.fnd.sf.j2ee.meta;

/**
 * Meta data of the current application. The host registers its handler objects with registerHandler().
 */
public final class FndJ2eeMetaCache
{
   private static final FndApplicationMeta APPLICATION = new FndApplicationMeta();

   private FndJ2eeMetaCache()
   {
   }

   public static FndApplicationMeta getApplication()
   {
      return APPLICATION;
   }

   /** Makes the public methods of handler callable as operations "handlerName:Operation"; null unregisters. */
   public static void registerHandler(String handlerName, Object handler)
   {
      APPLICATION.registerHandler(handlerName, handler);
   }
}
