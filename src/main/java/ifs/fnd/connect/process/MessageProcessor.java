/*
 * Processes one application message: it fills in defaults, parses the input bodies, routes the
 * message to a rule's address lines when it has none, runs those lines in chain-link order, and
 * records the resulting state, queue, subject and error text. One instance is built per message
 * through newMessageProcessor. processMessage is the single entry point; it calls parseInputData,
 * setExecuteAs, route, updateMessage, prepareAddressLines and processAddresses in that order, and
 * these share state through fields such as queue, msgState, procAddr, saveMessage, inputSources,
 * mainSource, mainResp and env. save stores the record, answers a waiting outbound invoke caller
 * through ConnectFrameworkStorage.sendRespAqMessage, and on failure may post a separate
 * APPLICATION_ERROR message that another processor handles. Static helpers expose a message's
 * input body, response body and error text to other classes.
 */
package ifs.fnd.connect.process;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.ApplicationMessageArray;
import ifs.application.applicationmessage.ApplicationMessageHandler;
import ifs.application.applicationmessage.ApplicationMessageHandlerFactory;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.enumeration.ExecuteAsEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.J2EEServerServersConfig;
import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.routing.RouteObject;
import ifs.fnd.connect.routing.Router;
import ifs.fnd.connect.routing.Rule;
import ifs.fnd.connect.senders.ConnectSender;
import ifs.fnd.connect.xml.EnvelopeFactory;
import ifs.fnd.connect.xml.RequestEnvelope;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndTimestamp;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndPlsqlAccess;
import ifs.fnd.sf.storage.FndStorageUtil;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.activation.DataSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance holds mutable state for one message, and that state changes while processMessage
 * runs.
 */
public class MessageProcessor
{
   /**
    * Key of the application-context parameter through which an address processor can return a
    * subject line. processAddresses clears it before and after each address runs.
    */
   private static final String APP_MSG_SUBJECT = "APP_MSG_SUBJECT";

   /**
    * truncateErrorText cuts error texts to this many characters before they are stored on the
    * message or an address line.
    */
   private static final int ERROR_TEXT_MAX_LENGTH = 2000;
   /**
    * Separator placed between collected sender error messages and between collected subject lines.
    */
   private static final String WINDOWS_NEW_LINE = "\r\n";
   /**
    * The queue names below are compared against the working queue field. A null queue field means
    * synchronous processing until save replaces it with DEFAULT.
    */
   private static final String UNROUTED_QUEUE = "UNROUTED";
   private static final String ERROR_QUEUE = "ERROR";
   private static final String DEFAULT_QUEUE = "DEFAULT";
   private static final String TRASHCAN_QUEUE = "TRASHCAN";

   private final Logger log;
   /**
    * Read from ConfigCache once per instance, defaulting to false. When true, a synchronous
    * (queue-less) message is also saved after processing.
    */
   private final boolean saveSyncMsg = ConfigCache.getProperty("ifs.persistSynchronousMessages", false);
   
   private final ApplicationMessage appMsg;
   private final ProcessingContext procCtx;

   /**
    * Taken from the record, or drawn from the database sequence for a new record, before anything
    * else in the constructor.
    */
   private final long msgId;
   private final boolean inbound;
   private final boolean readerResponse;
   /**
    * Working copy of the message state. processAddresses changes only this field; processMessage
    * copies it into appMsg.state when addresses were executed or when processing fails.
    */
   private MessageStateTypesEnumeration.Enum msgState;
   /**
    * Working queue name; null means the message is processed synchronously.
    */
   private String queue;
   private boolean synchronous = false;
   /**
    * True for a message on queue DEFAULT whose processing context is an invoke. Its queue is
    * cleared so it runs synchronously, and save later reports the outcome to the waiting caller.
    */
   private final boolean outboundInvoke;
   /**
    * Creation time of an outbound invoke message in seconds, compared with database time in
    * seconds; 0 for any other message.
    */
   private final long created;
   /**
    * Allowed processing time in seconds for an outbound invoke. The message counts as expired once
    * created + invokeTimeout is below the current database time.
    */
   private final long invokeTimeout;
   /**
    * Set when processMessage finds the timeout already passed, so save neither checks the timeout
    * again nor sends the response to the caller.
    */
   private boolean expired = false;
   /**
    * Whether address lines are executed now. It starts true for a message already in state
    * PROCESSING and becomes true for any message that ends up without a queue. Otherwise lines are
    * only prepared and the message is posted to its queue.
    */
   private boolean procAddr;
   /**
    * Whether processMessage stores the record. The constructor, the synchronous branch, the expiry
    * check and the address failure handlers each adjust it.
    */
   private boolean saveMessage;

   /**
    * Texts of every sender failure met in processAddresses, joined by CRLF; written into the
    * message error text when non-null.
    */
   private transient StringBuilder errMessages = null;
   /**
    * Smallest retry interval in seconds reported by temporary failures, or -1 before the first
    * one. It gives the delay of the retry task for a WAITING message.
    */
   private transient long interval = -1;
   /**
    * Output of the main address of the most recently processed chain-link group; the only input
    * source given to lines of later links.
    */
   private transient AddressProcessor.Data mainResp = null;
   /**
    * First entry of inputSources after TEXT or HTML has been moved to the front. Routing, the
    * request envelope and the copy embedded in an error message all read it.
    */
   private transient AddressProcessor.Data mainSource = null;   
   /**
    * Data objects built from every non-reply body that has no address sequence number, in body
    * order, except for the reordering in setFirstInSource.
    */
   private transient List<DataSource> inputSources = null;   
   /**
    * Built only when an inbound message with a CREATED_FROM value is routed. It is passed to
    * chain-link 1 addresses and used to wrap the XML reply body.
    */
   private RequestEnvelope env = null;
   /**
    * Subject lines returned by address processors through APP_MSG_SUBJECT, joined by CRLF.
    */
   private StringBuilder subject = null;
   
   /**
    * Server context captured when the instance is built; used to exchange the APP_MSG_SUBJECT
    * parameter with address processors.
    */
   private final FndServerContext context = FndServerContext.getCurrentServerContext();
   /**
    * Start time recorded in the PROCESS statistics entry.
    */
   private final long statStartTime = System.currentTimeMillis();   

   /**
    * Message type given to posted error messages. createErrorMessage refuses to build an error
    * message from a message of this type, so a failing error message produces no further error
    * messages.
    */
   private static final String ERR_MESSAGE_TYPE = "APPLICATION_ERROR";

   /**
    * Wraps an in-memory message with the integration logger. If the record has neither objId nor
    * objVersion, the constructor gives it a new ID.
    */
   public static MessageProcessor newMessageProcessor(ApplicationMessage msg) throws IfsException
   {
      return new MessageProcessor(msg, LogMgr.getIntegrationLogger());
   }

   /**
    * Loads a stored message by ID. When complete is false, only the ID, objId, objVersion and
    * queue are queried; otherwise every field except connectQueue is queried. Returns null when no
    * row matches; a null log is replaced by the integration logger.
    */
   public static MessageProcessor newMessageProcessor(long appMsgId, boolean complete, Logger log) throws IfsException
   {
      log = log!=null ? log : LogMgr.getIntegrationLogger();
      ApplicationMessage msg = new ApplicationMessage();
      if (!complete) {
         msg.excludeQueryResults();
         msg.applicationMessageId.include();
         msg.objId.include();
         msg.objVersion.include();
         msg.queue.include();
      }
      else {
         msg.connectQueue.exclude();
      }
      msg.applicationMessageId.setValue(appMsgId);

      ApplicationMessageHandler mHandler = ApplicationMessageHandlerFactory.getHandler();

      // The condition is built from the record that carries only the ID value, so the query
      // returns at most the rows with that ID, and the first one is used.
      FndQueryRecord condition = new FndQueryRecord(msg);
      ApplicationMessageArray arr = mHandler.query(condition);
      if (arr.size() == 0)
         return null;

      return new MessageProcessor(arr.firstElement(), log);
   }

