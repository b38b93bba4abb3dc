package ifs.application.applicationmessage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndQueryRecord;

/**
 * Handler of the entity ApplicationMessage.
 */
public interface ApplicationMessageHandler
{
   /**
    * Queries application messages, with their address labels and message bodies.
    */
   ApplicationMessageArray query(FndQueryRecord condition) throws IfsException;

   /**
    * Saves a message with its address labels and message bodies (insert, update or remove by record state).
    * @return the saved message, the same instance
    */
   ApplicationMessage save(ApplicationMessage message) throws IfsException;
}
