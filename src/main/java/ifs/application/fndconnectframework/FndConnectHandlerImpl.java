/*
 * Implements the Connect handler. The two queries, the reader queue save and setProcessing go
 * through one FndEntityHandler held by this object, which the factory shares among all its
 * callers. Message processing, operation invocation and reader posting go to static methods of
 * ConnectHandlerFndImpl. setProcessing reads a message by OBJID and OBJVERSION, then saves it with
 * state PROCESSING.
 */
package ifs.application.fndconnectframework;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.connect.views.OperationInvocation;
import ifs.fnd.connect.views.PostReaderMessageInvocation;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndText;
import ifs.fnd.sf.storage.FndEntityHandler;

/**
 * The Connect framework handler: entity operations on the views CONFIG_INSTANCE, CONNECT_READER_QUEUE
 * and APPLICATION_MESSAGE; the other operations are done by {@link ConnectHandlerFndImpl} in the caller's thread.
 */
final class FndConnectHandlerImpl implements FndConnectHandlerLocal
{
   /**
    * One instance serves every entity call of this handler and, through the factory's single
    * handler, every caller.
    */
   private final FndEntityHandler entities = new FndEntityHandler() {};

   @Override
   public ConfigInstanceArray queryConfigInstance(FndQueryRecord condition) throws IfsException
   {
      // The query fills the new array it is given, and that same array is returned.
      ConfigInstanceArray result = new ConfigInstanceArray();
      entities.query(condition, result);
      return result;
   }

   @Override
   public ConnectReaderQueueArray queryConnectReaderQueue(FndQueryRecord condition) throws IfsException
   {
      ConnectReaderQueueArray result = new ConnectReaderQueueArray();
      entities.query(condition, result);
      return result;
   }

   @Override
   public void saveConnectReaderQueue(ConnectReaderQueue readerQueue) throws IfsException
   {
      entities.save(readerQueue);
   }

   @Override
   public MessageStateTypesEnumeration.Enum processMessage(long applicationMessageId) throws IfsException
   {
      return ConnectHandlerFndImpl.processMessage(applicationMessageId);
   }

   @Override
   public void processApplicationMessage(ApplicationMessage message) throws IfsException
   {
      ConnectHandlerFndImpl.processApplicationMessage(message);
   }

   @Override
   public void invokeOperation(OperationInvocation invocation) throws IfsException
   {
      ConnectHandlerFndImpl.invokeOperation(invocation);
   }

   @Override
   public void postReaderMessage(PostReaderMessageInvocation invocation) throws IfsException
   {
      ConnectHandlerFndImpl.postReaderMessage(invocation);
   }

   /**
    * Fetches the message by OBJID and OBJVERSION (it fails when another session has changed it since)
    * and stores the new state.
    */
   @Override
   public void setProcessing(FndText objId, FndText objVersion) throws IfsException
   {
      ApplicationMessage msg = new ApplicationMessage();
      // Excluding all query results and then including only state limits what get reads back to
      // the state attribute.
      msg.excludeQueryResults();
      msg.state.include();
      // getValue is called on both arguments, so a null objId or objVersion throws
      // NullPointerException before any read.
      msg.objId.setValue(objId.getValue());
      msg.objVersion.setValue(objVersion.getValue());

      // msg is replaced by the record returned from the read. The new state is set on that record
      // and saved from it.
      msg = entities.get(msg);
      msg.state.setValue(MessageStateTypesEnumeration.PROCESSING);
      entities.save(msg);
   }
}