   /**
    * Order matters here. The ID is fetched first because it may mark the record NEW and force
    * RELEASED; the processing context is then created from the record, and the state is read
    * afterwards. Example: queue DEFAULT in an invoke context gives a null queue, outboundInvoke,
    * saveMessage true and created equal to createdDate in seconds. Any other message is saved only
    * when it is inbound, has a queue, or is a reader response.
    */
   private MessageProcessor(ApplicationMessage msg, Logger log) throws IfsException
   {
      this.appMsg = msg;
      this.log = log!=null ? log : LogMgr.getIntegrationLogger();
      msgId = getApplicationMessageId();
      procCtx = ProcessingContext.create(appMsg, this.log);
      msgState = appMsg.state.getValue();
      if (msgState == null) {
         msgState = MessageStateTypesEnumeration.RELEASED;
         appMsg.state.setValue(msgState);
      }
      // A message that is already PROCESSING has its address lines executed in this run, whatever
      // its queue.
      procAddr = msgState==MessageStateTypesEnumeration.PROCESSING;
      // Error text left from an earlier run is cleared, so only errors from this run remain.
      if (!appMsg.errorText.isNull())
         appMsg.errorText.setNull();
      // A missing inbound flag defaults to true, both in the record and in the field.
      Boolean inb = appMsg.inbound.getValue();
      if (inb == null)
         appMsg.inbound.setValue(true);
      inbound = inb==null ? true : inb.booleanValue();
      readerResponse = "CONNECT_READER_RESPONSE".equals(appMsg.messageType.getTrimmedValue());
      queue = appMsg.queue.getTrimmedValue();
      // Clearing the queue makes processMessage treat the outbound invoke as synchronous, so its
      // addresses run immediately.
      if (DEFAULT_QUEUE.equals(queue) && procCtx.isInvoke()) {//null queue marks the outbound invoke message as synchronous
         queue = null;
         outboundInvoke = true;
         saveMessage = true;
         created = appMsg.createdDate.getValue().getTime() / 1000;
         invokeTimeout = appMsg.invokeTimeout.getValue();
      }
      else {
         outboundInvoke = false;
         // A plain outbound message without a queue is not saved by default; processMessage or
         // processAddresses may still switch saving on.
         saveMessage = inbound || queue!=null || readerResponse;
         created = 0;
         invokeTimeout = 0;
      }
   }

   /**
    * A record with neither objId nor objVersion is treated as new. The next value is drawn from
    * the message sequence through a PL/SQL block and stored as both applicationMessageId and
    * seqNo, the record is marked NEW_RECORD and its state is forced to RELEASED. For any other
    * record, a missing applicationMessageId raises SystemException.
    */
   private long getApplicationMessageId() throws IfsException
   {
      if (appMsg.objId.isNull() && appMsg.objVersion.isNull()) {
         if (log.debug)
            log.debug("New ApplicationMessage instance - fetching next ID from a sequence");
         // This means that this is a new record without a unique ID (ObjId) generated, yet.
         // Thus, we will fetch a next ID from the sequence and assign it to the record:
         FndPlsqlAccess plsqlAccess = new FndPlsqlAccess();
         final String stmt = "BEGIN SELECT &AO.FNDCN_MESSAGE_SEQ.nextval INTO :P0 FROM dual;END;";
         FndRecord params = new FndRecord();
         params.add("P0", new FndNumber(), "OUT");
         plsqlAccess.execute(stmt, params);
         FndNumber seqNo = (FndNumber)params.getAttribute("P0");
         if (log.debug)
            log.debug("Fetched SeqNo = &1",seqNo.getValue());

         long appMsgId = seqNo.getValue().longValue();
         appMsg.applicationMessageId.setValue(appMsgId);
         appMsg.seqNo.setValue(appMsgId);// initially it is the same sequence value for both MESSAGE_ID and SEQ_NO
         // The record is marked as a new record so that the handler's later save treats it as
         // such.
         appMsg.setState(FndRecordState.NEW_RECORD);
         msgState = MessageStateTypesEnumeration.RELEASED;
         appMsg.state.setValue(msgState);
         return appMsgId;
      }
      else {
         if (log.debug)
            log.debug("Existing ApplicationMessage instance - fetching ID from record.");

         Long appMsgId = appMsg.applicationMessageId.getValue();
         if (appMsgId == null)
            throw new SystemException("ApplicationMessage record is not NEW, but missing ID");
         return appMsgId;
      }
   }

   /**
    * Marks the message as failed with the given error text and saves it.
    */
   public void setError(String errorText) throws IfsException
   {
      if (log.trace)
         log.trace("Setting error on Application Message [&1]", msgId);
      // The stored queue is read with UNROUTED as its fallback. Only an UNROUTED message moves to
      // ERROR; any other queue is kept, and save then writes it back.
      if (UNROUTED_QUEUE.equals(appMsg.queue.getTrimmedValue(UNROUTED_QUEUE)))
         queue = ERROR_QUEUE;
      msgState = MessageStateTypesEnumeration.Enum.FAILED;
      appMsg.state.setValue(msgState);
      appMsg.errorText.setValue(truncateErrorText(errorText));
      // Because the state is now FAILED, save may also post an error message when error routing is
      // configured.
      save();      
   }   
   
   /**
    * Runs the whole pipeline for one message and returns the same record. It checks expiry, parses
    * input, sets run-as, routes, fills defaults, prepares and executes addresses, then derives
    * state and subject. Every IfsException or RuntimeException is caught here and turned into
    * FAILED with its error text, so the caller gets a record rather than an exception for
    * processing errors. The record is saved only when saveMessage is true, and statistics are then
    * recorded.
    */
   public ApplicationMessage processMessage() throws IfsException
   {
      // Messages in ERROR or TRASHCAN, or in a state other than RELEASED or PROCESSING, are
      // returned unchanged and not saved.
      if (ERROR_QUEUE.equals(queue) || TRASHCAN_QUEUE.equals(queue)) {
         if (log.debug)
            log.debug("Application Message #&1 is in queue '&2'. Nothing to do, returning.",msgId, queue);
            return appMsg; // message with those statuses should not be processed here at all
      }
      else if (msgState != MessageStateTypesEnumeration.RELEASED && msgState != MessageStateTypesEnumeration.PROCESSING) {
         if (log.debug)
            log.debug("Application Message #&1 is in state '&2'. Nothing to do, returning.",msgId, msgState);
            return appMsg; // message with those statuses should not be processed here at all
      }
      if (log.debug)
         log.debug("Processing Application Message #&1:\n&2\n.", msgId, FndDebug.formatDebugRecord(appMsg));

      IfsException ifsEx = null;
      
      try {
         // Example: created 1000, timeout 60, database time 1061. Since 1060 < 1061 the message is
         // expired and the throw below leads to FAILED on queue DEFAULT with saving on. Because
         // expired is set, save then sends no response.
         if (outboundInvoke) {
            // Database time divided by 1000 gives seconds, the same unit as created.
            long currTime = FndStorageUtil.getDatabaseTime().getTime() / 1000;
            if (log.debug)
               log.debug("Checking if outbound invoke message has expired: &1 + &2 < &3",created,invokeTimeout,currTime);
            if ((created + invokeTimeout) < currTime) {
               expired = true;
               saveMessage = true;
               throw new SystemException("Outbound synchronous message has already expired after timeout [&1 sec]",""+invokeTimeout);
            }
         }
         parseInputData();
         setExecuteAs();
         // Routing happens only when the message has no address lines. Lines already present are
         // kept, and the debug branch reports only whether a rule name is recorded.
         if (appMsg.addressLabelList.size() == 0)
            route();
         else if (log.debug) {
            String ruleName = appMsg.routeRuleSeq.getTrimmedValue();
            if (Str.isEmpty(ruleName))
               log.debug("Application Message #&1 is already routed.", msgId);
            else
               log.debug("Application Message #&1 is routed by PLSQLAP using rule [&2].", msgId, ruleName);
         }
         // A queue that is still null after routing means synchronous processing. Addresses run
         // now, and the message is saved only for an outbound invoke or when
         // persistSynchronousMessages is set.
         if (queue == null) {
            synchronous = true;
            procAddr = true;
            saveMessage = outboundInvoke || saveSyncMsg;
         }

         // Defaults are filled in before addresses run, so the record that is processed and later
         // stored carries body types, locale, execute-as, archive flag, external ID and initiator.
         updateMessage();
         prepareAddressLines();
         processAddresses();

         // Example: interval 30 gives nextRetry = now + 30 s. If nextExecutionTime is null or
         // later than that, a one-time task is scheduled at nextRetry; if it is earlier, no extra
         // task is created.
         if (msgState == MessageStateTypesEnumeration.WAITING) {
            Date nextRetry = new Date(System.currentTimeMillis() + interval *1000);
            Date nextJob = appMsg.nextExecutionTime.getValue();
            if (log.debug)
               log.debug("nextRetry=&1, nextJob=&2",nextRetry,nextJob);

            if (nextJob == null || nextRetry.compareTo(nextJob) < 0)
               scheduleOneTimeTask(nextRetry);
         }

         // After executing addresses, a state still at PROCESSING or RELEASED becomes nextState,
         // or FINISHED when nextState is null. FAILED and WAITING set by processAddresses are
         // kept.
         if (procAddr) {
            if (msgState==MessageStateTypesEnumeration.PROCESSING || msgState==MessageStateTypesEnumeration.RELEASED) {
               MessageStateTypesEnumeration.Enum nextState = appMsg.nextState.getValue();
               msgState = nextState != null ? nextState : MessageStateTypesEnumeration.FINISHED;
            }
            if (log.debug)
               log.debug("Setting state of message #&1 to '&2'",msgId,msgState);
            appMsg.state.setValue(msgState);
         }
         if (errMessages != null)
            appMsg.errorText.setValue(truncateErrorText(errMessages.toString()));
         // Error messages keep their own subject. Otherwise a successful synchronous run gets the
         // success text, a message only posted to its queue gets the posted text, and an executed
         // queued message gets the collected address subjects, if any.
         if (!ERR_MESSAGE_TYPE.equals(appMsg.messageType.getTrimmedValue())) {
            if (synchronous && msgState != MessageStateTypesEnumeration.FAILED)
               appMsg.subject.setValue("Message has been successfully executed");
            else if (!procAddr)
               appMsg.subject.setValue("Message " + msgId + " has been posted to queue " + queue);
            else if (subject != null)
               appMsg.subject.setValue(subject.toString());
         }
      }
      catch (IfsException | RuntimeException e) {
         IfsException ex = e instanceof IfsException ? (IfsException)e :
            new SystemException(e,"Runtime exception [&1] when processing message [&2]",e.getMessage(),""+msgId);
         if (queue == null || UNROUTED_QUEUE.equals(queue))
            queue = outboundInvoke ? DEFAULT_QUEUE  : ERROR_QUEUE;
         msgState = MessageStateTypesEnumeration.FAILED;
         appMsg.state.setValue(msgState);
         appMsg.errorText.setValue(getErrorText(ex));
         log.error(ex, "Error while processing message with ID='&1'; setting state to FAILED.", msgId);
         ifsEx = ex;
      }

      // An unsaved synchronous message is still returned with its final state, error text and
      // subject.
      if (saveMessage)
         save();
      
      // The reply body is added only after save, so it is not part of what this run stores. It is
      // built only for a message that was posted rather than executed and that has a request
      // envelope, that is, an inbound message with CREATED_FROM routed in this run.
      if (!procAddr && env != null)
         addNonPersistentBody(ifsEx);
      
      if (log.debug)
         log.debug("Application Message #&1 processed:\n&2\n.",msgId,FndDebug.formatDebugRecord(appMsg));
      
      // When statistics are enabled, the send entry kept by the processing context, if any, is
      // added first, then a PROCESS entry covering the time since this instance was built.
      if (ApplicationMessageStat.isEnabled()) {
         ApplicationMessageStat.Entry sendEntry = procCtx.getSendEntry();
         if (sendEntry != null)
            ApplicationMessageStat.add(sendEntry);
         ApplicationMessageStat.add(new ApplicationMessageStat.Entry(
               msgId, ApplicationMessageStat.Type.PROCESS.name(), null, statStartTime));
      }

      return appMsg;
   }
   
