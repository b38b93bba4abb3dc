package ifs.application.applicationmessagingutil;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.base.IfsException;

/**
 * Handler of the utility ApplicationMessagingUtil: the local operation PostMessage that the internal operation
 * sender calls as "ApplicationMessagingUtilHandler:PostMessage" (see ifs.fnd.connect.executer.DynamicOperation).
 */
public interface ApplicationMessagingUtilHandler
{
   /**
    * Posts the application message: it is routed and processed (or queued) as a new message.
    * @return the posted message, the same instance, with its ID, state, subject and reply bodies
    */
   ApplicationMessage postMessage(ApplicationMessage message) throws IfsException;
}
