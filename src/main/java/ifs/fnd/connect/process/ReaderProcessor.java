package ifs.fnd.connect.process;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.fndconnectframework.ConnectReaderQueue;
import ifs.application.fndconnectframework.ConnectReaderQueueArray;
import ifs.application.fndconnectframework.FndConnectHandler;
import ifs.enumeration.ConnectReaderMsgStateEnumeration.Enum;
import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.ConnectorReadersConfig;
import ifs.fnd.connect.ejbs.ReaderConsumerBean;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.connect.readers.ConnectReader;
import ifs.fnd.connect.readers.ConnectReader.Message;
import ifs.fnd.connect.readers.ConnectReader.PermanentFailureException;
import ifs.fnd.connect.readers.ConnectReader.ReaderFailureException;
import ifs.fnd.connect.readers.ConnectReader.TemporaryFailureException;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.connect.views.PostReaderMessageInvocation;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndQueryRecord;

import static ifs.enumeration.ConnectReaderMsgStateEnumeration.DELETE_FAILED;
import static ifs.enumeration.ConnectReaderMsgStateEnumeration.DELETE_RETRIED;
import static ifs.enumeration.ConnectReaderMsgStateEnumeration.DELETE_RETRY;
import static ifs.enumeration.ConnectReaderMsgStateEnumeration.READ_FAILED;
import static ifs.enumeration.ConnectReaderMsgStateEnumeration.READ_RETRIED;
import static ifs.enumeration.ConnectReaderMsgStateEnumeration.READ_RETRY;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Basic processing logic for Reader Messages.
 *
 */
public class ReaderProcessor
{
   private final transient Logger log;
   private final transient Logger clslog;
   private final ReaderContext readerContext;
   private final FndConnectHandler connectHandler;
   /** This Map is used to distinguish messages in the ConnectReaderQueue The key
    * is message ID and content is SeqNo. For messages in state READ_RETRIED and DELETE_RETRIED
    * the SeqNo is set, for others it is 0. */
   private Map<String, Long> postedMessages;

   
   /**
    * Constructor
    * @param readerContext context settings for this run
    */
   public ReaderProcessor(ReaderContext readerContext)
   {
      this.readerContext = readerContext;
      this.log           = readerContext.getLogger();
      this.connectHandler = readerContext.getConnectHandler();
      this.clslog        = LogMgr.getClassLogger(ReaderProcessor.class);
      if ( clslog.debug ) clslog.debug("Class logger initiated.", new Object[0] );
   }

   
   public final void performClassLoggerThreadCheck(boolean performCheck)
   {
      clslog.performThreadCheck( performCheck );
   }
   

   /**
    * List all messages from a reader and post them for processing.
    */
   public void listMessages()
   {
      TimerErrorManager errMgr = TimerErrorManager.getInstance();
      String uniqueTimerName = null;
      try ( ConnectReader<? extends ConnectorReadersConfig> reader = ConnectReader.getReader(readerContext) )
      { 
         // The name stays null if the reader cannot be obtained, and the error is then recorded
         // against null.
         uniqueTimerName = "READER:" + reader.getName();
         reader.initReader(this);
         if ( reader.canList() )
         {
            list(reader);
         }
         else
         {
            loop(reader);
         }
         errMgr.success(uniqueTimerName);
      }
      catch (ConfigCache.MissingConfigException e)
      {
         log.error(e.getMessage());
      }
      catch (IfsException | JMSException e)
      {
         errMgr.error(uniqueTimerName, e, log);
         // The error manager throttles logging for repeated errors: at first a full trace, then
         // the message only, then nothing.
         if (!errMgr.isTimerToStopLogs(uniqueTimerName))
         {
            if (errMgr.isTimerToReduceLogs(uniqueTimerName))
               log.error(e.getMessage()); //<--- Only message
            else
               log.error(e); //<--- Full stack trace
         }
      }
   }
   