   /**
    * Input bodies are those without addressSeqNo that are not replies. Each becomes an
    * AddressProcessor.Data, which is also a DataSource. BLOB_INFO children in any body's
    * parameters XML are fetched and appended as attachment bodies, unless an address line shows
    * retries or a non-reply BINARY body already exists. Fails when there are no bodies or no input
    * bodies.
    */
   private void parseInputData() throws IfsException
   {
      if (log.debug)
         log.debug("Parsing input data...");
      
      if (appMsg.messageBodies.size() == 0)
         throw new SystemException("Message '&1' has no body",String.valueOf(msgId));
      
      // Positions of the first TEXT and first HTML source. TEXT wins over HTML for the front
      // position; if there is neither, order is unchanged.
      int posTxt = -1;
      int posHtml = -1;
      // The size is taken before the loop, so attachment bodies appended by setRestAttachToBody
      // during the loop are not visited in this pass.
      int size = appMsg.messageBodies.size();
      
      AddressProcessor.Data data = null;
      for (int i=0; i<size; i++) {
         MessageBody body = appMsg.messageBodies(i);
         if (body.addressSeqNo.isNull() && !body.reply.booleanValue(false)) {
            data = new AddressProcessor.Data(body, procCtx, log);
            if (log.debug)
               log.debug("Adding data '&1'",data);
   
            if (inputSources == null)
               inputSources = new ArrayList<>();
            inputSources.add(data);
            
            if (posTxt<0 && data.getType()==ConnectMessage.Type.TEXT)
               posTxt = inputSources.size()-1;
   
            if (posHtml<0 && data.getType()==ConnectMessage.Type.HTML)
               posHtml = inputSources.size()-1;
         }
         
         String parameters = body.parameters.getValue();
         // Only direct children of the root element named BLOB_INFO are used, compared trimmed and
         // case-insensitively; their text content holds the blob lookup values.
         if (parameters != null && !isRetryingMessage(appMsg)) {
            try {
               Document doc = XmlUtil.parseDocument(new InputSource(new StringReader(parameters)));
               Element root = doc.getDocumentElement();
               NodeList ndlist = root.getChildNodes();
               for (int j=0; j<ndlist.getLength(); j++) {
                  Node node = ndlist.item(j);
                  if (node.getNodeName().trim().equalsIgnoreCase("BLOB_INFO") && !isAttachments(appMsg)) {
                     byte[] blobData = getBlobData(node.getTextContent());
                     setRestAttachToBody(blobData);
                  } 
               }
            } catch (IOException ex) {
               log.error("Error while processing address body parameters:", ex);
            }
         }
      }

      if (inputSources == null)
         throw new SystemException("Message '&1' has no body with input data",String.valueOf(msgId));

      // Example: sources [XML, HTML, TEXT] give posTxt 2 and posHtml 1. TEXT is moved to the
      // front, giving [TEXT, XML, HTML], and mainSource is the TEXT data.
      if (posTxt >= 0)
         setFirstInSource(posTxt);
      else if (posHtml >= 0)
         setFirstInSource(posHtml);

      mainSource = (AddressProcessor.Data)inputSources.get(0);
      if (log.debug) {
         StringBuilder buf = new StringBuilder();
         for (DataSource src : inputSources)
            buf.append(src.toString()).append('\n');
         log.debug("Input data sources (#&1):\n&2\n",inputSources.size(),buf);
      }
   }
   
   /**
    * Moves one source to index 0 and keeps the relative order of the others. Index 0 is left as it
    * is.
    */
   private void setFirstInSource(int index)
   {
      if (index == 0)
         return;
      
      DataSource src = inputSources.remove(index);
      inputSources.add(0, src);
   }

   /**
    * Switches run-as to the initiator only when executeAs is INITIATOR and the initiator differs
    * from the current application user. updateMessage, which defaults executeAs to INITIATOR, runs
    * only after this call, so a null value here means no switch in this run.
    */
   private void setExecuteAs()
   {
      ExecuteAsEnumeration.Enum executeAs = appMsg.executeAs.getValue();
      if (executeAs == ExecuteAsEnumeration.INITIATOR) {
         String initiator = appMsg.initiatedBy.getTrimmedValue();
         String currAppUser = FndContext.getCurrentApplicationUser();
         if (log.debug)
            log.debug("Initiator: [&1], current App User: [&2]",initiator,currAppUser);
         if ((initiator!=null) && !initiator.equals(currAppUser)) {
            if (log.debug)
               log.debug("Setting Run As user '&1'",initiator);
            FndContext.getCurrentContext().setRunAs(initiator);
         }
      }
   }
   
   /**
    * Splits the comma-separated BLOB_INFO text into up to four values and passes them in order to
    * ConnectFrameworkStorage.getBlobData. With fewer values, the trailing arguments stay null.
    */
   private byte[] getBlobData(String blobInfoParams) throws IfsException
   {
      String [] paramsArray = new String [4];
      StringTokenizer tokenizer = new StringTokenizer(blobInfoParams, ",");
      int i = 0;
      while (tokenizer.hasMoreElements()){
         paramsArray[i] = (String)tokenizer.nextElement();
         i++;
      }
      return ConnectFrameworkStorage.getBlobData(paramsArray[0], paramsArray[1], paramsArray[2], paramsArray[3]);
   }
   
