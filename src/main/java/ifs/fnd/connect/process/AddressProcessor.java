/*
 * Prepares one address's outgoing data and turns the sender's reply into a stored reply body. The
 * constructor gets a ConnectSender from the processing context. init then reads the address
 * settings into fields and rewrites the first input source through prepareInputData, which sets
 * the application context, applies the envelope, transformers, BinaryParameter wrapping and zip.
 * init also decodes a HEX_TEXT_FORMAT prefix, initialises the sender and appends print
 * attachments. processData reads the fields init set, so it must run after init: it sends the
 * sources and unwraps, detects, recodes, extracts, transforms and optionally envelopes the reply.
 * It then appends the reply as a MessageBody and returns it as Data.
 */
package ifs.fnd.connect.process;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender;
import ifs.fnd.connect.senders.addrcfg.AddressSenderConfig;
import ifs.fnd.connect.views.BinaryParameter;
import ifs.fnd.connect.xml.EnvelopeFactory;
import ifs.fnd.connect.xml.RequestEnvelope;
import ifs.fnd.connect.xml.ResponseEnvelope;
import ifs.fnd.connect.xml.TransformerFactory;
import ifs.fnd.connect.xml.XMLUtil;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Prepares input data for an address, sends it and
 * returns the processed response as a Data object.
 */
public class AddressProcessor
{
   /**
    * One factory instance serves both the request transformers in prepareInputData and the
    * response transformers in processData.
    */
   private TransformerFactory trFactory = TransformerFactory.getTransformerFactory();
   /**
    * processData treats a reply whose first byte is this value and whose last byte is
    * END_BUFFER_MARKER as binary, without running content detection.
    */
   private static final int BEGIN_BUFFER_MARKER = 0x1B;
   private static final int END_BUFFER_MARKER = 0x1A;

   // structure representing input data
   public static final class Data extends ConnectMessage implements DataSource
   {
      /**
       * A body name beginning with this prefix carries an embedded file name; the trimmed name
       * "FILENAME: report.pdf" yields "report.pdf" by cutting the prefix and trimming again.
       */
      private static final String FILENAME_PREFIX = "FILENAME:";
      /**
       * Null when the Data was built from raw bytes; setData writes through to the stored message
       * value only when this is set.
       */
      private final MessageBody body;

      /**
       * Copy that keeps id, body, type, content type, name and the same parameterMap reference,
       * replacing only the bytes, so init can alter data without touching the caller's source.
       */
      private Data(Data other, byte[] data)
      {
         super(other.id);
         body = other.body;
         this.data = data;
         type = other.type;
         contentType = other.contentType;
         name = other.name;
         parameterMap = other.parameterMap;
      }