   /**
    * Notifies the processor a new message has arrived.
    * The message will be posted to JMS queue for processing.
    * @param reader the caller
    * @param msgId message id of the arrived message
    * @param msg the message itself
    * @param seqNo sequence number of the queued message 
    * @throws ConnectReader.ReaderFailureException if JMS can not be reached
    */
   public void postMessage(ConnectReader<? extends ConnectorReadersConfig> reader, final String msgId, final Message msg, final long seqNo) throws ReaderFailureException
   {
      if ( clslog.debug ) clslog.debug("Preparing Post Reader Message invocation...", new Object[0] );
      PostReaderMessageInvocation invocation = new PostReaderMessageInvocation();
      invocation.setReaderProcessor(this);
      invocation.setConnectReader(reader);
      invocation.setMessageId(msgId);
      invocation.setMessage(msg);
      invocation.setSeqNo(seqNo);
      try
      {
         if ( clslog.debug ) clslog.debug("Posting invocation...", new Object[0] );
         connectHandler.postReaderMessage(invocation);
      }
      catch (ReaderFailureException e)
      {
         // JMS failures are passed on to the reader. Other IfsExceptions are only logged, so the
         // reader goes on with its next message.
         throw e;
      }
      catch (IfsException e)
      {
         //TODO: consider deleting the message. Like nothing happened.
         //      - DO NOT: still not ruled out some error during message posting and we need the info about the message.
         log.error(e, "This should never happen!");
      } 
   }
   
   /**
    * Saves the posted message to the database and sends it to the JMS queue.
    * @param invocation object with info about the message
    * @throws ReaderFailureException if JMS can not be reached
    */
   public void postMessage(PostReaderMessageInvocation invocation) throws ReaderFailureException
   {
      if ( clslog.debug ) clslog.debug("Fetching invocation...", new Object[0] );
      ConnectReader<? extends ConnectorReadersConfig> reader = invocation.getConnectReader();
      String msgId = invocation.getMessageId();
      ConnectReader.Message msg = invocation.getMessage();
      long seqNo = invocation.getSeqNo();
      //NOTE it is important to save message to database BEFORE posting to JMS
      //     as this may impact concurrency
      try
      {
         // The row must exist before the JMS message can be consumed. Otherwise the consumer may
         // fetch it too early and find nothing. Any save or send failure becomes a
         // TemporaryFailureException for the caller.
         saveMessage(reader.getName(), msgId, msg, seqNo);
         postToQueue(reader, msgId);
      }
      catch (IfsException | JMSException e)
      {
         throw new ConnectReader.TemporaryFailureException(e, e.getMessage());
      }
      if ( clslog.debug ) clslog.debug("Message [&1] posted", new Object[]{msgId} );
   }


   /**
    * Process one message from the queue.
    * @param messageId ID of the message
    * @throws IfsException 
    * @throws JMSException 
    */
   public void processMessage(final String messageId) throws IfsException, JMSException
   {
      if ( clslog.debug ) clslog.debug("Starting to process message [&1]...", new Object[]{messageId} );
      String readerName = null;
      try (ConnectReader<? extends ConnectorReadersConfig> reader = ConnectReader.getReader(readerContext) )
      {
         readerName = reader.getName();
         ConnectReaderQueue queuedMsg = fetchQueuedMessage(readerName, messageId);
         if ( queuedMsg != null )
         {
            //TODO evaluate if we need to consume messages on their expiration data
            //     - if message is expired then do not process it at all !!!
            // For readers that can list there is nothing to be checked here.
            // For others, on the contrary, as data comes in JMS there is no mechanism
            // that would prevent duplicate/old messages coming like that - this is to be evaluated
            // but we could still check the messages on expiry date and at least
            // leave them there just to investigate.
            processMessage(reader, queuedMsg);
         }
         else
         if ( !reader.canList() )
         {
            //TODO consider deleting all the messages for this reader from ConnectReaderQueue
            raiseProcessingErrorEvent( null, readerName, "Queued reader message does not exist in database", messageId, true );
         }
      }
      catch(PermanentFailureException | RuntimeException e) //exceptions are handled inside
      {
         //exceptions in processOneMessage() are handled there, this would only happen if we couldn't close the sub-reader
         if ( clslog.debug ) clslog.debug(e, "Caught exception when trying to close reader after message processing", new Object[]{messageId});
         raiseProcessingErrorEvent( e, readerName, "Error when trying to close reader after message processing", messageId, true );
      }
      if ( clslog.debug ) clslog.debug("Finished processing message [&1]", new Object[]{messageId} );
   }