   /**
    * Routes the message, passing the envelope to the router
    * if the message is inbound and its <code>CREATED_FROM</code> is not empty.
    */
   private void route() throws IfsException
   {
      String createdFrom = appMsg.createdFrom.getTrimmedValue();
      if (inbound && createdFrom != null) {
         // The envelope is parsed from the raw bytes of the main source, and it is flagged as
         // binary when that source is not text.
         byte[] in = mainSource.getData();
         if (in == null)
            throw new SystemException("Message has no data in the body");
         try {
            env = new RequestEnvelope(in, createdFrom, !mainSource.isText(), log);
         }
         catch (IOException e) {
            throw new SystemException(e, "Error while creating an envelope");
         }
         if (log.debug)
            log.debug("Received by the '&1' from source location '&2' and with source name '&3'",
               env.getSourceConnector(),env.getSourceLocation(),env.getSourceName());
         
         String msgFunc = env.getMessFunction();
         String msgType = env.getMessType();
         // messageFunction falls back to the message type when the envelope has no function, and
         // sender falls back to the source connector.
         appMsg.messageFunction.setValue(msgFunc != null ? msgFunc : msgType);
         appMsg.messageType.setValue(msgType);
         
         String sender = env.getSender();
         appMsg.sender.setValue(sender != null ? sender : env.getSourceConnector());
         appMsg.receiver.setValue(env.getReceiver());
         // Route rule candidates stored on the message are passed along with the envelope to the
         // route object.
         route(new RouteObject(env, msgId, appMsg.routeRuleCandidates.getTrimmedValue()));
      } else route(new RouteObject(appMsg)); // Start the routing process by creating a RouteObject but 
      // the routing process wont add any candidate
      // parameters, since the candidates property was not started by the envelope.  
   }

   /**
    * Clears any previous rule, turns content routing off when the main source cannot be content
    * routed, and asks the router held by ConfigCache for a rule. With no rule, it throws
    * ApplicationException with the router's message and type, connector and name as parameters.
    * Rule addresses are appended with seqNo from 0 in rule order, and the queue is reconciled with
    * the rule's queue.
    */
   private void route(RouteObject routeObj) throws IfsException
   {
      if (!appMsg.routeRuleSeq.isNull())
         appMsg.routeRuleSeq.setNull();
      
      String routeType = routeObj.getType();
      boolean contentRoute = true;
      boolean canContentRoute = mainSource.canContentRoute(inbound);
      if (log.debug)
         log.debug("&1bound message of type [&2] can&3 be content routed",(inbound ? "In" : "Out"), mainSource.getType(), (canContentRoute?"":" not"));
      if (!canContentRoute) {
         routeObj.setRouteOnContent(false);
         contentRoute = false;
      }

      if (log.debug)
         log.debug("Trying to &1route message of type '&2':\n&3\n",(contentRoute?"content ":""),routeType,routeObj);
      Router router = ConfigCache.forceInstance().getRouter();
      Router.RouteResult result = router.route(routeObj, log);
      if (log.debug) {
         log.debug("Message #&1 routed. Analyzing result...", msgId);
      }
      // When the route object uses simplified routing, the error text gets a hint, and the same
      // three values fill the message parameters.
      if (result.rule == null) {
         String msg = result.errorMessage;
         if (routeObj.isUsingSimplifiedRouting())
            msg = msg + ". Simplified routing is enabled - it may cause the failure.";
         if (log.debug) {
            log.debug(msg, routeType, routeObj.getSourceConnector(), routeObj.getSourceName());
         }
         throw new ApplicationException(msg, 
               new String []{routeType, routeObj.getSourceConnector(), routeObj.getSourceName()});
      }
      appMsg.routeRuleSeq.setValue(result.rule.getName());
      
      long addrSeqNo = 0;
      for (Rule.Address routeAddr : result.rule.getAddresses()) {
         AddressLabel addr = routeAddr.getAddressLabel();
         addr.seqNo.setValue(addrSeqNo++);
         if (log.debug)
            log.debug("Adding address:\n&1\n",FndDebug.formatDebugRecord(addr));
         appMsg.addressLabelList.add(addr);
      }
      String ruleQueue = result.rule.getQueue();
      String ruleDesc = result.rule.getName();
      // Parsed as ((queue null and inbound or reader response) or queue UNROUTED) and rule queue
      // non-null; in that case the rule queue is adopted. Examples: an outbound message on Q1 with
      // a rule queue of Q2 or null throws; a rule queue of Q1 passes. An outbound message with no
      // queue matching a queued rule throws. An inbound message with no queue and a rule without a
      // queue stays synchronous.
      if ((queue == null && (inbound || readerResponse) || UNROUTED_QUEUE.equals(queue)) && ruleQueue != null) {
         queue = ruleQueue;
      }
      else {
         if (queue == null && ruleQueue != null)
            throw new ApplicationException("Matched routing rule '&1' defines a queue, but routed message #&2 is synchronous", ruleDesc, ""+msgId);
         if (queue != null && !queue.equals(ruleQueue))
            throw new ApplicationException("Matched routing rule '&1' is not defined for queue '&2' that is already defined on message #&3", ruleDesc, queue, ""+msgId);
      }
      if (log.debug)
         log.debug("Found Routing Rule [&1]: '&2'",result.rule.getName(),ruleDesc);
   }
   
   /**
    * Gives every line a chain link: 1, or 2 for response lines when CHAIN_LINK_NO is unset. Every
    * unset main flag becomes false. The list is sorted by link, main flag and sequence, then each
    * link group is checked to have exactly one main line, and a lone line in a group is made main
    * automatically. Inconsistent groups raise SystemException before any address runs.
    */
   private void prepareAddressLines() throws IfsException
   {
      long addrChainLen = 0;
      int size = appMsg.addressLabelList.size();
      AddressLabel addr = null;
      for (int i=0; i<size; i++) {
         addr = appMsg.addressLabelList.get(i);
         long chainLinkNo = addr.chainLinkNo.longValue(0);
         if (chainLinkNo == 0) { // CHAIN_LINK_NO is not set
            // So it always equals either 1 or 2:
            chainLinkNo = addr.response.booleanValue(false) ? 2 : 1;
            addr.chainLinkNo.setValue(chainLinkNo);
         }
         if (chainLinkNo > addrChainLen)
            addrChainLen = chainLinkNo;
         if (addr.mainAddress.isNull())
            addr.mainAddress.setValue(false);
      }
      appMsg.addressLabelList.sort("CHAIN_LINK_NO, MAIN_ADDRESS, SEQ_NO");
      if (log.debug)
         log.debug("Message with address lines sorted according to CHAIN_LINK_NO:\n&1\n", FndDebug.formatDebugRecord(appMsg));
      
      // A group fails when a main line is followed by another line of the same link. Example:
      // links [1,1,2] with no main lines throw at the link change, because group 1 held 2 lines.
      // Links [1,1(main),2] pass, and the lone link-2 line is marked main after the loop.
      AddressLabel prevAddr = null;
      long prevLinkNo = 0;
      boolean prevMainAddr = false;
      int cnt = 1;
      for (int i=0; i<size; i++) {
         addr = appMsg.addressLabelList.get(i);
         // The fallback 1 is not reached here, since the first loop stored a link number on every
         // line.
         long currLinkNo = addr.chainLinkNo.longValue(1);
         if (prevAddr != null) {
            if ((prevLinkNo == currLinkNo) && prevMainAddr)
               throw new SystemException("Several addresses within group &1 marked as main address",""+prevLinkNo);
            if ((prevLinkNo != currLinkNo) && !prevMainAddr) {
               if (cnt != 1)
                  throw new SystemException("No address within group &1 marked as main address",""+prevLinkNo);
               prevAddr.mainAddress.setValue(true);// if there was only 1 address in a group it is automatically main address
            }
            cnt = (prevLinkNo == currLinkNo) ? (cnt + 1) : 1;
         }
         prevAddr = addr;
         prevLinkNo = currLinkNo;
         prevMainAddr = addr.mainAddress.booleanValue(false);
      }
      if (prevAddr != null && !prevMainAddr)
         prevAddr.mainAddress.setValue(true);// if there was only 1 address in a group it is automatically main address

      if (log.debug)
         log.debug("Message #&1 has #&2 addresses grouped in #&3 chain links",msgId,size,addrChainLen);
      // mainResp is reset so that processAddresses starts without output carried over from an
      // earlier run.
      mainResp = null;
   }
   
   /**
    * Clears the line's old error text. It copies the message sender and receiver only into blank
    * fields of the line, and sets the matching organization to "Default" only when it is blank and
    * the message value is non-null.
    */
   private void updateAddressLine(AddressLabel addr, String sender, String receiver) throws IfsException
   {
      addr.errorText.setNull();
      if (sender != null) {
         if (addr.sender.getTrimmedValue() == null)
            addr.sender.setValue(sender);
         if (addr.senderOrganization.getTrimmedValue() == null)
            addr.senderOrganization.setValue("Default");
      }
      if (receiver != null) {
         if (addr.receiver.getTrimmedValue() == null)
            addr.receiver.setValue(receiver);
         if (addr.receiverOrganization.getTrimmedValue() == null)
            addr.receiverOrganization.setValue("Default");
      }
   }
   