      Data(MessageBody body, ProcessingContext ctx, Logger log) throws IfsException
      {
         // The id joins message id and body sequence number, for example message 42 body 3 gives
         // "42:3".
         super(body.applicationMessageId.getValue() + ":" + body.seqNo.getValue());
         this.body = body;
         if (log.debug)
            log.debug("Creating Data from MessageBody:\n&1\n", FndDebug.formatDebugRecord(body));

         // The binary value wins; MESSAGE_TEXT is used only when the value is null and is then
         // stored as UTF-8 bytes.
         data = body.messageValue.getValue();
         // If no data in MESSAGE_VALUE then get it from MESSAGE_TEXT
         if (data == null)
         {
            String text = body.messageText.getValue();

            if (text != null)
               data = Str.getUtf8Bytes(text);
         }

         // extract embedded name...
         String bname = body.name.getTrimmedValue();
         // Only a prefixed name yields a file name here; a plain name leaves fName null and is
         // later kept as the body's name.
         String fName = bname != null && bname.startsWith(Data.FILENAME_PREFIX) ?
            bname.substring(Data.FILENAME_PREFIX.length()).trim() : null;

         String mime = null;

         // extract the type first from MessageBody
         BodyTypesEnumeration.Enum bodyType = body.bodyType.getValue();
         // First guess of the type from the stored body type and the bytes, possibly null or
         // UNKNOWN when neither says enough.
         Type dType = Data.convertType(bodyType, data);

         // check for FILE_PATH if no data
         if (data == null)
         {
            // Reached only when neither value nor text held data: a non-empty FILE_PATH is loaded
            // as an attachment whose mime and attachment type replace the earlier guesses, and
            // whose file name is used unless an embedded name was found. The loaded bytes are
            // written back into the body's message value.
            String filePath = body.filePath.getTrimmedValue();
            if (!Str.isEmpty(filePath))
            {
               PrintAttachments.DocDesc docDesc = PrintAttachments.createAttachment(ctx, null, filePath, log);
               data = docDesc.data;
               mime = docDesc.mime;
               if (fName == null)
                  fName = docDesc.fileName;
               dType = docDesc.attachmentType;

               // set the value for sure, the next send will do better with it
               body.messageValue.setValue(data);
            }
         }

         // set name of the body if missing
         if (fName != null && (bname == null || bname.startsWith(Data.FILENAME_PREFIX)))
         {
            // The body name is replaced when it was missing or carried the FILENAME: prefix, so
            // the stored name becomes the bare file name; a plain existing name is never
            // overwritten.
            if (log.debug)
               log.debug("Setting MessageBody name [&1]", fName);

            body.name.setValue(fName);
         }

         // now we can try to recognize data
         if (dType == null || dType == Type.UNKNOWN || dType == Type.BIN)
            dType = detectType(dType, log);

         // store the detected value
         if (bodyType == null || bodyType == BodyTypesEnumeration.BINARY)
         {
            // Only a missing or BINARY body type is replaced with the detected one, so an
            // explicitly stored non-binary type stays as given.
            BodyTypesEnumeration.Enum newType = Data.convertType(dType);

            if (log.debug)
               log.debug("Setting MessageBody type [&1]", newType);
            body.bodyType.setValue(newType);
         }

         name = fName;
         type = dType;
         // A mime type is known only from the file path branch; every other case reports
         // application/octet-stream.
         contentType = mime != null ? mime : "application/octet-stream";

         // read parameters
         String parameters = body.parameters.getValue();
         // PARAMETERS holds XML whose root's direct children become map entries keyed by node name
         // with their text content. Whitespace between elements is also a child and is stored
         // under the DOM name "#text". An IOException is only logged, leaving no parameters, and
         // construction continues.
         if (parameters != null)
         {
            try
            {
               Document doc = XmlUtil.parseDocument(new InputSource(new StringReader(MessageProcessor.replaceInvalidCharacters(parameters))));
               Element root = doc.getDocumentElement();
               NodeList ndlist = root.getChildNodes();
               for (int i = 0; i < ndlist.getLength(); i++)
               {
                  Node node = ndlist.item(i);
                  parameterMap.put(node.getNodeName(), node.getTextContent());
               }
            } catch (IOException ex)
            {
               log.error("Error while processing address body parameters:", ex);
            }
         }

         debugData(log);
      }

      /**
       * Raw form with no backing body; the file name serves as both id and name and may be null.
       */
      Data(Type type, byte[] data, String mime, String fileName)
      {
         super(fileName);
         this.body = null;
         this.type = type;
         this.data = data;
         contentType = mime;
         this.name = fileName;

         debugData(LogMgr.getIntegrationLogger());
      }

      /**
       * Used for the reply in processData: the type is derived from the body type and bytes, the
       * mime is application/octet-stream and there is no name.
       */
      private Data(BodyTypesEnumeration.Enum type, byte[] data)
      {
         this(Data.convertType(type, data), data, "application/octet-stream", null);
      }

      @Override
      public InputStream getInputStream() throws IOException
      {
         // Each call returns a fresh stream over the same array, so the source can be read more
         // than once; no data is an IOException rather than an empty stream.
         if (data == null)
            throw new IOException("No data found");

         return new ByteArrayInputStream(data);
      }

      @Override
      public OutputStream getOutputStream() throws IOException
      {
         // The source is read-only; any attempt to write fails at once.
         throw new UnsupportedOperationException("Operation not supported.");
      }

      void setData(byte[] data)
      {
         // Keeps a body-backed Data and its stored message value in step, using the internal
         // setter.
         this.data = data;
         if (body != null)
            FndAttributeInternals.internalSetValue(body.messageValue, data);
      }

      boolean canContentRoute(boolean inbound)
      {
         // XML can be content-routed in both directions; TEXT and JSON only on the inbound side.
         return type == Type.XML ||
                (inbound && type == Type.TEXT) || (inbound && type == Type.JSON);
      }
   } // class Data

   /**
    * Created once per processor; init configures it (compress, encoding, address) and processData
    * sends through it.
    */
   private final ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig> sender;
   private final AddressLabel addr;