   /**
    * Process reader in restricted execution mode
    * @param mdb inside which this code runs; used for execution time check
    */
   public void processRestrictedReader(ReaderConsumerBean mdb) throws IfsException, JMSException
   {
      String readerName = readerContext.getReaderName();
      if ( clslog.debug ) clslog.debug("Starting processing restricted reader [&1]...", new Object[]{readerName} );
      try ( ConnectReader<? extends ConnectorReadersConfig> reader = ConnectReader.getReader(readerContext) )
      {
         // Each pass re-reads the queue, so messages saved while a pass runs are picked up on a
         // later pass.
         while ( processRestricted(reader) && !mdb.maxProcessTimeElapsed() )
         {
            if ( clslog.debug ) clslog.debug("Re-searching messages for reader [&1]...", new Object[]{readerName} );
         }
      }
      catch(PermanentFailureException | RuntimeException e) //exceptions in processMessage() are handled there
      {
         raiseProcessingErrorEvent(e, readerName, "Error when trying to close restricted reader", null, true);
      }
      if ( clslog.debug ) clslog.debug("Finished processing restricted reader [&1]...", new Object[]{readerName} );
   }


   /**
    * Checks existence of messages in the restricted queue
    * @return true if there are messages for this reader
    */
   public boolean checkRestrictedQueue() throws IfsException
   {
      String readerName = readerContext.getReaderName();
      if ( clslog.debug ) clslog.debug("Checking restricted queue for reader [&1]...", new Object[]{readerName} );
      ConnectReaderQueueArray arr = queryQueuedMessages(readerName, null, true);
      // True only when at least one row is in a state that can be processed now.
      return ( arr.size() > 0 );
   }


   /**
    * List all messages from a reader and post them for processing.
    * @param reader to be listed
    * @throws IfsException
    * @throws JMSException 
    */
   private void list(ConnectReader<? extends ConnectorReadersConfig> reader) throws IfsException, JMSException
   {
      String readerName = reader.getName();
      if ( log.debug ) log.debug("Listing messages for reader [&1]...", new Object[]{readerName} );
      //read all messages from queue for this reader and initialise map for posted messages
      //NOTE we cannot exclude messages in failed states because we need map to be complete
      ConnectReaderQueueArray arr = queryQueuedMessages(readerName, null, false);
      postedMessages = new HashMap<>();
      for ( int i=0; i<arr.size(); i++ )
      {
         ConnectReaderQueue msg = arr.get(i);
         Enum state = msg.state.getValue();
         // Only retried messages keep their real seqNo, so they can be reposted and their row
         // updated. Every other state, failed ones included, maps to 0, which marks the message as
         // already present.
         long seqNo = (state==READ_RETRIED || state==DELETE_RETRIED) ? msg.seqNo.longValue(0L) : 0L;
         String msgId = msg.messageId.getTrimmedValue(); 
         if ( clslog.debug ) clslog.debug("Adding posted message [&1] with seqNo=&2 (state=&3)", new Object[]{msgId, seqNo, state} );
         postedMessages.put(msgId, seqNo);
      }
      if ( clslog.debug ) clslog.debug("Listing messages...", new Object[0] );
      List<String> messages = reader.listMessages();
      if ( messages == null )
      {
         //TODO if something goes wrong and we cannot process listed messages they will remain in ConnectReaderQueue forever. Need to consider handling of this.
         throw new SystemException("Null list of messages");
      }
      if ( log.debug ) log.debug("Found #&1 messages", new Object[]{messages.size()} );
      for ( String msgId: messages )
      {
         if ( log.debug ) log.debug("Found message with ID [&1]", new Object[]{msgId} );
         if ( clslog.debug ) clslog.debug("Check if the found message has already been posted...", new Object[0] );
         Long seqNo = postedMessages.get(msgId);
         // A null entry means the message is not queued yet, and a positive one means it is
         // waiting for a retry. Both are posted. An entry of 0 means it is already queued or has
         // failed, so it is skipped and not posted twice.
         if ( seqNo==null || seqNo>0 )
         {
            if ( log.debug ) log.debug("Posting message [&1] to JMS ReaderQueue (seqNo=&2)", new Object[]{msgId, seqNo} );
            postMessage(reader, msgId, null, (seqNo==null?0L:seqNo));
         }
         else
         {
            if ( clslog.debug ) clslog.debug("Message [&1] (seqNo=&2) has already been posted. Skipping...", new Object[]{msgId, seqNo} );
         }
      }
      if ( log.debug ) log.debug("Messages for reader [&1] listed", new Object[]{readerName} );
   }