   /**
    * Adds the formatted error text, cause chain included, followed by CRLF, so several address
    * failures end up in one message error text.
    */
   private void appendErrorMessage(ConnectSender.SenderFailureException e)
   {
      if (errMessages == null)
         errMessages = new StringBuilder();
      errMessages.append(getErrorText(e)).append(WINDOWS_NEW_LINE);
   }
   
   /**
    * Walks the sorted lines. Every line gets the message sender and receiver and a RELEASED state
    * when it has none, but lines execute only when procAddr is set. Link 1 lines receive all input
    * sources and the envelope; later links receive only mainResp. A permanent failure fails the
    * line and the message, while a temporary one records the shortest retry interval; in both
    * cases later lines are still attempted.
    */
   private void processAddresses() throws IfsException
   {
      String msgSender = appMsg.sender.getTrimmedValue();
      String msgReceiver = appMsg.receiver.getTrimmedValue();
      int size = appMsg.addressLabelList.size();
      AddressLabel addr = null;
      for (int i=0; i<size; i++) {
         addr = appMsg.addressLabelList.get(i);
         updateAddressLine(addr, msgSender, msgReceiver);
         AddressLabelStateEnumeration.Enum addrState = addr.state.getValue();
         if (addrState == null) {
            addrState = AddressLabelStateEnumeration.RELEASED;
            addr.state.setValue(addrState);
         }

         if (procAddr) {
            long chainLinkNo = addr.chainLinkNo.longValue(1);
            boolean isMainAddress = addr.mainAddress.booleanValue(false);
            if (log.debug)
               log.debug("Processing address in chain link [&1]:\n&2\n.",chainLinkNo,FndDebug.formatDebugRecord(addr));
            
            // A transferred line is not run again, but the stored reply body of a main line is
            // reloaded so later links still get input.
            if (addrState == AddressLabelStateEnumeration.TRANSFERRED) {// skip transferred address lines, but get the main response, if any
               if (log.debug)
                  log.debug("Address belongs to chain link [&1], but is transferred; skipping...",chainLinkNo);
               if (isMainAddress) 
                   mainResp = getRespMessageBody(addr.seqNo.longValue(0));
            }
            else if (addrState == AddressLabelStateEnumeration.RETRY || addrState == AddressLabelStateEnumeration.FAILED) {
               // Thrown outside the try block below, so it leaves processAddresses and
               // processMessage marks the whole message FAILED.
               throw new ConnectSender.PermanentFailureException("Inconsistent address line state &1 for message &2", addrState.toString(), String.valueOf(msgId));
            }
            else {
               if (log.debug)
                  log.debug("Address is released and belongs to chain link [&1]; executing...",chainLinkNo);
               try {
                  procCtx.setCurrentAddress(addr);
                  List<DataSource> sources;
                  if (chainLinkNo == 1)
                     sources = inputSources;
                  else {
                     // Without output from the previous link, this line gets an error text and the
                     // method returns. Remaining lines stay unexecuted, and the message state is
                     // not changed here.
                     if (mainResp == null) {
                        if (log.debug)
                           log.debug("Chain link no [&1], but no input from previous link; aborting...",chainLinkNo);
                        addr.errorText.setValue("No output from address line in previous chain link; cannot proceed");
                        return;// aborting, since there is no input from the previous chain link
                     }
                     sources = new ArrayList<>();
                     sources.add(mainResp);
                  }
                  AddressProcessor addrProcessor = new AddressProcessor(addr, procCtx, log);
                  // Clearing the parameter before and after each run keeps a subject set by one
                  // line from being picked up again for the next.
                  context.setAppContextParameter(APP_MSG_SUBJECT, null);
                  // init may return a different source list, and that list is what processData
                  // receives.
                  sources = addrProcessor.init(appMsg, (chainLinkNo == 1 ? env : null), sources);
                  AddressProcessor.Data data = addrProcessor.processData(appMsg, sources);
                  String subj = context.getAppContextParameter(APP_MSG_SUBJECT);
                  if (!Str.isEmpty(subj)) {
                     if (subject == null)
                        subject = new StringBuilder();
                     if (subject.length()>0)
                        subject.append(WINDOWS_NEW_LINE);
                     subject.append(subj);
                  }
                  context.setAppContextParameter(APP_MSG_SUBJECT, null);
                  // Only the main line's output feeds later links; each later group's main line
                  // replaces the previous value.
                  if (isMainAddress) {
                     if (log.debug)
                        log.debug("Main address within chain link group; setting main response:\n&1\n",data);
                     mainResp = data;
                  }
               }
               catch (ConnectSender.PermanentFailureException e) {
                  if (log.debug)
                     log.debug(e, "Address [&1] execution failed permanently.",i);
                  appendErrorMessage(e);
                  if (log.debug)
                     log.debug("Address state set to FAILED");
                  addr.state.setValue(AddressLabelStateEnumeration.FAILED);
                  addr.errorText.setValue(getErrorText(e));
                  msgState = MessageStateTypesEnumeration.FAILED;
                  // Example: a synchronous message whose second line fails permanently moves to
                  // ERROR and is saved. If the first line fails and saving was off, the queue
                  // stays null and nothing is stored.
                  if ((i>0 || saveMessage) && queue==null) {
                     queue = ERROR_QUEUE;
                     saveMessage = true;
                  }
               }
               catch (ConnectSender.TemporaryFailureException e) {
                  if (log.debug)
                     log.debug(e, "Address execution [&1] failed temporarly.",i);
                  appendErrorMessage(e);
                  long iv = e.getRetryInterval();
                  if (log.debug)
                     log.debug("Retry interval for address [&1]: &2",i,iv);
                  // Keeps the smallest interval seen. Example: failures with 60 and then 30 leave
                  // 30.
                  if (interval < 0 || iv < interval)
                     interval = iv;
                  // A temporary failure of the first sorted line of a synchronous message fails
                  // the message outright. Otherwise a positive interval sets WAITING unless the
                  // message is already FAILED, and a synchronous message whose later line failed
                  // moves to DEFAULT and is saved so the scheduled retry can find it. An interval
                  // of 0 leaves the state unchanged.
                  if (i==0 && synchronous)
                     msgState = MessageStateTypesEnumeration.FAILED;
                  else if (interval > 0 && msgState != MessageStateTypesEnumeration.FAILED) {
                     msgState = MessageStateTypesEnumeration.WAITING;
                     if (i>0 && queue==null) {
                        queue = DEFAULT_QUEUE;
                        saveMessage = true;
                     }
                  }
               }
            }
         }
      }
   }
   
   /**
    * Returns the first body whose addressSeqNo equals the line's seqNo, or null. The -1 fallback
    * keeps bodies without an address from matching a non-negative seqNo.
    */
   private AddressProcessor.Data getRespMessageBody(long addrSeqNo) throws IfsException
   {
      for (int i=0; i<appMsg.messageBodies.size(); i++) {
         MessageBody body = appMsg.messageBodies.get(i);
         if (addrSeqNo == body.addressSeqNo.longValue(-1)) 
            return new AddressProcessor.Data(body, procCtx, log);
      }
      return null;
   }
   
   /**
    * Calls the PL/SQL Schedule_One_Time_Task with the message ID and the time; the date formatting
    * only serves the debug line.
    */
   private void scheduleOneTimeTask(Date executionTime) throws IfsException
   {
      if (log.debug) {
         SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         log.debug("Scheduling a task for Application Message ID=#&1 at time: &2",msgId,ft.format(executionTime));
      }
      final String stmt = "BEGIN &AO.App_Message_Processing_API.Schedule_One_Time_Task(:ApplicationMessageId, :ExecutionTime); END;";
      FndPlsqlAccess plsqlAccess = new FndPlsqlAccess();
      FndRecord params = new FndRecord();
      params.add("ApplicationMessageId", msgId, "IN");
      params.add("ExecutionTime", new FndTimestamp("ExecutionTime", executionTime), "IN");
      plsqlAccess.execute(stmt, params);
   }

