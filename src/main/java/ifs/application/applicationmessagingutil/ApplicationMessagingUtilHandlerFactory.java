package ifs.application.applicationmessagingutil;

/**
 * Gives the ApplicationMessagingUtil handler. It runs in the caller's thread and takes its arguments by reference.
 */
public final class ApplicationMessagingUtilHandlerFactory
{
   /**
    * Created once when the class loads. Every call of getHandler returns this same instance.
    */
   private static final ApplicationMessagingUtilHandler HANDLER = new ApplicationMessagingUtilHandlerImpl();

   private ApplicationMessagingUtilHandlerFactory()
   {
   }

   public static ApplicationMessagingUtilHandler getHandler()
   {
      return HANDLER;
   }
}
