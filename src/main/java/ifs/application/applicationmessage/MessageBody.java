/*
 * Maps one row of the MESSAGE_BODY view to a typed record built the same way as AddressLabel:
 * attribute fields come from the nested Meta entries, and the constructor registers them in order.
 * It is keyed by applicationMessageId plus seqNo. A one-column reference over applicationMessageId
 * links it to its ApplicationMessage parent, and ApplicationMessage.Meta.messageBodies pairs that
 * reference with the parent's primary key. Besides the key, it carries an addressSeqNo integer, a
 * bodyType enumeration, and content held as binary messageValue, text messageText and others.
 */
package ifs.application.applicationmessage;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class MessageBody extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "APPLICATIONMESSAGE", "MESSAGE_BODY", "MESSAGE_BODY", "MessageBody", "MESSAGE_BODY_API", "MESSAGE_BODY_TAB")
	.setViewClassName("ifs.application.applicationmessage.MessageBody")
	.setTermPath("ApplicationMessage.MessageBody");

	public MessageBody()
	{
		this(viewMeta);
	}

	protected MessageBody(FndRecordMeta meta)
	{
		// Field initialisers have already run when these add calls execute, so both references
		// exist and are registered after the columns they wrap.
		super(meta);
		add(applicationMessageId);
		add(seqNo);
		add(primaryKey);
		add(parentKeyApplicationMessage);
		add(addressSeqNo);
		add(bodyType);
		add(name);
		add(reply);
		add(messageValue);
		add(messageText);
		add(filePath);
		add(parameters);
	}


	/**
	 * Always builds on the shared viewMeta, even for an instance created through the protected
	 * constructor.
	 */
	public FndAbstractRecord newInstance()
	{
		return new MessageBody();
	}

	/**
	 * Returned through its no-argument constructor, without metadata or a parent key.
	 */
	public FndAbstractArray newArrayInstance()
	{
		return new MessageBodyArray();
	}

	/**
	 * The parameter is never read; it only selects this overload by type, as in the other _new
	 * factories.
	 */
	protected static final FndInteger _newApplicationMessageId(FndInteger type)
	{
		return new FndInteger(Meta.applicationMessageId);
	}

	public final FndInteger applicationMessageId = _newApplicationMessageId((FndInteger)null);

	protected static final FndInteger _newSeqNo(FndInteger type)
	{
		return new FndInteger(Meta.seqNo);
	}

	/**
	 * Within one message, bodies share applicationMessageId, so only this value tells their
	 * primary keys apart.
	 */
	public final FndInteger seqNo = _newSeqNo((FndInteger)null);

	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, FndInteger applicationMessageId, FndInteger seqNo)
		{
			super(ref);
			add(applicationMessageId); 
			add(seqNo); 
		}

		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	/**
	 * Declared after both key columns whose objects it wraps; moved above them, it would receive
	 * null.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, applicationMessageId, seqNo);

	public static class ParentReferenceApplicationMessage extends FndCompoundReference
	{

		public ParentReferenceApplicationMessage(FndCompoundReferenceMeta ref, FndInteger applicationMessageId)
		{
			super(ref);
			add(applicationMessageId); 
		}

		public void assign(ParentReferenceApplicationMessage ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	/**
	 * Built on the same applicationMessageId object as primaryKey.
	 * ApplicationMessage._MessageBodies passes this reference to setParentKeyInElement for each
	 * element.
	 */
	public final ParentReferenceApplicationMessage parentKeyApplicationMessage = new ParentReferenceApplicationMessage(Meta.parentKeyApplicationMessage, this.applicationMessageId);

	protected static final FndInteger _newAddressSeqNo(FndInteger type)
	{
		return new FndInteger(Meta.addressSeqNo);
	}

	/**
	 * A plain integer, not part of any reference built here.
	 */
	public final FndInteger addressSeqNo = _newAddressSeqNo((FndInteger)null);

	protected static final ifs.enumeration.BodyTypesEnumeration _newBodyType(ifs.enumeration.BodyTypesEnumeration type)
	{
		return new ifs.enumeration.BodyTypesEnumeration(Meta.bodyType);
	}

	/**
	 * Enumeration on the BODY_TYPE_DB name with the BODY_TYPES_API package.
	 */
	public final ifs.enumeration.BodyTypesEnumeration bodyType = _newBodyType((ifs.enumeration.BodyTypesEnumeration)null);

	protected static final FndText _newBodyType(FndText type)
	{
		return new FndText(Meta.bodyType$);
	}

	protected static final FndText _newName(FndText type)
	{
		return new FndText(Meta.name);
	}

	public final FndText name = _newName((FndText)null);

	protected static final FndBoolean _newReply(FndBoolean type)
	{
		return new FndBoolean(Meta.reply);
	}

	public final FndBoolean reply = _newReply((FndBoolean)null);

	protected static final FndBinary _newMessageValue(FndBinary type)
	{
		return new FndBinary(Meta.messageValue);
	}

	/**
	 * The only binary attribute of this record.
	 */
	public final FndBinary messageValue = _newMessageValue((FndBinary)null);

	protected static final FndText _newMessageText(FndText type)
	{
		return new FndText(Meta.messageText);
	}

	public final FndText messageText = _newMessageText((FndText)null);

	protected static final FndText _newFilePath(FndText type)
	{
		return new FndText(Meta.filePath);
	}

	public final FndText filePath = _newFilePath((FndText)null);

	protected static final FndText _newParameters(FndText type)
	{
		return new FndText(Meta.parameters);
	}

	public final FndText parameters = _newParameters((FndText)null);

	/**
	 * As in AddressLabel, only the two key columns use 41 with flag 256 unset. messageText and
	 * parameters are the only text entries given no fifth argument.
	 */
	public static class Meta
	{
		public static final FndAttributeMeta applicationMessageId = new FndAttributeMeta(viewMeta, "APPLICATION_MESSAGE_ID", "APPLICATION_MESSAGE_ID", 41).unsetFlag(256);

		public static final FndAttributeMeta seqNo = new FndAttributeMeta(viewMeta, "SEQ_NO", "SEQ_NO", 41).unsetFlag(256);

		/**
		 * Key metadata over applicationMessageId and seqNo, targeting this view with true.
		 */
		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "MESSAGE_BODY_KEY", new FndAttributeMeta[] {applicationMessageId, seqNo},  viewMeta, true);

		/**
		 * Points at ApplicationMessage.viewMeta, so reading it initialises ApplicationMessage if
		 * needed.
		 */
		public static final FndCompoundReferenceMeta parentKeyApplicationMessage = new FndCompoundReferenceMeta(viewMeta, "PARENT_KEY_APPLICATION_MESSAGE", new FndAttributeMeta[] {applicationMessageId},  ApplicationMessage.viewMeta);
		public static final FndAttributeMeta addressSeqNo = new FndAttributeMeta(viewMeta, "ADDRESS_SEQ_NO", "ADDRESS_SEQ_NO", 40);

		public static final FndAttributeMeta bodyType = new FndAttributeMeta(viewMeta, "BODY_TYPE", "BODY_TYPE_DB", 40).setIidPlsqlPackage("BODY_TYPES_API");

		public static final FndAttributeMeta bodyType$ = new FndAttributeMeta(viewMeta, "BODY_TYPE", "BODY_TYPE", 40).setIidPlsqlPackage("BODY_TYPES_API");

		public static final FndAttributeMeta name = new FndAttributeMeta(viewMeta, "NAME", "NAME", 40, 2000);

		public static final FndAttributeMeta reply = new FndAttributeMeta(viewMeta, "REPLY", "REPLY", 40);

		public static final FndAttributeMeta messageValue = new FndAttributeMeta(viewMeta, "MESSAGE_VALUE", "MESSAGE_VALUE", 40);

		public static final FndAttributeMeta messageText = new FndAttributeMeta(viewMeta, "MESSAGE_TEXT", "MESSAGE_TEXT", 40);

		public static final FndAttributeMeta filePath = new FndAttributeMeta(viewMeta, "FILE_PATH", "FILE_PATH", 40, 2000);

		public static final FndAttributeMeta parameters = new FndAttributeMeta(viewMeta, "PARAMETERS", "PARAMETERS", 40);
	}
}