   /**
    * Gives every body without seqNo a new number after the current maximum. Example: seqNos 1, 3,
    * null, null become 1, 3, 4, 5; with no bodies nothing happens.
    */
   private void updateBodySeq()
   {
      long maxSeqNo = 0;
      int size = appMsg.messageBodies.size();
      for (int i=0; i<size; i++) {
         MessageBody body = appMsg.messageBodies.get(i);
         long seqNo = body.seqNo.longValue(0);
         if (seqNo > maxSeqNo)
            maxSeqNo = seqNo;
      }
      ++maxSeqNo;
      for (int i=0; i<size; i++) {
         MessageBody body = appMsg.messageBodies.get(i);
         if (body.seqNo.isNull())
            body.seqNo.setValue(maxSeqNo++);
      }
   }
   
   /**
    * Replaces a null queue with DEFAULT and numbers new bodies before anything reads them. For an
    * outbound invoke, if the message has not already expired, it checks the timeout once more:
    * expiry turns the message into FAILED, otherwise the state and reply body seqNo, or -1, go to
    * the caller. It then saves through the handler and, for FAILED, may post an error message.
    */
   private void save() throws IfsException
   {
      if (queue == null)
         queue = DEFAULT_QUEUE;
      appMsg.queue.setValue(queue);
      // Numbering runs first so that the reply body found below already carries the seqNo sent to
      // the caller.
      updateBodySeq();
      if (outboundInvoke) {
         MessageBody body = null;
         // A failed message sends no body, so the caller receives -1 as the body sequence.
         if (!(msgState == MessageStateTypesEnumeration.Enum.FAILED))
            body = getResponseBody(appMsg, log);
         if (!expired) {
            long currTime = FndStorageUtil.getDatabaseTime().getTime() / 1000;
            if (log.debug)
               log.debug("Checking if outbound invoke message has expired: &1 + &2 < &3",created,invokeTimeout,currTime);
            if ((created + invokeTimeout) < currTime) {
               long procTime = currTime - created;
               if (log.debug)
                  log.debug("Outbound synchronous - message expired; processed in &1 sec, timeout &2 sec",procTime,invokeTimeout);
               msgState = MessageStateTypesEnumeration.FAILED;
               appMsg.state.setValue(msgState);
               appMsg.errorText.setValue("Outbound synchronous message processed in " + procTime + " sec, which is not within timeout (" + invokeTimeout + " sec)");
            }
            else {
               if (log.debug)
                  log.debug("Outbound synchronous - sending AQ message...");
               ConnectFrameworkStorage.sendRespAqMessage(String.valueOf(msgId), msgState.toString(), (body==null ? -1 : body.seqNo.longValue(-1)));
            }
         }
      }
      if (log.debug)
         log.debug("Saving Application Message #&1 to queue '&2':\n&3\n.", msgId, queue, FndDebug.formatDebugRecord(appMsg));

      ApplicationMessageHandler handler = ApplicationMessageHandlerFactory.getHandler();
      try {
         handler.save(appMsg);
      }
      catch (RuntimeException | IfsException e) {
         log.error(e, "Fatal error while saving Application Message #&1:\n&2\n", msgId, FndDebug.formatDebugRecord(appMsg));
         if (appMsg.objId.isNull() || hasNullMessageBody()) {
            throw e;
         }
         else {
            UUID errId = log.getLastErrorId();
            ConnectFrameworkStorage.setError(appMsg.objId.getValue(), appMsg.objVersion.getValue(), "Fatal error while saving Application Message. See alert log for details: ["+errId+"]");
         }
      }

      // Error routing is controlled by the server configuration. Failures while posting the error
      // message are logged only and never change the outcome of this save.
      if (msgState == MessageStateTypesEnumeration.FAILED) {
         J2EEServerServersConfig srvConfig = ConfigCache.forceInstance().getJ2eeServerConfig();
         if (srvConfig.routeError) {
            ApplicationMessage errMsg = null;
            try {
               errMsg = postErrorMessage(srvConfig.routeErrMaxSize);
               if (log.debug)
                  log.debug("Error Message successfully posted:\n&1\n.", FndDebug.formatDebugRecord(errMsg));
            }
            catch (RuntimeException | IfsException e) {
               log.error(e, "Error while posting Error Message #&1",errMsg==null ? null : errMsg.applicationMessageId);
            }
         }
      }
   }

   /**
    * True when any body lacks an objId.
    */
   private boolean hasNullMessageBody()
   {
      for (int i=0; i<appMsg.messageBodies.size(); i++) {
         MessageBody body = appMsg.messageBodies.get(i);
         if (body.objId.isNull())
            return true;
      }
      return false;
   }
   
   /**
    * Builds the error message and runs it through its own processor, which draws a new ID and
    * routes it. Returns null when the current message is itself an error message.
    */
   private ApplicationMessage postErrorMessage(int maxMsgSize) throws IfsException
   {
      ApplicationMessage errMsg = createErrorMessage(maxMsgSize);
      if (errMsg != null) {
         if (log.debug)
            log.debug("Posting Error Message:\n&1\n.", FndDebug.formatDebugRecord(errMsg));
         errMsg = newMessageProcessor(errMsg).processMessage();
      }
      return errMsg;
   }
   
   /**
    * Builds an ERROR_MESSAGE XML record with the message's key fields under CBR_ names and wraps
    * it as the single input body error.xml. Because that body is not a reply and has no address,
    * the new message's processor uses it as input data. Carriage returns are removed from the
    * subject and error text.
    */
   private ApplicationMessage createErrorMessage(int maxMsgSize) throws IfsException
   {
      if (ERR_MESSAGE_TYPE.equals(appMsg.messageType.getTrimmedValue())) {
         if (log.warning)
            log.warning("Will not create error message from messageType '&1'",ERR_MESSAGE_TYPE);
         return null;
      }
      
      ApplicationMessage errMsg = new ApplicationMessage();
      String msgFunction = appMsg.messageFunction.getTrimmedValue();
      errMsg.sender.setValue("Connect");
      errMsg.subject.setValue("Error message for " + msgId + " | Function: " + msgFunction + " | QUEUE: " + queue);
      errMsg.messageType.setValue(ERR_MESSAGE_TYPE);
      FndAbstractRecord record = new FndRecord("ERROR_MESSAGE");
      addAttribute(record, "CBR_APPLICATION_MESSAGE_ID", msgId);
      addAttribute(record, "CBR_SUBJECT", removeCR(appMsg.subject));
      addAttribute(record, "CBR_MESSAGE_TYPE", appMsg.messageType);
      addAttribute(record, "CBR_MESSAGE_FUNCTION", msgFunction);
      addAttribute(record, "CBR_STATE", msgState.toString());
      addAttribute(record, "CBR_STATE_DATE", appMsg.stateDate);
      addAttribute(record, "CBR_ERROR_TEXT", removeCR(appMsg.errorText));
      addAttribute(record, "CBR_SENDER", appMsg.sender);
      addAttribute(record, "CBR_RECEIVER", appMsg.receiver);
      addAttribute(record, "CBR_EXTERNAL_MESSAGE_ID", appMsg.externalMessageId);
      addAttribute(record, "CBR_OPTIONS", appMsg.options);
      addAttribute(record, "CBR_CREATED_FROM", appMsg.createdFrom);
      addAttribute(record, "CBR_INITIATED_BY", appMsg.initiatedBy);
      addAttribute(record, "CBR_INITIATED", appMsg.initiated);
      addAttribute(record, "CBR_EXECUTE_AS", appMsg.executeAs);
      addAttribute(record, "CBR_LOCALE", appMsg.locale);
      addAttribute(record, "CBR_INBOUND", inbound ? "true" : "false");
      addAttribute(record, "CBR_QUEUE", queue);
      int msgSize = mainSource==null ? 0 : mainSource.getSize();
      if (log.debug)
         log.debug("Message size=&1, Max message size=&2",msgSize,maxMsgSize);
      // The original payload is embedded in CDATA only when its size is between 1 and maxMsgSize -
      // 1 and it is text-like. Example: max 1000 and size 1000 leave it out; a null mainSource
      // gives size 0 and leaves it out too.
      if (msgSize < maxMsgSize && msgSize > 0 && isMainSourceAscii()) {
         StringBuilder buf = new StringBuilder();
         buf.append("<![CDATA[");
         buf.append(Str.bytesUtf8ToString(mainSource.getData(), 0, msgSize));
         buf.append("]]>");
         addAttribute(record, "ORIGINAL_MESSAGE", buf.toString());
      }
      if (log.debug)
         log.debug("Error Message record created:\n&1\n.", FndDebug.formatDebugRecord(record));
      MessageBody errBody = new MessageBody();
      errBody.messageValue.setValue(FndXmlUtil.formatRecord(record, false));
      errBody.bodyType.setValue(BodyTypesEnumeration.XML);
      errBody.name.setValue("error.xml");
      errBody.reply.setValue(false);
      errMsg.messageBodies.add(errBody);

      return errMsg;
   }
   