   private final Logger log;
   private final ProcessingContext procCtx;

   /**
    * Either handed to init or created lazily in prepareInputData; processData later wraps the
    * reply in it, and its source name names the zip entry.
    */
   private transient RequestEnvelope env = null;
   /**
    * When true, a text reply is put into the request envelope before it is stored.
    */
   private transient boolean envelopeResponse = false;

   /**
    * A non-empty name means the request is put into that envelope and an XML reply is unwrapped
    * from it.
    */
   private transient String envName = null;
   /**
    * Both lists are empty arrays when the address names no transformer, and null until init has
    * run.
    */
   private transient String[] transformers = null;
   private transient String[] respTransformers = null;

   /**
    * Failing to obtain a sender is a permanent failure, so no processor exists without one.
    */
   AddressProcessor(AddressLabel addr, ProcessingContext procCtx, Logger log)
      throws ConnectSender.PermanentFailureException
   {
      this.addr = addr;

      this.log = log;
      this.procCtx = procCtx;

      sender = ConnectSender.getSender(procCtx, log);
   }

   /**
    * Expects at least one input source. Returns the list to send, which is the caller's own list
    * unless the first source was replaced or attachments were added; in those cases a new list is
    * built, so the caller's list is never changed.
    */
   List<DataSource> init(ApplicationMessage appMsg, RequestEnvelope reqEnv, List<DataSource> inputSources)
      throws ConnectSender.PermanentFailureException
   {
      if (log.debug)
         log.debug("Initiating AddressProcessor...");

      // retrieve various address parameters
      envName = addr.envelope.getTrimmedValue();
      env = reqEnv;
      envelopeResponse = addr.envelopeResponse.booleanValue(false);
      transformers = getTransformerList(addr.transformer);
      respTransformers = getTransformerList(addr.responseTransformer);
      // Compression defaults to off and the encoding to UTF-8 when the address leaves them empty.
      sender.setCompress(addr.zip.getValue(false));
      sender.setEncoding(addr.encoding.getTrimmedValue("UTF-8"));

      if (log.debug)
         log.debug("Preparing input data...");

      // prepare input data
      List<DataSource> newSources = inputSources;
      // Only the first source is prepared, and only when it is a Data; other sources pass through
      // untouched.
      DataSource source = inputSources.get(0);
      if (source instanceof Data)
      {
         Data inData = (Data)source;
         if (inData.data == null)
         {
            if (log.debug)
               log.debug("Input data is null");
         }
         else
         {
            if (log.debug)
               log.debug("Processing input data:\n&1\n.", MessageProcessor.replaceInvalidCharacters(inData.data));

            boolean modified = false;
            byte[] prepData = prepareInputData(appMsg, inData);
            // prepareInputData returns the very same array when nothing altered the bytes (text
            // without transformers, a known envelope or enveloping, and no zip), so an identity
            // test is enough to decide whether a copy is needed.
            if (prepData != inData.data)
            {
               inData = new Data(inData, prepData);
               modified = true;
            }
            // The XML source data is recorded after preparation and before hex decoding.
            if (inData.type == ConnectMessage.Type.XML)
               procCtx.setSourceData(inData.data);           

            // Decoded only to look for the 16-character HEX_TEXT_FORMAT: prefix, matched
            // case-insensitively; the remainder after it is turned into bytes.
            String str = new String(inData.data);

            // handle data prefixed with "HEX_TEXT_FORMAT:"
            if (str.length() >= 16 && str.substring(0, 16).equalsIgnoreCase("HEX_TEXT_FORMAT:"))
            {
                try 
                {
                    // Copy first so decoding never changes the caller's Data; here prepData is
                    // still the original array.
                    if(!modified)
                    {
                        inData = new Data(inData, prepData);
                        modified = true;
                    }
                    inData.data = FndUtil.fromHexText(str.substring(16));
                } 
                catch (IOException ioe)
                {
                    throw new ConnectSender.PermanentFailureException(ioe, "Error while converting data from HEX.");
                }
            }

            // The replacement Data goes first and the remaining sources follow in their original
            // order.
            if (modified)
            {
               newSources = new ArrayList<>();
               newSources.add(inData);
               for (int i = 1; i < inputSources.size(); i++)
                  newSources.add(inputSources.get(i));
            }
         }
      }

      if (log.debug)
         log.debug("Initiating Connect Sender...");

      // Runs after preparation because getAddressConfig below depends on it, while
      // prepareInputData only set flags such as SOAP on the sender.
      sender.init(addr);

      // also try to create attachments if any, presumably filepath got prepared in input data
      String filePath = sender.getAddressConfig().getOption("FILEPATH", null);
      // Attachments from the FILEPATH option are appended after the sources and are skipped when
      // there is nothing to send.
      if (filePath != null && !newSources.isEmpty())
      {
         List<DataSource> printAttachments = PrintAttachments.createAttachments(procCtx, filePath, log);

         if (!printAttachments.isEmpty())
         {
            // Copy before appending so the caller's list stays as it was.
            if (newSources == inputSources)
            {
               newSources = new ArrayList<>();
               newSources.addAll(inputSources);
            }

            newSources.addAll(printAttachments);
         }
      }

      return newSources;
   }

