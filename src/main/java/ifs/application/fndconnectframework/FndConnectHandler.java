package ifs.application.fndconnectframework;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.connect.views.OperationInvocation;
import ifs.fnd.connect.views.PostReaderMessageInvocation;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndText;

/**
 * Handler of the Connect framework: its entities (ConfigInstance, ConnectReaderQueue) and operations.
 */
public interface FndConnectHandler
{
   /**
    * Returns the ConfigInstance records that match the condition.
    */
   ConfigInstanceArray queryConfigInstance(FndQueryRecord condition) throws IfsException;

   /**
    * Returns the reader queue records that match the condition.
    */
   ConnectReaderQueueArray queryConnectReaderQueue(FndQueryRecord condition) throws IfsException;

   /**
    * Saves one reader queue record.
    */
   void saveConnectReaderQueue(ConnectReaderQueue readerQueue) throws IfsException;

   /**
    * Processes the stored application message with the given ID.
    * @return the state of the message afterwards, null if it does not exist
    */
   MessageStateTypesEnumeration.Enum processMessage(long applicationMessageId) throws IfsException;

   /**
    * Processes an application message, which is updated in place.
    */
   void processApplicationMessage(ApplicationMessage message) throws IfsException;

   /**
    * Invokes the operation or PL/SQL method of the invocation and puts the response into it.
    */
   void invokeOperation(OperationInvocation invocation) throws IfsException;

   /**
    * Posts a message read by a reader to the reader queue.
    */
   void postReaderMessage(PostReaderMessageInvocation invocation) throws IfsException;

   /**
    * Sets the application message with the given OBJID and OBJVERSION to state Processing.
    */
   void setProcessing(FndText objId, FndText objVersion) throws IfsException;
}