   /**
    * True for the three source types whose bytes are decoded as UTF-8 text before being embedded
    * in the error record.
    */
   private boolean isMainSourceAscii()
   {
      ConnectMessage.Type type = mainSource.getType();
      return type == ConnectMessage.Type.HTML  
          || type == ConnectMessage.Type.TEXT 
          || type == ConnectMessage.Type.XML;
   }

   /**
    * Each addAttribute overload adds a new attribute under the given name. This one stores the
    * long as an FndNumber built from a double.
    */
   private void addAttribute(FndAbstractRecord record, String name, long value)
   {
      FndRecordInternals.add(record, new FndNumber(name, (double)value));
   }

   private void addAttribute(FndAbstractRecord record, String name, String value)
   {
      FndRecordInternals.add(record, new FndText(name, value));
   }

   /**
    * Copies the trimmed text, so a blank value is stored as its trimmed form.
    */
   private void addAttribute(FndAbstractRecord record, String name, FndText attr)
   {
      FndRecordInternals.add(record, new FndText(name, attr.getTrimmedValue()));
   }

   /**
    * A timestamp is stored as text from Date.toString, and a null date is stored as null.
    */
   private void addAttribute(FndAbstractRecord record, String name, FndTimestamp attr)
   {
      Date value = attr.getValue();
      FndRecordInternals.add(record, new FndText(name, value==null ? null : value.toString())); 
   }

   /**
    * A null enumeration attribute gives a null text; otherwise its toString value is stored.
    */
   private void addAttribute(FndAbstractRecord record, String name, FndEnumeration attr)
   {
      FndRecordInternals.add(record, new FndText(name, attr==null ? null : attr.toString())); 
   }
   
   /**
    * Strips every carriage return from the trimmed value, leaving line feeds.
    */
   private String removeCR(FndText attr)
   {
      return Str.replace(attr.getTrimmedValue(), "\r", "");
   }
   
   /**
    * Builds the immediate reply for the sender. A single JSON body from the Connect gateway gets a
    * JSON object, a single BINARY body gets plain text, and any other message gets an XML envelope
    * built from env. Each form carries either the exception class with its text or the message
    * subject. Example: success with JSON input gives {"message":"Message 42 has been posted to
    * queue Q1"}.
    */
   private void addNonPersistentBody(IfsException ifsEx) throws IfsException
   {
      MessageBody rbody = new MessageBody();
      if (log.debug)
          log.debug("appMsg.createdFrom '&1' with value:\n&2\n &3",("Connect gateway".equals(appMsg.createdFrom.getValue())),(appMsg.messageBodies.size() == 1),("JSON".equals(appMsg.messageBodies.get(0).bodyType.getValue().name())));
      if ("Connect gateway".equals(appMsg.createdFrom.getValue())  
            && appMsg.messageBodies.size() == 1
            &&"JSON".equals(appMsg.messageBodies.get(0).bodyType.getValue().name())) {
         BodyTypesEnumeration.Enum bodyType = BodyTypesEnumeration.JSON;
         rbody.bodyType.setValue(bodyType);
         try {
            JSONObject jsonObject =  new JSONObject();
            byte[] msgValue =  ifsEx != null ?  Str.getUtf8Bytes(jsonObject.put(ifsEx.getClass().getName() , "ReceiveMessage : " + ifsEx.toString()).toString())
                  : Str.getUtf8Bytes(jsonObject.put("message" , appMsg.subject.getTrimmedValue()).toString());
            if (log.debug)
               log.debug("Adding reply body of type '&1' with value:\n&2\n",bodyType,msgValue);
            rbody.messageValue.setValue(msgValue);
         }catch(JSONException e) {
            throw new SystemException(e, "Error while creating response json");
         }
      }
      else if ("Connect gateway".equals(appMsg.createdFrom.getValue())  
            && appMsg.messageBodies.size() == 1
            && "BINARY".equals(appMsg.messageBodies.get(0).bodyType.getValue().name()) ) {
         BodyTypesEnumeration.Enum bodyType = BodyTypesEnumeration.TEXT;
         rbody.bodyType.setValue(bodyType);
         try {
            StringBuilder sb = new StringBuilder();
            byte[] msgValue =  ifsEx != null ?  Str.getUtf8Bytes(sb.append(ifsEx.getClass().getName()).append(":").append("ReceiveMessage : ").append(ifsEx.toString()).toString())
                             : Str.getUtf8Bytes(sb.append("message").append(":").append(appMsg.subject.getTrimmedValue()).toString()); 
            if (log.debug)
               log.debug("Adding reply body of type '&1' with value:\n&2\n",bodyType,msgValue);
            rbody.messageValue.setValue(msgValue);
         }catch(Exception e) {
            throw new SystemException(e, "Error while creating response");
         }
      }
      else {
         BodyTypesEnumeration.Enum bodyType = BodyTypesEnumeration.XML;
         rbody.bodyType.setValue(bodyType);
         try {
            EnvelopeFactory envFactory = EnvelopeFactory.getFactory();
            byte[] msgValue = ifsEx != null ?  envFactory.putErrorIntoAnEnvelope(env,ifsEx.getClass().getName(), "ReceiveMessage : " + ifsEx.toString())
                              : envFactory.putResponseIntoAnEnvelope(env, Str.getUtf8Bytes(appMsg.subject.getTrimmedValue()));
            if (log.debug)
               log.debug("Adding reply body of type '&1' with value:\n&2\n",bodyType,msgValue);
            rbody.messageValue.setValue(msgValue);
         }
         catch (IOException e) {
            throw new SystemException(e, "Error while creating response envelope");
         } 
      }
      // The reply flag separates this body from input bodies in parseInputData and
      // getInputMessage; getResponseBody selects reply bodies.
      rbody.reply.setValue(true);
      appMsg.messageBodies.add(rbody);
   }
   
   /**
    * Fills only missing values: body type XML, locale from the system context or en-US, execute-as
    * INITIATOR, archive false, a random UUID as external ID, and initiation time and user from the
    * database clock and the current application user.
    */
   private void updateMessage() throws IfsException
   {
      int size = appMsg.messageBodies.size();
      for (int i=0; i<size; i++) {
         MessageBody body = appMsg.messageBodies.get(i);
         if (body.bodyType.isNull())
            body.bodyType.setValue(BodyTypesEnumeration.XML);
      }
      if (appMsg.locale.getTrimmedValue() == null) {
         String locale = (String)FndContext.getCurrentSysContext().getAttributeValue("LOCALE");
         appMsg.locale.setValue(Str.isEmpty(locale) ? "en-US" : locale);
      }
      if (appMsg.executeAs.isNull())
         appMsg.executeAs.setValue(ExecuteAsEnumeration.INITIATOR);
      if (appMsg.archive.isNull())
         appMsg.archive.setValue(false);
      if (appMsg.externalMessageId.getTrimmedValue() == null)
         appMsg.externalMessageId.setValue(UUID.randomUUID().toString());
      String user = appMsg.initiatedBy.getTrimmedValue();
      if (user == null) {
         appMsg.initiated.setValue(getDatabaseServerCurrentDate());
         appMsg.initiatedBy.setValue(FndContext.getCurrentApplicationUser());
      }
   }
   
   /**
    * Appends the fetched blob as a non-reply BINARY body named Attachment. The extension follows
    * the detected type, .BIN for any other detected type, and none when detectType returns null.
    */
   private void setRestAttachToBody(byte[] blobInfo) throws IfsException
   {
      ConnectMessage.Type type = ConnectMessage.detectType(blobInfo, null, null, log);
      String attachName = "Attachment";
      MessageBody body = new MessageBody();
      body.messageValue.setValue(blobInfo);
      body.bodyType.setValue(BodyTypesEnumeration.BINARY);
      
      if (type != null) {
         // Set the file extension based on the type
         switch (type) {
            case ZIP:attachName = attachName + ".ZIP";
               break;
            case PDF:attachName = attachName + ".PDF";
               break;
            case GZIP:attachName = attachName + ".GZ";
               break;
            case BMP:attachName = attachName + ".BMP";
               break;
            case JPEG:attachName = attachName + ".JPEG";
               break;
            case TIFF:attachName = attachName + ".TIFF";
               break;
            case MSDOC:attachName = attachName + ".DOC";
               break;
            case XLS:attachName = attachName + ".XLS";
               break;
            case XML:attachName = attachName + ".XML";
               break;
            case HTML:attachName = attachName + ".HTML";
               break;
            case TEXT:attachName = attachName + ".TXT";
               break;
            case JSON:attachName = attachName + ".JSON";
               break;
         default:
            attachName = attachName + ".BIN";
            break;
         }
      }
      body.name.setValue(attachName);
      body.reply.setValue(false);
      appMsg.messageBodies.add(body);
   }
   