   Data processData(ApplicationMessage appMsg, List<DataSource> inputSources)
      throws ConnectSender.SenderFailureException
   {
      if (log.debug)
         log.debug("Processing #&1 input sources...", inputSources.size());

      if (inputSources == null || inputSources.isEmpty())
         throw new ConnectSender.PermanentFailureException("Message has no input data");

      // Application context and connect handler are initialised before sending; a handler failure
      // is permanent and reports the message id, or 0 when there is none.
      procCtx.initiateApplicationContext();

      try
      {
         procCtx.initiateConnectHandler();
      }
      catch (IfsException e)
      {
         long msgId = appMsg.applicationMessageId.getValue(0L);
         log.error(e, "Error while initiatiing FndConnectHandler for message ID #&1", msgId);
         throw new ConnectSender.PermanentFailureException(e, "Error while initiatiing FndConnectHandler for message ID #&1.", String.valueOf(msgId));
      }

      // now get a response
      byte[] inData = sender.send(inputSources, addr);

      if (log.debug)
         log.debug("Sender response:\n&1\n", inData);

      try
      {
         ConnectMessage.Type respType = null;
         // An inbound sender may reply with a BinaryParameter record; its payload replaces the
         // reply and respType stays null so the payload's own type is detected.
         if (sender.isInbound() && isBinaryParameter(inData))
         {
            BinaryParameter binParam = new BinaryParameter();
            FndXmlUtil.parseRecord(inData, binParam);
            inData = binParam.getData();
            if (log.debug)
               log.debug("BinaryParameter view detected - data extracted");
         }
         else
            respType = sender.getResponseType();

         // try to find it out
         if (respType == null)
         {
            // Marker-framed replies are binary by definition; anything else goes through content
            // detection labelled with the message id.
            if (inData != null && inData.length > 0 && inData[0] == BEGIN_BUFFER_MARKER && inData[inData.length - 1] == END_BUFFER_MARKER)
               respType = ConnectMessage.Type.BIN;
            else
               respType = Data.detectType(inData, "APPMSG:" + procCtx.getApplicationMessageId(), null, log);
         }

         if (log.debug)
            log.debug("Detected message type [&1]", respType);

         // all text data must be in UTF8
         boolean isText = Data.isText(respType);
         if (isText)
            inData = XMLUtil.recode2Utf8(inData, sender.getDefRespEncoding());

         // The response envelope is removed before the response transformers, so they see the
         // inner content.
         inData = extractResponseEnvelopeIfXml(inData, respType);

         // transform response data if needed
         if (respTransformers.length > 0)
         {
            if(inData != null)
            {
               // Text results are re-detected after each step. Once a transformer yields a
               // non-text type, the remaining transformers work on raw bytes. The
               // ifs.extractEnvelopAfterTransform property, false by default, strips the envelope
               // again after each text transformation.
               for (String transformer : respTransformers)
               {
                  if (isText)
                  {
                     String inDataStr = trFactory.transform(Str.bytesUtf8ToString(inData), transformer, log);
                     inData = Str.getUtf8Bytes(inDataStr);
                     // type may be changed by the transformer
                     respType = Data.detectType(inData, "APPMSG:" + procCtx.getApplicationMessageId(), null, log);

                     // sometimes desired to give envelope response to the transformer then extract the envelope
                     boolean extractEnvelopAfterTransform = ConfigCache.getProperty("ifs.extractEnvelopAfterTransform", false);
                     if (extractEnvelopAfterTransform)
                     {
                        inData = extractResponseEnvelopeIfXml(inData, respType);
                     }

                     // Recomputed so that the next transformer and the enveloping below follow the
                     // type the last transformer produced.
                     isText = Data.isText(respType);
                  }
                  else
                  {
                     inData = trFactory.transform(inData, transformer, log);
                  }
               }
            }
            else
               log.debug("nothing to transform");
         }

         // if data is text and response envelope is expected then put data into envelope
         if (isText && envelopeResponse && env != null)
         {
            // Only a text reply is wrapped, and only when the address asks for it and a request
            // envelope exists; the result is XML whatever the type was before.
            if (log.debug)
               log.debug("Putting response data into envelope:\n&1\n", inData);
            inData = EnvelopeFactory.getFactory().putResponseIntoAnEnvelope(env, inData);
            respType = ConnectMessage.Type.XML;
         }

         // The reply body points at this address through its sequence number and is flagged as a
         // reply.
         MessageBody body = new MessageBody();
         body.messageValue.setValue(inData);

         Long addrSeqNo = addr.seqNo.getValue();
         body.addressSeqNo.setValue(addrSeqNo);
         BodyTypesEnumeration.Enum bodyType = Data.convertType(respType);
         body.bodyType.setValue(bodyType);
         body.reply.setValue(true);
         if (log.debug)
         {
            log.debug("Adding reply Message Body of type '&1' pointing to address #&2:\n&3\n", bodyType, addrSeqNo, FndDebug.formatDebugRecord(body));
         }
         // The reply becomes part of the message that was passed in, so the caller sees it in
         // messageBodies.
         appMsg.messageBodies.add(body);

         // The returned Data has no backing body, so a later setData on it does not change the
         // stored reply body.
         return new Data(bodyType, inData);
      }
      catch (ConnectSender.SenderFailureException e)
      {
         // Sender failures keep their own kind; only IO and IFS errors are turned into permanent
         // failures below.
         throw e;
      }
      catch (IOException | IfsException e)
      {
         // The id falls back to 0 when the message has none, and the raw reply is logged with the
         // error.
         long msgId = appMsg.applicationMessageId.getValue(0L);
         log.error(e, "Error while storing response data for message ID #&1:\n&2\n.", msgId, inData);

         throw new ConnectSender.PermanentFailureException(e, "Error while storing response for message ID #&1.", String.valueOf(msgId));
      }
   }

