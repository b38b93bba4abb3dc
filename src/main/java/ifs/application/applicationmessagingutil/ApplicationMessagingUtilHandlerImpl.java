/*
 * Posts a message by handing it to MessageHandlerServiceFndImpl.postMessage, then returns that
 * same object.
 */
package ifs.application.applicationmessagingutil;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.MessageHandlerServiceFndImpl;

/**
 * The ApplicationMessagingUtil handler: PostMessage is done by {@link MessageHandlerServiceFndImpl#postMessage}.
 */
final class ApplicationMessagingUtilHandlerImpl implements ApplicationMessagingUtilHandler
{
   @Override
   public ApplicationMessage postMessage(ApplicationMessage message) throws IfsException
   {
      MessageHandlerServiceFndImpl.postMessage(message);
      // No new object is built, so whatever the post set on the message is what the caller gets
      // back.
      return message;
   }
}