   /**
    * Let a reader that cannot list its messages loop through them itself.
    * @param reader to be looped
    * @throws IfsException
    * @throws JMSException
    */
   private void loop(ConnectReader<? extends ConnectorReadersConfig> reader) throws IfsException, JMSException
   {
      if ( clslog.debug ) clslog.debug("Looping through messages...", new Object[0] );
      // The returned list is not used; a reader that cannot list walks its messages itself.
      reader.listMessages();
   }


   /**
    * Post a message to JMS queue
    * @param reader that is currently working
    * @param messageId message ID of the message to be processed
    * @throws JMSException
    */
   private void postToQueue(ConnectReader<? extends ConnectorReadersConfig> reader, String messageId)  throws JMSException, IfsException
   {
      String readerName = reader.getName();
      ConnectorReadersConfig.ExecMode execMode = reader.getExecutionMode();
      Queue queue = readerContext.getReaderQueue();
      if ( log.info ) log.info("Posting JMS message [&1] to queue [&2]", new Object[]{messageId, queue.getQueueName()} );

      BatchProcQueueMessage msg = new BatchProcQueueMessage();
      msg.setProperty(BatchProcQueueMessage.Props.JMS_QUEUE_NAME, queue.getQueueName() );
      msg.setProperty(BatchProcQueueMessage.Props.INSTANCE_NAME, readerName);
      msg.setProperty(BatchProcQueueMessage.Props.READER_MESSAGE_ID, messageId);
      // Non-parallel modes tag the message with this reader's restricted queue, so its messages
      // are not spread over parallel consumers.
      if ( execMode != ConnectorReadersConfig.ExecMode.IN_PARALLEL )
      {
         msg.setProperty(BatchProcQueueMessage.Props.RESTRICTED_QUEUE_TYPE, "READER");
         msg.setProperty(BatchProcQueueMessage.Props.RESTRICTED_QUEUE_NAME, readerName);
      }
      if ( clslog.debug ) clslog.debug("Sending JMS message:&1\n", new Object[]{msg.formatDebugMessage()} );
      ConnectFrameworkStorage.sendJmsMessage(msg);
   }


   /**
    * Save a new message to database, or update the state of an already queued one
    * @param instanceName the reader that owns this message
    * @param messageId the message ID
    * @param msg the message itself or null for message from list() or loop()
    * @param seqNo sequence number of an already queued message, or 0 for a new one
    * @throws IfsException
    */
   private void saveMessage(String instanceName, String messageId, Message msg, long seqNo) throws IfsException
   {
      if ( clslog.debug ) clslog.debug("Saving message [&1] with seqNo=&2 to DB...", new Object[]{messageId, seqNo} );
      // A seqNo of 0 or less inserts a new row from the name and data, which are null for listed
      // messages. A positive seqNo only updates the state of the existing row, e.g.
      // updateState(42), so no duplicate row appears.
      if ( seqNo <= 0L )
      {
         ConnectFrameworkStorage.newMessage( instanceName, messageId, (msg==null ? null : msg.getName()), (msg==null ? null : msg.getData()) );
      }
      else
      if ( seqNo > 0L )
      {
         ConnectFrameworkStorage.updateState(seqNo);
      }
      if ( clslog.debug ) clslog.debug("Message [&1] saved to DB", new Object[]{messageId} );
   }


   /**
    * Process messages for a reader in restricted execution mode
    * @param reader to be listed
    * @return true if at least one message has been processed
    * @throws IfsException
    * @throws JMSException
    */
   private boolean processRestricted(ConnectReader<? extends ConnectorReadersConfig> reader) throws IfsException, JMSException
   {
      String readerName = reader.getName();
      boolean inOrder = reader.getExecutionMode() == ConnectorReadersConfig.ExecMode.IN_ORDER; 
      //read list of any queued messages for this reader and go for it
      //TODO call something limited in amount of messages retrieved
      ConnectReaderQueueArray arr = queryQueuedMessages(readerName, null, false);
      int cnt = 0;
      for ( int i=0; i<arr.size(); i++ )
      {
         ConnectReaderQueue msg = arr.get(i);
         Enum state = msg.state.getValue();
         // In-order readers must not overtake a message. A failed one disables the reader through
         // the event. A retried one just ends this pass quietly until its retry is posted again.
         if ( inOrder )
         {
            //check states and exit in some cases
            if ( state == READ_FAILED )
            {
               raiseProcessingErrorEvent(null, readerName, "Found failed message in In-Order reader", msg.messageId.getTrimmedValue(), true);
               return false; //skip all the rest in this in-order reader
            }
            if ( state == READ_RETRIED )
            {
               return false;
            }
         }
         if ( processMessage(reader, msg) )
         {
            cnt++;
         }
         else
         {
            // Only an in-order reader stops at its first unprocessed message; other modes carry on
            // with the rest of the list.
            if ( inOrder ) return false;  //if processing of the first message failed we should skip the rest and retry
         }
      }
      // Returning true makes the caller query again, so the loop ends on the first pass that
      // processes nothing or when the MDB time limit is reached.
      return (cnt>0); //true if at least one message has been processed
   }


