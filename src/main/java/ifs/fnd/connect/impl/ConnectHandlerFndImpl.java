/*
 * Static entry points that the Connect Handler calls to load the configuration cache, process an
 * application message by ID or by object, invoke an operation, post a reader message and set a
 * message error. Each method builds or looks up the relevant processor, operation or view and
 * passes the work on, so the class keeps no state of its own.
 */
package ifs.fnd.connect.impl;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.executer.DynamicOperation;
import ifs.fnd.connect.process.MessageProcessor;
import ifs.fnd.connect.views.ConfigCacheView;
import ifs.fnd.connect.views.OperationInvocation;
import ifs.fnd.connect.views.PostReaderMessageInvocation;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.IOException;

/**
 * Java implementation of FND Core Connect Handler.
 * Work is delegated via Connect Handler to this implementation class.
 */
public class ConnectHandlerFndImpl
{
   /**
    * Private so the class is used only through its static methods.
    */
   private ConnectHandlerFndImpl()
   {
   }


   public static ConfigCacheView loadConfig() throws IfsException
   {
      ConfigCacheView view = new ConfigCacheView();
      // Wraps the freshly loaded ConfigCache in a view object for the caller.
      view.setConfigCache(ConfigCache.loadConfig());

      return view;
   }

   public static MessageStateTypesEnumeration.Enum processMessage(long applicationMessageId) throws IfsException
   {
      Logger log = LogMgr.getBatchProcessorLogger();
      MessageProcessor proc = MessageProcessor.newMessageProcessor(applicationMessageId, true, log);
      
      // A null processor means no message with that ID was found; the caller then gets null
      // instead of a state, after the error is logged and a missing-message event is raised.
      if (proc == null)
      {
         // The application message id does not exist in the table.
         // Log an error message, raise an event and
         // return from here itself without calling processMessage()
         //
         log.error("Application Message with ID [&1] does not exist.", applicationMessageId);
         ConnectFrameworkStorage.raiseMissingAppMsgEvent(applicationMessageId);
         return null;
      }
      
      ApplicationMessage msg = proc.processMessage();
      // Returns only the final state of the processed message, not the message itself.
      return msg.state.getValue();
   }

   public static ApplicationMessage processApplicationMessage(ApplicationMessage applicationMessage) throws IfsException
   {
      return MessageProcessor.newMessageProcessor(applicationMessage).processMessage();
   }

   public static void invokeOperation(OperationInvocation operationInvocation) throws IfsException
   {
      byte[] response;

      // A DynamicOperation, when present, receives the raw request bytes; otherwise the request is
      // decoded as UTF-8 and passed to the named PL/SQL method.
      DynamicOperation op = operationInvocation.getOperation();
      byte[] request = operationInvocation.getRequest();
      try
      {
         if (op != null)
         {
            response = op.invoke(request);
         }
         else
         {
            String result = ConnectFrameworkStorage.executePlsqlMethod(operationInvocation.getPlsqlMethod(), Str.bytesUtf8ToString(request));
            // An empty PL/SQL result is stored as a null response rather than an empty byte array.
            response = Str.isEmpty(result) ? null : Str.getUtf8Bytes(result);
         }
         operationInvocation.setResponse(response);
      }
      catch (IOException e)
      {
         // An IOException from either path is wrapped in the checked SystemException declared by
         // this method.
         throw new SystemException(e, e.toString());
      }
   }

   public static void postReaderMessage(PostReaderMessageInvocation invocation) throws IfsException
   {
      invocation.getReaderProcessor().postMessage(invocation);
   }

   // Set the error text on the application message with the given ID.
   //
   public static void setError(long applicationMessageId, String errorText) throws IfsException
   {
      // Looks up the processor for the given ID and records the error text through it.
      MessageProcessor proc = MessageProcessor.newMessageProcessor(applicationMessageId, false, LogMgr.getBatchProcessorLogger());
      proc.setError(errorText);
   }
}
