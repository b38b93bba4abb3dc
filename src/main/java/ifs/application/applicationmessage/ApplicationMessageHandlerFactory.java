/*
 * Hands out one ApplicationMessageHandlerImpl, created at class initialisation and shared by every
 * caller.
 */
package ifs.application.applicationmessage;

/**
 * Gives the handler of the entity ApplicationMessage.
 */
public final class ApplicationMessageHandlerFactory
{
   private static final ApplicationMessageHandler HANDLER = new ApplicationMessageHandlerImpl();

   private ApplicationMessageHandlerFactory()
   {
   }

   public static ApplicationMessageHandler getHandler()
   {
      return HANDLER;
   }
}
