/*
 * Holds the state for processing one application message: the constructor copies the message's
 * header values, and callers then set the current address label, source data, connect handler and
 * application context as processing advances. getConnectHandler throws until
 * initiateConnectHandler has run. Sender, receiver, instance and connector stay null until
 * setCurrentAddress is called, so %SENDER% and %RECEIVER% expand to empty strings before then.
 * replacePlaceholders expands path and name templates from this state. %TAG=...% keywords are
 * looked up in the message attributes, the source data and the first message body, in that order.
 */
package ifs.fnd.connect.process;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.fndconnectframework.FndConnectHandler;
import ifs.application.fndconnectframework.FndConnectHandlerFactory;
import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.connect.senders.ConnectSender;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.serialization.FndXmlReader;
import ifs.fnd.record.serialization.FndXmlStreamUtil;
import ifs.fnd.sf.j2ee.FndJ2eeContext;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

public class ProcessingContext
{
    /**
     * Shared logger; each debug call is guarded by its debug flag so argument formatting is
     * skipped when debugging is off.
     */
    private final Logger log;
    final private ApplicationMessage appMsg;
    final private long appMsgId;
    final private String messageFunction;
    final private String messageType;
    final private String createdFrom;
    final private String subject;
    final private String options;
    final private boolean inbound;
    final private String seqNo;

    /**
     * Per-address state, replaced on each setCurrentAddress call, so placeholder values follow the
     * address label currently being processed.
     */
    private AddressLabel addr;
    private String sender;
    private String receiver;
    private String instance;
    private String connector;
    /**
     * Output document bytes; when set, they are searched for %TAG=...% values before the message
     * body text.
     */
    private byte[] srcData;
    private final boolean isInvoke;
    private FndConnectHandler connectHandler;

    static ProcessingContext create(ApplicationMessage appMsg, Logger log)
    {
        return new ProcessingContext(appMsg, log);
    }

    private FndJ2eeContext fndContext = null;
    private ApplicationMessageStat.Entry sendEntry;

    /**
     * A null message id becomes 0, a null inbound flag becomes true, and a missing tag becomes
     * "*", so isInvoke is true only for a trimmed tag of exactly "INVOKE".
     */
    private ProcessingContext(ApplicationMessage appMsg, Logger log)
    {
        this.log = log;
        this.appMsg = appMsg;

        this.appMsgId = appMsg.applicationMessageId.longValue(0L);
        this.messageFunction = appMsg.messageFunction.getTrimmedValue();
        this.messageType = appMsg.messageType.getTrimmedValue();
        this.createdFrom = appMsg.createdFrom.getTrimmedValue();
        this.subject = appMsg.subject.getTrimmedValue();
        this.options = appMsg.options.getTrimmedValue();
        this.inbound = appMsg.inbound.booleanValue(true);
        this.seqNo = appMsg.seqNo.toString();

        String tag = appMsg.tag.getTrimmedValue("*");
        this.isInvoke = tag.equals("INVOKE");
    }

    void setCurrentAddress(AddressLabel addr)
    {
        this.addr = addr;
        // Sender and receiver are trimmed, but instance and connector are kept as stored.
        this.sender = addr.sender.getTrimmedValue();
        this.receiver = addr.receiver.getTrimmedValue();
        this.instance = addr.senderInstance.getValue();
        this.connector = addr.transportConnector.getValue();
    }

    void setSourceData(byte[] srcData)
    {
        if (log.debug)
            log.debug("Setting source data:\n&1\n", srcData);
        
        this.srcData = srcData;
    }

    /**
     * Must run before getConnectHandler, which otherwise throws a SystemException.
     */
    void initiateConnectHandler() throws IfsException
    {
        this.connectHandler = FndConnectHandlerFactory.getHandler();
        if (log.debug)
            log.debug("Connect handler [&1] initiated", this.connectHandler.getClass().getName());
    }