   /**
    * Process one message for a reader 
    * @param reader that is currently working
    * @param queuedMsg queued message to be processed
    * @return true if message has been processed
    * @throws IfsException
    * @throws JMSException
    */
   private boolean processMessage(ConnectReader<? extends ConnectorReadersConfig> reader, ConnectReaderQueue queuedMsg) throws IfsException, JMSException
   {
      if ( reader.canList() )
      {
         return processListedMessage(reader, queuedMsg);
      }
      else
      {
         String messageId = queuedMsg.messageId.getTrimmedValue();
         if ( log.debug ) log.debug("Data already read for looped message ID [&1]. No needs to call readMessage()...", new Object[]{messageId} );
         // Data for a non-listing reader was stored when it was posted, so the message is rebuilt
         // from the row rather than read again.
         Message message = new ConnectReader.Message(messageId, queuedMsg.messageName.getTrimmedValue() );
         message.setRawData( queuedMsg.messageBody.getValue() );
         processOneMessage(reader, messageId, message, false);
         // Non-listing readers always report success here, because failures in processOneMessage
         // are raised as events or thrown.
         return true;
      }
   }


   /**
    * Process one message for list() readers 
    * @param reader that is currently working
    * @param queuedMsg queued message to be processed
    * @return true if message has been processed; false if it is in a failed state or processing failed
    * @throws IfsException
    * @throws JMSException
    */
   private boolean processListedMessage(ConnectReader<? extends ConnectorReadersConfig> reader, ConnectReaderQueue queuedMsg) throws IfsException, JMSException
   {
      //read details and create application message
      String messageId = queuedMsg.messageId.getTrimmedValue();
      if ( clslog.debug ) clslog.debug("Processing message [&1]...", new Object[]{messageId} );
      Enum msgState = queuedMsg.state.getValue();
      if ( clslog.debug ) clslog.debug("Fetched message:\n&1\n", new Object[]{FndDebug.formatDebugRecord(queuedMsg)} );
      // Failed messages are left as they are for inspection and count as not processed.
      if ( msgState != DELETE_FAILED && msgState != READ_FAILED) 
      {
         int maxRetries = reader.getMaxRetries();
         if ( clslog.debug ) clslog.debug("Readers [&1] max retries=&2", new Object[]{reader.getName(), maxRetries} );
         try
         {
            // Messages in a DELETE_* state were already read and processed, so only the delete is
            // repeated. This keeps the data from being handed over twice.
            processOneMessage(reader, messageId, null, (msgState==DELETE_RETRY || msgState==DELETE_RETRIED));
            return true;
         }
         catch (TemporaryFailureException e)
         {
            temporaryFailure(e, queuedMsg, maxRetries, true);
         }
         catch (PermanentFailureException e)
         {
            permanentFailure(e, queuedMsg, true);
         }
      }
      return false;
   }