   /**
    * True as soon as any address line has retriedCount above 0; a line with a null count carries
    * over the previous line's value of 0.
    */
   private boolean isRetryingMessage(ApplicationMessage msg)
   {
      boolean retry = false;
      int size = msg.addressLabelList.size();
      AddressLabel addr = null;
      long retriedCount = 0;
      for (int i=0; i<size; i++) {
         addr = msg.addressLabelList.get(i);
         if (!addr.retriedCount.isNull())
            retriedCount = addr.retriedCount.getValue();
         if (retriedCount > 0) {
            retry = true;
            break;
         }
      }
      return retry;
   }
   
   /**
    * True when any non-reply body has type BINARY. This includes an attachment added for an
    * earlier BLOB_INFO node, so later BLOB_INFO nodes are not fetched. A null type compares as the
    * text "null".
    */
   private boolean isAttachments(ApplicationMessage msg)
   {
      boolean isAttach = false;
      int size = msg.messageBodies.size();
      for (int i=0; i<size; i++) {
         MessageBody body = appMsg.messageBodies.get(i);
         BodyTypesEnumeration.Enum bodyType = body.bodyType.getValue();
         String bdType = String.valueOf(bodyType);
         Boolean reply = body.reply.booleanValue(false);
         String replyVal = reply.toString();
         if (replyVal.equalsIgnoreCase("false") && bdType.equalsIgnoreCase("BINARY")) 
            isAttach = true;
      }
      return isAttach;
   }
   
   /**
    * Requires exactly one body without addressSeqNo. Unlike parseInputData, reply bodies count
    * too, and none or several raise SystemException.
    */
   public static MessageBody getInputMessage(ApplicationMessage msg) throws IfsException
   {
      if (msg.messageBodies.size() == 0)
         throw new SystemException("Message '&1' has no body",String.valueOf(msg.applicationMessageId.getValue()));

      MessageBody inBody = null;
      int size = msg.messageBodies.size();
   
      for (int i=0; i<size; i++) {
         MessageBody body = msg.messageBodies(i);
         if (body.addressSeqNo.isNull()) {
            if (inBody != null)
               throw new SystemException("Message '&1' has several bodies with input data",String.valueOf(msg.applicationMessageId.getValue()));            
            inBody = body;
         }
      }

      if (inBody == null)
         throw new SystemException("Message '&1' has no bodies with input data",String.valueOf(msg.applicationMessageId.getValue()));

      return inBody;
   }

   /**
    * Falls back to a generic text when there is no line or the line has no error text.
    */
   private static String getAddrErrorMessage(AddressLabel addr)
   {
      String errMsg = addr==null ? null : addr.errorText.getTrimmedValue();
      return errMsg!=null ? errMsg : "Message has execution error";
   }
   
   static String getMainAddrErrorMessage(ApplicationMessage appMsg, Logger log)
   {
      return getAddrErrorMessage(findResponseAddress(appMsg, log));
   }
   
   /**
    * Picks the main line with the strictly highest chain link; on a tie, the first one in list
    * order wins. A missing link counts as 1, and the result is null when no line is main.
    */
   private static AddressLabel findResponseAddress(ApplicationMessage appMsg, Logger log)
   {
      int size = appMsg.addressLabelList.size();
      long maxChainLinkNo = 0;
      AddressLabel addr;
      AddressLabel respAddr = null;// It becomes main response after the chain is executed successfully:
      for (int i=0; i<size; i++) {
         addr = appMsg.addressLabelList.get(i);
         if (addr.mainAddress.booleanValue(false)) {// find main address in highest chain link no group:
            long chainLinkNo = addr.chainLinkNo.longValue(1);
            if (chainLinkNo > maxChainLinkNo) {
               maxChainLinkNo = chainLinkNo;
               respAddr = addr;
            }
         }
      }
      if (log.debug)
         log.debug("Found response address (main in last chain link):\n&1\n",FndDebug.formatDebugRecord(respAddr));
      return respAddr;
   }
   
   /**
    * The response line must be TRANSFERRED or RELEASED, otherwise its error text is thrown. The
    * first reply body that has no seqNo yet, or whose addressSeqNo equals the line's seqNo, is
    * returned. With no response line the target stays -1, and bodies lacking addressSeqNo read as
    * -2, so only unnumbered reply bodies can match.
    */
   static MessageBody getResponseBody(ApplicationMessage appMsg, Logger log) throws IfsException
   {
      AddressLabel respAddr = findResponseAddress(appMsg, log);
      if (log.debug)
         log.debug("Found response address (main in last chain link):\n&1\n",FndDebug.formatDebugRecord(respAddr)); 
      long addrSeqNo = -1; // initially set to the value that cannot occur as SEQ_NO    
      if (respAddr != null) {
         AddressLabelStateEnumeration.Enum state = respAddr.state.getValue();
         if (state != AddressLabelStateEnumeration.TRANSFERRED && state != AddressLabelStateEnumeration.RELEASED) {
            throw new ApplicationException(getAddrErrorMessage(respAddr));
         }
         addrSeqNo = respAddr.seqNo.longValue(-1);
      }
      int size = appMsg.messageBodies.size();
      for (int i=0; i<size; i++) {
         MessageBody body =  appMsg.messageBodies.get(i);
         if (log.debug)
            log.debug("Checking body (&1):\n&2\n",i,FndDebug.formatDebugRecord(body));
         if (body.reply.booleanValue(false) // message body is marked as response
               && (body.seqNo.isNull() || body.addressSeqNo.longValue(-2) == addrSeqNo) // either seqNo is not assigned yet or it belongs to the required address
         ) {
            if (log.debug)
               log.debug("Found correct body; returning...");
            return body;
         }
      }
      return null;
   }

   /**
    * Appends each cause's class and message, separated by line breaks, except for application
    * exceptions. It is then cut to 2000 characters, so long chains lose their tail.
    */
   public static String getErrorText(IfsException e)
   {
      StringBuilder buf = new StringBuilder();
      buf.append(e.getMessage());
      // Do not brake alert messages by exception causes, if it is ApplicationException.
      // In this case there is no need to analyze the reason, besides of the message itself
      if (!isApplicationException(e)) {
         Throwable cause = e;
         while ((cause = cause.getCause()) != null)
            buf.append(" ").append(IfsConstants.LINE_SEPARATOR)
               .append("Caused by: ").append(cause.getClass().getName())
               .append(": ").append(cause.getMessage());
      }
      return truncateErrorText(buf.toString());
   }
   
   /**
    * Also counts a sender failure whose direct cause is an ApplicationException.
    */
   private static boolean isApplicationException(IfsException e)
   {
      return e instanceof ApplicationException || (e instanceof ConnectSender.SenderFailureException && e.getCause() instanceof ApplicationException);
   }
   
   private static String truncateErrorText(String text)
   {
      if (text!=null && text.length()>ERROR_TEXT_MAX_LENGTH)
         text = text.substring(0, ERROR_TEXT_MAX_LENGTH);
      return text;
   }

   /**
    * Decodes the bytes with the platform default charset before replacing characters.
    */
   public static String replaceInvalidCharacters(byte[] data)
   {
      if (data == null)
         return null;
      return replaceInvalidCharacters(new String(data));
   }
   
   public static String replaceInvalidCharacters(String in)
   {
      if (in == null)
         return null;
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < in.length(); i++) {
         Character ch = in.charAt(i);
         out.append((ch == '\t' || ch == '\n' || ch == '\r' || (ch > 31 && ch < 127) ||(ch > 159 && ch < 256)) ? ch : '.');
      }
      return out.toString();
   }

   /**
    * Reads SYSDATE through a PL/SQL block, so the time comes from the database clock rather than
    * the application server.
    */
   public static Date getDatabaseServerCurrentDate() throws IfsException
   {
      FndPlsqlAccess plsqlAccess = new FndPlsqlAccess();
      final String stmt = "BEGIN SELECT SYSDATE INTO :CURRENT_TIMESTAMP FROM dual;END;";
      FndRecord params = new FndRecord();
      params.add("CURRENT_TIMESTAMP", new FndTimestamp(), "OUT");
      plsqlAccess.execute(stmt, params);
      FndTimestamp currentTime = (FndTimestamp)params.getAttribute("CURRENT_TIMESTAMP");       
      return currentTime.getValue();
   }
}