    void initiateApplicationContext()
    {
        // Runs once per context: after the first call fndContext is set and later calls return at
        // once.
        if (this.fndContext != null)
            return;

        FndJ2eeContext fndCtx = FndJ2eeContext.getCurrentJ2eeContext();
        FndRecord appCtx = fndCtx.getAppContext();
        // Null message attributes are skipped by addOrReplaceAttribute, so only the attributes
        // that have values reach the application context.
        addAttrToAppCtx(appCtx, this.appMsg.applicationMessageId);
        addAttrToAppCtx(appCtx, this.appMsg.subject);
        addAttrToAppCtx(appCtx, this.appMsg.createdFrom);
        addAttrToAppCtx(appCtx, this.appMsg.sender);
        addAttrToAppCtx(appCtx, this.appMsg.receiver);
        addAttrToAppCtx(appCtx, this.appMsg.messageFunction);
        addAttrToAppCtx(appCtx, this.appMsg.messageType);
        addAttrToAppCtx(appCtx, this.appMsg.externalMessageId);

        this.fndContext = fndCtx;
    }

    private void addAttrToAppCtx(FndRecord appCtx, FndAttribute appMsgAttr)
    {
        addOrReplaceAttribute(appCtx, appMsgAttr, log);
    }

    /**
     * Replaces any attribute of the same name, so repeated calls leave one copy of each name.
     * Numbers are added as doubles and all other types as the string form of their internal value.
     */
    public static void addOrReplaceAttribute(FndRecord rec, FndAttribute attr, Logger log)
    {
        if (attr.isNull())
            return;

        String attrName = attr.getName();
        FndAttribute fa = rec.getAttribute(attrName);

        if (fa != null)
            FndRecordInternals.remove(rec, fa);

        if (attr instanceof FndNumber)
            rec.add(attrName, ((FndNumber) attr).getValue().doubleValue());
        else
            rec.add(attrName, FndAttributeInternals.internalGetValue(attr).toString());

        if (log.debug)
            log.debug("Attribute &1 has been added to record", attrName);
    }