   /**
    * Process one message 
    * @param reader that is currently working
    * @param messageId ID of the message to be processed
    * @param message the message as it came from JMS queue (optional argument, can be null value)
    * @param deleteOnly true if reading and processing should be skipped and just deletion executed 
    * @throws IfsException
    */
   private void processOneMessage(ConnectReader<? extends ConnectorReadersConfig> reader, String messageId, Message message, boolean deleteOnly) throws IfsException
   {
      boolean list = reader.canList();
      if ( list )
      {
         // Only listing readers have a per-message lifecycle of init, read, delete and close. For
         // others the message comes in as an argument.
         reader.initMessage(this, messageId);
      }
      
      if ( !deleteOnly )
      {
         if ( clslog.debug ) clslog.debug("Reading message...", new Object[0] );
         if ( list )
         {
            message = reader.readMessage();
         }

         ApplicationMessage appMsg = null;
         // When readMessage yields null, nothing is processed and no response is made, but the
         // message is still deleted below.
         if ( message != null )
         {
            appMsg = createApplicationMessage(reader, message);
            connectHandler.processApplicationMessage(appMsg);
         }
         if ( appMsg != null && reader.createResponse() )
         {
            createResponseMessage(reader, appMsg);
         }
      }
      // Deletion comes after processing, so a crash before this point leaves the message queued
      // for another attempt.
      deleteMessage(reader, messageId);
      if ( list )
      {
         try
         {
            reader.closeMessage();
         }
         catch (PermanentFailureException | RuntimeException e)
         {
            //f.e. closing a FileReader message
            raiseProcessingErrorEvent(e, reader.getName(), "Error when trying to close message", messageId, true);
         }
      }
   }


   /**
    * Create an Application message from a Connect message.
    * @param reader that is currently working
    * @param message a message from a reader
    * @return the Application message to be processed
    * @throws ApplicationException
    */
   private ApplicationMessage createApplicationMessage(ConnectReader<? extends ConnectorReadersConfig> reader, Message message) throws ApplicationException
   {
      if ( log.debug ) log.debug("Creating Application Message...", new Object[0] );
      ApplicationMessage appMsg = new ApplicationMessage();
      String readerName = reader.getName();
      // The format is "readerName,location,messageName", which the response copies into its
      // options as CREATED_FROM.
      appMsg.createdFrom.setValue( readerName + "," + reader.getLocation() + "," + message.getName() );
      appMsg.subject.setValue( "This message has been received by "+readerName );
      
      MessageBody body = new MessageBody();
      body.name.setValue( message.getName() );
      body.reply.setValue(false);
      body.bodyType.setValue( message.getBodyType() );
      body.messageValue.setValue( message.getData() );

      appMsg.messageBodies.add(body);
      if ( log.debug ) log.debug("Created Application Message:\n&1\n", new Object[]{FndDebug.formatDebugRecord(appMsg)} );
      return appMsg;
   }


   /**
    * Delete a message from the reader and from the queue in database 
    * @param reader that is currently working
    * @param messageId ID of the message to be deleted
    */
   private void deleteMessage(ConnectReader<? extends ConnectorReadersConfig> reader, String messageId)
   {
      final String readerName = reader.getName();
      if ( log.debug ) log.debug("Trying to delete message [&1] for reader [&2]", new Object[]{messageId, readerName} );
      try
      {
         try
         {
            // Only listing readers hold the message at the source; others only have the database
            // row.
            if ( reader.canList() )
            {
               reader.deleteMessage();
            }
            try
            {
               ConnectFrameworkStorage.deleteMessage(readerName, messageId);
            }
            catch(IfsException | RuntimeException e)
            {
               // The reader is stopped only when it cannot list. A listing reader would still see
               // the row at its next listing, because the map marks it as already posted.
               raiseProcessingErrorEvent(e, readerName, "Could not delete queued message from database", messageId, !reader.canList());
            }
         }
         catch (RuntimeException | TemporaryFailureException e)
         {
            TemporaryFailureException te = ( e instanceof TemporaryFailureException ? (TemporaryFailureException)e : new TemporaryFailureException(e, "Exception while trying to delete message") );
            temporaryFailure(te, fetchQueuedMessage(readerName, messageId), reader.getMaxRetries(), false);
         }
         catch (PermanentFailureException e)
         {
            permanentFailure(e, fetchQueuedMessage(readerName, messageId), false);
         }
      }
      catch(IfsException | RuntimeException e)
      {
         raiseProcessingErrorEvent(e, readerName, "Could not set state of queued message", messageId, true);
      }
   }





