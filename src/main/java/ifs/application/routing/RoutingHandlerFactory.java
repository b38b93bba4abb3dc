package ifs.application.routing;

/**
 * Gives the handler of the entity RoutingRule.
 */
public final class RoutingHandlerFactory
{
   /**
    * Created once when the class loads. Every getHandler call returns this same instance.
    */
   private static final RoutingHandler HANDLER = new RoutingHandlerImpl();

   private RoutingHandlerFactory()
   {
   }

   public static RoutingHandler getHandler()
   {
      return HANDLER;
   }
}