    public long getApplicationMessageId()
    {
        return this.appMsgId;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public String getCreatedFrom()
    {
        return this.createdFrom;
    }

    public String getMessageType()
    {
        return this.messageType;
    }

    public String getMessageFunction()
    {
        return this.messageFunction;
    }

    public String getSender()
    {
        return this.sender;
    }

    public String getReceiver()
    {
        return this.receiver;
    }

    public String getOptions()
    {
        return this.options;
    }

    public boolean isInbound()
    {
        return this.inbound;
    }

    public String getInstance()
    {
        return this.instance;
    }

    public String getConnector()
    {
        return this.connector;
    }

    public boolean isInvoke()
    {
        return this.isInvoke;
    }

    public ApplicationMessageStat.Entry getSendEntry()
    {
        return this.sendEntry;
    }

    public FndConnectHandler getConnectHandler() throws IfsException
    {
        if (this.connectHandler == null)
            throw new SystemException("Connect handler not initiated");

        return this.connectHandler;
    }

    public FndJ2eeContext getFndContext()
    {
        return this.fndContext;
    }

    /** Returns the Address Label row that is being processed, as set by
     * setCurrentAddress(AddressLabel addr).
     **/
    public AddressLabel getCurrentAddress()
    {
        return this.addr;
    }

    /**
     * The first call creates a SEND entry that spans startTime to the current time. Later calls
     * pass only startTime to Entry.update.
     */
    public void updateStatEntry(long appMsgId, String type, String category, long startTime)
    {
        if (this.sendEntry == null)
            this.sendEntry = new ApplicationMessageStat.Entry(appMsgId, ApplicationMessageStat.Type.SEND.name(), null, startTime, System.currentTimeMillis());
        else
            this.sendEntry.update(startTime);
    }

    /**
     * Read once when the class loads, so later changes to these system properties are not seen.
     */
    private static final String IFS_HOME = System.getProperty("fndext.home");
    private static final String INSTANCE = System.getProperty("fndext.instance");

    private static final String KW_IFSHOME = "%IFS_HOME%";
    private static final String KW_INSTANCE = "%INSTANCE%";
    private static final String KW_GUID = "%GUID%";
    private static final String KW_DATE_ID = "%DATE_ID%";
    private static final String KW_TIMESTAMP = "%TIMESTAMP%";

    private static final String KW_MSG_FUNC = "%MESSAGE_FUNCTION%";
    private static final String KW_MSG_TYPE = "%MESSAGE_TYPE%";
    private static final String KW_SENDER = "%SENDER%";
    private static final String KW_RECEIVER = "%RECEIVER%";
    private static final String KW_SEQ_NO = "%SEQ_NO%";

    private static final String KW_TAG = "%TAG=";
    /**
     * The non-greedy group stops at the first following "%", so "%TAG=ORDER_NO%" yields the
     * keyword ORDER_NO.
     */
    private static final String KW_TAG_PATTERN = "%TAG=(.*?)%";

    public static final String KW_EXTENSION = "%EXTENSION%";
    public static final String KW_FILEOUT = "%FILE_OUT%";

    /**
     * Replaces the fixed keywords first. Backslashes are then turned into forward slashes, and
     * %TAG=...% keywords are expanded last.
     */
    public final String replacePlaceholders(String str) throws ConnectSender.PermanentFailureException
    {
        if (log.debug)
            log.debug("String before replacement: '&1'", str);

        // A null input is returned unchanged, after the debug log above.
        if (str == null)
            return null;

        if (str.contains(KW_IFSHOME))
            str = str.replace(KW_IFSHOME, IFS_HOME);

        if (str.contains(KW_INSTANCE))
            str = str.replace(KW_INSTANCE, INSTANCE);

        if (str.contains(KW_GUID))
            str = str.replace(KW_GUID, UUID.randomUUID().toString());

        if (str.contains(KW_DATE_ID))
            str = str.replace(KW_DATE_ID, String.valueOf(System.currentTimeMillis()));

        // The pattern gives date digits, "_", time digits, "_", then the time zone name.
        if (str.contains(KW_TIMESTAMP))
            str = str.replace(KW_TIMESTAMP, new SimpleDateFormat("yyyyMMdd'_'HHmmss'_'z").format(new Date()));

        if (str.contains(KW_MSG_FUNC))
            str = str.replace(KW_MSG_FUNC, Str.nvl(this.messageFunction, ""));

        if (str.contains(KW_MSG_TYPE))
            str = str.replace(KW_MSG_TYPE, Str.nvl(this.messageType, ""));

        if (str.contains(KW_SENDER))
            str = str.replace(KW_SENDER, Str.nvl(this.sender, ""));

        if (str.contains(KW_RECEIVER))
            str = str.replace(KW_RECEIVER, Str.nvl(this.receiver, ""));

        // Falls back to "0" rather than an empty string when no sequence number is held.
        if (str.contains(KW_SEQ_NO))
            str = str.replace(KW_SEQ_NO, Str.nvl(this.seqNo, "0"));

        // Because this runs after the fixed keywords, backslashes that came from substituted
        // values such as IFS_HOME also become "/". Tag values inserted below keep their
        // backslashes.
        if (str.contains("\\")) // replace all Windows backslashes by Java forward slashes
            str = str.replace("\\", "/");
        try
        {
            if (str.contains(KW_TAG))
                str = replaceTags(str);
        }
        catch (IfsException e)
        {
            // Any IfsException from a tag lookup, including a tag whose value is not found,
            // becomes a permanent failure for the sender.
            throw new ConnectSender.PermanentFailureException(e, "Exception while replacing TAGs in '&1'", str);
        }

        if (log.debug)
            log.debug("String after replacement: '&1'", str);

        return str;
    }

    /**
     * Scans the document as an event stream and returns the text of the first element whose
     * upper-cased local name equals keywordS. The keyword must therefore be upper case to match.
     * Returns null at the end of the document.
     */
    private String matchXmlContent(String keywordS, Object input) throws IfsException
    {
        if (log.debug)
            log.debug("Parsing a XML document...");

        FndXmlReader reader = null;

        if (input instanceof InputStream)
            reader = new FndXmlReader((InputStream) input);
        else if (input instanceof Reader)
            reader = new FndXmlReader((Reader) input);
        else
            throw new ApplicationException("Unsupported type of input data: '&1'", input.getClass().getName());

        if (log.debug)
            log.debug("FndXmlReader successfully created...");
        
        // Tracks the most recent start element, so an end event counts only when it closes that
        // same element, meaning an element with no child elements in between.
        QName currElem = null;

        EventLoop: while (true)
        {
            int eventType = reader.next(true);

            switch (eventType)
            {
            case XMLStreamConstants.START_ELEMENT:
            {
                currElem = reader.getName();
                String localName = currElem.getLocalPart().toUpperCase();
                if (log.debug)
                    log.debug("Found start element: '&1'", localName);

                break;
            }

            case XMLStreamConstants.END_ELEMENT:
            {
                QName elem = reader.getName();
                String localName = elem.getLocalPart().toUpperCase();
                if (log.debug)
                    log.debug("Found end element: '&1'", localName);
                if (currElem == null)
                {
                    throw new ApplicationException("Unexpected end element '&1'", elem.toString());
                }

                if (currElem.equals(elem))
                {
                    String keywordValue = reader.getElementText();
                    if (log.debug)
                        log.debug("Found tag '&1' with value '&2'", localName, keywordValue);
                    if (localName.equals(keywordS))
                    {
                        return keywordValue;
                    }
                }
                break;
            }
            case XMLStreamConstants.END_DOCUMENT:
                if (log.debug)
                    log.debug("End of XML document reached!");
                break EventLoop;

            default:
                if (log.debug)
                    log.debug("Found element of type: '&1'", FndXmlStreamUtil.getEventTypeName(reader.getEventType()));
            }
        }
        return null;
    }

    /**
     * Lookup order is: message attributes by exact name, then the source data, then the first
     * message body's text. The first non-null value wins.
     */
    private String matchApplicationMessageContent(String keywordS) throws IfsException
    {
        if (log.debug)
            log.debug("Parsing ApplicationMessage for keyword = '&1':\n&2\n", keywordS, FndDebug.formatDebugRecord(this.appMsg));

        int size = this.appMsg.getAttributeCount();
        int i;
        for (i = 0; i < size; i++)
        {
            FndAttribute attrib = this.appMsg.getAttribute(i);
            // Skips compound attributes, objVersion and attributes that do not exist. A matching
            // name with no value falls through and the loop continues.
            if (attrib.isCompound() || (attrib == this.appMsg.objVersion) || !attrib.exist())
            {
                continue;
            }
            String attribNameS = attrib.getName();
            if (attribNameS != null && attribNameS.equals(keywordS))
            {
                if (attrib.hasValue())
                {
                    String KWvalueS = FndAttributeInternals.internalGetValue(attrib).toString();
                    if (log.debug)
                        log.debug("Found attribute '&1' with value '&2'", attribNameS, KWvalueS);
                    return KWvalueS;
                }
            }
        }

        // With no message bodies, null is returned here and the source data is never searched.
        if (this.appMsg.messageBodies.size() == 0)
            return null;

        if (srcData != null)
        {
            if (log.debug)
                log.debug("Parsing Output Document for keyword = '&1':\n&2\n", keywordS, this.srcData);

            String KWvalueS = matchXmlContent(keywordS, new ByteArrayInputStream(this.srcData));
            if (KWvalueS != null)
                return KWvalueS;
        }

        MessageBody body = this.appMsg.messageBodies.get(0);
        String messageText = body.messageText.getValue();

        if (messageText != null)
        {
            if (log.debug)
                log.debug("Parsing Input Document for keyword = '&1':\n&2\n", keywordS, messageText);

            String KWvalueS = matchXmlContent(keywordS, new StringReader(messageText));
            if (KWvalueS != null)
                return KWvalueS;
        }

        return null;
    }

    /**
     * Each match is resolved on its own, so a template with two tags reparses the XML sources once
     * for each tag.
     */
    private String replaceTags(String str) throws IfsException
    {
        if (log.debug)
            log.debug("str=&1", str);

        Pattern p = Pattern.compile(KW_TAG_PATTERN);
        Matcher m = p.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String keyword = m.group(1);
            String tagValue = matchApplicationMessageContent(keyword);
            if (log.debug)
                log.debug("tagValue=&1", tagValue);
            if (tagValue == null)
            {
                // Any unresolved keyword aborts the whole replacement rather than leaving the text
                // in place.
                throw new SystemException("Tag not found for keyword: &1", keyword);
            }
            // quoteReplacement keeps "$" and "\" in tag values literal instead of treating them as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(tagValue));
        }
        m.appendTail(sb);

        return sb.toString();
    }
}