   /**
    * Read the queued message from ConnectReaderQueue with specified ID
    * @param readerName name of the reader
    * @param messageId ID of the message to fetch
    * @return ConnectReaderQueue record or NULL if the message is not found
    */
   private ConnectReaderQueue fetchQueuedMessage(String readerName, String messageId) throws IfsException
   {
      if ( clslog.debug ) clslog.debug("Trying to fetch message [&1] for reader [&2] from database ...", new Object[]{messageId, readerName} );
      //query repeatedly, waiting between the attempts, until the message is found
      int maxAttempts = ifs.fnd.connect.config.ConfigCache.getProperty("fnd.connectReaderQueueMaxReadAttempts", 3);
      int waitTime    = ifs.fnd.connect.config.ConfigCache.getProperty("fnd.connectReaderQueueReadAttemptWaitTime", 3);
      for ( int i=0; i<maxAttempts; i++ )
      {
         ConnectReaderQueueArray arr = queryQueuedMessages(readerName, messageId, false);
         if ( arr.size() > 0 )
         {
            return arr.get(0);
         }
         if ( log.warning ) log.warning("Message [&1] not found in DB at #&2 attempt; will try again in #&3 sec...", new Object[]{messageId, i, waitTime } );
         sleep(waitTime*1000);
      }
      return null;
   }


   /**
    * Sleep for parametr specified millis
    * @param millis how many millis to sleep
    */
   private void sleep(long millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (InterruptedException e)
      {
         //sleeping has been interrupted; seems we need to get up
         Thread.currentThread().interrupt();
      }
   }


   /**
    * Fetch queued messages matching required restrictions.
    * @param readerName name of the reader to query
    * @param messageId message ID condition if required
    * @param excludeFailed if true then messages in failed and retried states are excluded
    * @return array of ConnectReaderQueue records
    * @throws IfsException
    */
   private ConnectReaderQueueArray queryQueuedMessages(String readerName, String messageId, boolean excludeFailed) throws IfsException
   {
      if ( log.debug ) log.debug("Querying messages from DB for reader [&1]...", new Object[]{readerName} );
      ConnectReaderQueue cond = new ConnectReaderQueue();
      cond.readerName.setValue(readerName);
      if ( messageId != null )
      {
         cond.messageId.setValue( messageId );
      }
      if ( excludeFailed )
      {
         List<Enum> list = new ArrayList<>();
         list.add(READ_FAILED);
         list.add(READ_RETRIED);
         list.add(DELETE_FAILED);
         list.add(DELETE_RETRIED);
         cond.addCondition( cond.state.createNotInCondition( list ) );
      }
      FndQueryRecord qry = new FndQueryRecord(cond);
      // Ordering by SEQ_NO gives insertion order, and in-order processing in processRestricted
      // depends on it.
      qry.orderBy.setValue("SEQ_NO");
      if ( clslog.debug ) clslog.debug("Query record:\n&1\n.", new Object[]{FndDebug.formatDebugRecord( qry )} );
      ConnectReaderQueueArray arr = connectHandler.queryConnectReaderQueue(qry);
      if ( clslog.debug ) clslog.debug("Fetched queue:\n&1\n.", new Object[]{FndDebug.formatDebugArrayRecord( arr )} );
      return arr;
   }


   /**
    * Create a response message for a Reader Application Message and post it for processing.
    * @param reader that is currently working
    * @param appReqMsg a Application message that is to be responded
    */
   private void createResponseMessage(ConnectReader reader, ApplicationMessage appReqMsg)
   {
      Long msgId = appReqMsg.applicationMessageId.getValue();
      if ( log.debug ) log.debug("Creating response message for [&1]", new Object[]{msgId} );
      try
      {
         ApplicationMessage respMsg = new ApplicationMessage();
         respMsg.parentMessageId.setValue( msgId );
         respMsg.sender.setValue( reader.getName() );
         respMsg.options.setValue( "CREATED_FROM="+appReqMsg.createdFrom.getTrimmedValue() );
         respMsg.subject.setValue( appReqMsg.subject.getTrimmedValue("Reader response") );
         respMsg.messageFunction.setValue( reader.getOrigin() );
         respMsg.messageType.setValue("CONNECT_READER_RESPONSE");
         respMsg.inbound.setValue(false);

         MessageBody body = MessageProcessor.getResponseBody(appReqMsg, log );
         if ( body != null )
         {
            // The receiver is set only when the reply body has a seqNo; otherwise the response has
            // no receiver.
            if ( !body.seqNo.isNull() )
            {
               respMsg.receiver.setValue( reader.getName() );
            }
            body.reply.setValue(false);
            body.name.setValue( "REPLY" );
            body.applicationMessageId.setNull();
            body.addressSeqNo.setNull();
            respMsg.messageBodies.add( body );
         }

         connectHandler.processApplicationMessage(respMsg);
      }
      catch(IfsException | RuntimeException e)
      {
         raiseProcessingErrorEvent(e, reader.getName(), "Failed while processing response for Application Message", ""+msgId, true);
      }
   }