   private byte[] extractResponseEnvelopeIfXml(byte[] inData, ConnectMessage.Type respType) throws IOException, IfsException
   {
      // extract the envelope if any
      if (ConnectMessage.Type.XML.equals(respType) && !Str.isEmpty(envName))
      {
         // Only XML with a configured envelope name is unwrapped; the content comes back
         // re-encoded as UTF-8, and other input is returned as the same array.
         ResponseEnvelope responseEnvelope = new ResponseEnvelope(envName, inData, log);
         inData = Str.getUtf8Bytes(responseEnvelope.getContent());
      }
      return inData;
   }

   // method prepares input data according
   // the address configuration as envelope and transformers
   // and returns the resulting bytes
   private byte[] prepareInputData(ApplicationMessage appMsg, Data inData)
      throws ConnectSender.PermanentFailureException
   {
      try
      {
         // Steps run in a fixed order: application context, request envelope, transformers,
         // address envelope, BinaryParameter wrapping for inbound binary, then zip.
         byte[] data = inData.data;
         boolean inbound = procCtx.isInbound();

         // first set application context, which may be used for transformers
         setApplicationContext(appMsg);

         // The creating source is passed on only for inbound messages; outbound envelopes get
         // null.
         String createdFrom = inbound ? procCtx.getCreatedFrom() : null;
         if (log.debug)
            log.debug("Creating envelope from source '&1' for &2bound message with data:\n&3\n.", createdFrom, (inbound ? "in" : "out"),
               MessageProcessor.replaceInvalidCharacters(data));

         // The text flag selects whether transformers get the envelope's content as a string or
         // the raw bytes.
         boolean isText = inData.isText();

         // creation must happen before the envelope name is used
         if (env == null)
            env = new RequestEnvelope(data, createdFrom, !isText, log);

         // Text transformers start from the envelope's content, not from the raw bytes.
         String str = isText ? env.getContent() : null;

         if (log.debug)
            log.debug("Request envelope '&1' created with content:\n&2\n.", env.getEnvelopeName(), str);

         // transform the inner data if needed
         for (String transformer : transformers)
         {
            if (log.debug)
               log.debug("Applying transformer [&1] on envelope content", transformer);

            if (isText)
               str = trFactory.transform(str, transformer, log);
            else
               data = trFactory.transform(data, transformer, log);
         }
         // The bytes are rebuilt only when transformers ran or the envelope was recognised;
         // otherwise the original array stays, which is what init's identity test relies on.
         if (isText && (transformers.length > 0 || env.isKnownEnv()))
            data = Str.getUtf8Bytes(str);

         // if address is marked with envelope then put the data inside it
         if (envName != null)
         {
            // An envelope name on binary input stops processing with a permanent failure.
            if (!isText)
               throw new ConnectSender.PermanentFailureException("Enveloping not supported for binary data");

            EnvelopeFactory envFactory = EnvelopeFactory.getFactory();
            if (log.debug)
               log.debug("Put input into an '&1' envelope; data:\n&2\n", envName, data);

            // The factory wraps data with message and address details; envelopes it reports as
            // SOAP switch the sender to SOAP mode.
            data = envFactory.putIntoAnEnvelope(envName, appMsg, addr, data);

            // might be handled as SOAP 
            if (envFactory.isSOAP(envName))
               sender.setSoap();
         }
         else
         {
            if (log.debug)
               log.debug("Original message is passed to the Sender");
         }

         // Special handling for binary data comming from an "Internal Operation"
         if (!isText && sender.isInbound())
         {
            // Inbound binary is wrapped into a BinaryParameter XML record, the counterpart of the
            // unwrapping processData does on the reply.
            BinaryParameter binParam = new BinaryParameter();
            binParam.setData(data);
            if (log.debug)
               log.debug("Internal Operation and binary data; creating BinaryParameter:\n&1\n", FndDebug.formatDebugRecord(binParam));
            data = FndXmlUtil.formatRecord(binParam);
         }

         if (log.debug)
            log.debug("Prepared data (before possible zipping):\n&1\n", MessageProcessor.replaceInvalidCharacters(data));

         // zip the result if needed
         if (sender.compress())
         {
            // use the original source name of the envelope as the name of the zip entry
            String srcName = env.getSourceName();
            // create zip if required
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ZipOutputStream zip = new ZipOutputStream(baos))
            {
               // A single entry is written, named after the envelope's source name or "message"
               // when there is none.
               zip.putNextEntry(new ZipEntry(srcName == null ? "message" : srcName));
               zip.write(data);
               zip.closeEntry();
               zip.finish();
               // finish must come before toByteArray, since the streams are only closed after this
               // block and the archive would otherwise be incomplete.
               data = baos.toByteArray();
            }
         }

         return data;
      }
      catch (IOException | IfsException ex)
      {
         // Any IO or IFS error while preparing is a permanent failure for the message.
         throw new ConnectSender.PermanentFailureException(ex, "Error while preparing input data.");
      }
   }

   private void setApplicationContext(ApplicationMessage appMsg) throws SystemException
   {
      // set envelope parameters into current applicaton context
      // (if any as it may be created in a pipe sender) _now_.
      // It may be used in transformators...

      FndRecord appContext = getCurrentAppContext();
      // Without an application context the message cannot be prepared, so a SystemException stops
      // it here.
      if (appContext == null)
         throw new SystemException("Message has no application context");

      // First set APPLICATION_MESSAGE_ID to Applicaton context
      setAppMsgIdToContext(appMsg, appContext);

      // Each message and address field is copied under a fixed key, and only when it exists and is
      // not null; skipped fields leave any earlier value in the context unchanged.
      setAttributeToContext(appContext, appMsg.subject, "SUBJECT");
      setAttributeToContext(appContext, appMsg.createdFrom, "CREATED_FROM");
      setAttributeToContext(appContext, appMsg.sender, "SENDER");
      setAttributeToContext(appContext, appMsg.receiver, "RECEIVER");
      setAttributeToContext(appContext, appMsg.messageFunction, "MESSAGE_FUNCTION");
      setAttributeToContext(appContext, appMsg.messageType, "MESSAGE_TYPE");
      setAttributeToContext(appContext, appMsg.externalMessageId, "EXTERNAL_MESSAGE_ID");

      // address data
      setAttributeToContext(appContext, procCtx.getCurrentAddress().addressData, "ADDRESS_DATA");
      setAttributeToContext(appContext, procCtx.getCurrentAddress().addressData2, "ADDRESS_DATA_2");
   }

   private void setAttributeToContext(FndRecord appContext, FndText fndText, String attrKey)
   {
      // An existing attribute is updated in place through the internal setter; otherwise a new
      // text attribute is added under the key.
      if (fndText.exist() && !fndText.isNull())
      {
         FndAttribute attr = appContext.getAttribute(attrKey);
         if (attr != null)
            FndAttributeInternals.internalSetValue(attr, fndText.getValue());
         else
            appContext.add(attrKey, fndText.getValue());
         
         if (log.debug)
            log.debug("&1 is added to Application Context", attrKey);
      }
   }

   private void setAppMsgIdToContext(ApplicationMessage appMsg, FndRecord appContext)
   {
      if (appMsg.applicationMessageId.exist() && !appMsg.applicationMessageId.isNull())
      {
         // The same update-or-add rule as for text fields, applied to the message id when it is
         // present.
         FndAttribute attr = appContext.getAttribute("APPLICATION_MESSAGE_ID");
         if (attr != null)
            FndAttributeInternals.internalSetValue(attr, appMsg.applicationMessageId.getValue());
         else
            appContext.add("APPLICATION_MESSAGE_ID", appMsg.applicationMessageId.getValue().intValue());

         if (log.debug)
            log.debug("APPLICATION_MESSAGE_ID is set to Application Context");
      }
   }

   // Returns the application context of the current FndContext
   private FndRecord getCurrentAppContext() throws SystemException
   {
      // A missing FndContext and any Throwable from reading the application context both become a
      // SystemException, the latter without its cause.
      FndContext ctx = FndContext.getCurrentContext();
      if (ctx == null)
         throw new SystemException("Message has no context");

      // any failure while obtaining the application context stops processing of the message
      try
      {
         return FndContext.getCurrentAppContext();
      }
      catch (Throwable t)
      {
         throw new SystemException("Exception in application context");
      }
   }

   private String[] getTransformerList(FndText trAttr)
   {
      // A missing or blank value gives an empty array, so the loops that use it simply do nothing.
      String value = trAttr.getTrimmedValue();
      if (value == null)
         return new String[0];

      List<String> list = new ArrayList<>();

      // allow one or more transformators to be defined, separated by comma, semicolon or whitespace
      StringTokenizer st = new StringTokenizer(value, ",; \n\r\t");

      // Delimiters are comma, semicolon and whitespace, and runs of them give no empty entries;
      // "a.xsl, b.xsl;c" yields a.xsl, b.xsl and c.
      while (st.hasMoreTokens())
      {
         String token = st.nextToken().trim();
         if (!Str.isEmpty(token))
            list.add(token);
      }

      return list.toArray(new String[0]);
   }

   // Returns true if data contains BINARY_PARAMETER element
   private boolean isBinaryParameter(byte[] data)
   {
      // Cheap test on the raw bytes instead of parsing: it looks for "<BINARY_PARAMETER" followed
      // by a space, '/' or '>' within the first 200 bytes.
      if (data == null)
         return false;

      // 200 is arbitrary, the tag name could be much further in the document
      int len = data.length > 200 ? 200 : data.length;

      // Each position compares bytes i through i+17, so the bound keeps every index inside the
      // scanned window.
      for (int i = 0; i < len - 18; i++)
      {
         if (data[i] == (byte)'<' &&
             data[i + 1] == (byte)'B' &&
             data[i + 2] == (byte)'I' &&
             data[i + 3] == (byte)'N' &&
             data[i + 4] == (byte)'A' &&
             data[i + 5] == (byte)'R' &&
             data[i + 6] == (byte)'Y' &&
             data[i + 7] == (byte)'_' &&
             data[i + 8] == (byte)'P' &&
             data[i + 9] == (byte)'A' &&
             data[i + 10] == (byte)'R' &&
             data[i + 11] == (byte)'A' &&
             data[i + 12] == (byte)'M' &&
             data[i + 13] == (byte)'E' &&
             data[i + 14] == (byte)'T' &&
             data[i + 15] == (byte)'E' &&
             data[i + 16] == (byte)'R' &&
             (data[i + 17] == (byte)' ' || data[i + 17] == (byte)'/' || data[i + 17] == (byte)'>'))
            return true;
      }
      return false;
   }
}
