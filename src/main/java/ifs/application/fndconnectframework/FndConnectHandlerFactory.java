package ifs.application.fndconnectframework;

/**
 * Gives the Connect framework handler. It runs in the caller's thread and takes its arguments by reference.
 */
public final class FndConnectHandlerFactory
{
   /**
    * Typed as the local interface, so arguments pass by reference. One instance is shared by all
    * callers.
    */
   private static final FndConnectHandlerLocal HANDLER = new FndConnectHandlerImpl();

   private FndConnectHandlerFactory()
   {
   }

   public static FndConnectHandlerLocal getHandler()
   {
      return HANDLER;
   }
}