   /**
    * Handle permanent failure when message cannot be processed
    * @param e the exception
    * @param msg message to store error in inside database
    * @param read true if this happened while reading and false if while deleting
    * @throws IfsException
    */
   private void permanentFailure(PermanentFailureException e, ConnectReaderQueue msg, boolean read) throws IfsException
   {
      // Without a row there is nowhere to record the failure, so it escalates as an exception.
      if ( msg == null )
      {
         throw new SystemException("Queued reader message doesn't exist in database");
      }
      String errMsg = e.getMessage();
      if ( clslog.debug ) clslog.debug(e, "Permanent error [&1] during &2 of message:\n&3\n", new Object[]{errMsg, (read?"reading":"deleting"), FndDebug.formatDebugRecord(msg)} );
      msg.errorMessage.setValue(errMsg);
      msg.state.setValue( read ? READ_FAILED : DELETE_FAILED );
      if ( clslog.debug ) clslog.debug("Saving message:\n&1\n", new Object[]{FndDebug.formatDebugRecord(msg)} );
      connectHandler.saveConnectReaderQueue(msg);
   }


   /**
    * Handle temporary failure when message cannot be processed
    * @param e the exception
    * @param msg message to store error in inside database
    * @param maxRetries total retries for this reader
    * @param read true if this happened while reading and false if while deleting
    * @throws IfsException
    */
   private void temporaryFailure(TemporaryFailureException e, ConnectReaderQueue msg, int maxRetries, boolean read) throws IfsException
   {
      if ( msg == null )
      {
         throw new SystemException("Queued reader message doesn't exist in database");
      }
      String errMsg = e.getMessage();
      if ( clslog.debug ) clslog.debug(e, "Temporary error [&1] during &2 of message:\n&3\n", new Object[]{errMsg, (read?"reading":"deleting"), FndDebug.formatDebugRecord(msg)} );
      msg.errorMessage.setValue(errMsg);
      long cnt = msg.retryCounter.longValue(0L);
      // A retry is granted while the counter is below maxRetries, or while the state is not the
      // matching *_RETRY state. FAILED is set only when both limits are hit. For example, with
      // maxRetries=3, counter 3 and state READ_RETRY, the message goes to READ_FAILED. With
      // counter 3 and state READ_RETRIED, it goes to READ_RETRIED with counter 4.
      if ( cnt < maxRetries || msg.state.getValue()!= (read ? READ_RETRY : DELETE_RETRY) )
      {
         //retry
         msg.retryCounter.setValue( cnt + 1 );
         msg.state.setValue( read ? READ_RETRIED : DELETE_RETRIED );
      }
      else
      {
         //no-more-retry
         msg.state.setValue( read ? READ_FAILED : DELETE_FAILED );
      }
      if ( clslog.debug ) clslog.debug("Saving message:\n&1\n", new Object[]{FndDebug.formatDebugRecord(msg)} );
      connectHandler.saveConnectReaderQueue(msg);
   }


   /**
    * We are processing unexpected error here, raise event and disable reader
    * @param e the exception
    * @param readerName reader entity
    * @param message event message to be raised
    * @param messageId message where error happened
    * @param stopReader if true then stop reader after raising the event
    */
   private void raiseProcessingErrorEvent(Exception e, String readerName, String message, String messageId, boolean stopReader)
   {
      try
      {
         log.error(e, "&1. Reader [&2], message [&3]", new Object[]{message, readerName, messageId} );
         if ( stopReader )
         {
            ConnectFrameworkStorage.disableReader(readerName);
         }
         ConnectFrameworkStorage.raiseReaderProcessingErrorEvent(message, readerName, messageId, stopReader);
      }
      catch(IfsException ex)
      {
         // The wrapper is unchecked so callers in catch blocks need no further handling; it will
         // reach the caller of the processor.
         throw new IfsRuntimeException(ex, "Error while trying to raise event and disable reader");
      }
   }


}
