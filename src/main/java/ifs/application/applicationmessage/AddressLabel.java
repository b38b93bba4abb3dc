/*
 * Maps one row of the ADDRESS_LABEL view to a typed record. Each column is a public final
 * attribute field built from a matching static entry in the nested Meta class, and the constructor
 * registers those fields in a fixed order. The row is keyed by applicationMessageId plus seqNo. A
 * second reference over applicationMessageId alone links it to its ApplicationMessage parent, and
 * ApplicationMessage's address label list pairs that reference with the parent's key. newInstance
 * and newArrayInstance let generic record code create fresh AddressLabel records and
 * AddressLabelArray containers.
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
import ifs.fnd.record.FndTimestamp;

/**
 * Every column is a public final field, so each field keeps referring to the attribute object
 * created at construction for the life of the record.
 */
public class AddressLabel extends FndLUEntityView
{

	/**
	 * Static metadata shared by every instance and passed as owner to each Meta entry below.
	 * Meta's initialisers read AddressLabel.viewMeta, and reading it triggers this class's static
	 * initialisation, so the value exists before any entry uses it.
	 */
	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "APPLICATIONMESSAGE", "ADDRESS_LABEL", "ADDRESS_LABEL", "AddressLabel", "ADDRESS_LABEL_API", "ADDRESS_LABEL_TAB")
	.setViewClassName("ifs.application.applicationmessage.AddressLabel")
	.setTermPath("ApplicationMessage.AddressLabel");

	/**
	 * Used by newInstance and AddressLabelArray.newRecord; it always binds the shared viewMeta.
	 */
	public AddressLabel()
	{
		this(viewMeta);
	}

	/**
	 * Being protected, it lets a subclass supply different record metadata while keeping the same
	 * attribute fields.
	 */
	protected AddressLabel(FndRecordMeta meta)
	{
		// When super(meta) returns, Java runs the field initialisers below, so every object passed
		// to add already exists. applicationMessageId is registered on its own and is also wrapped
		// by both primaryKey and parentKeyApplicationMessage. seqNo is wrapped only by primaryKey.
		super(meta);
		add(applicationMessageId);
		add(seqNo);
		add(primaryKey);
		add(parentKeyApplicationMessage);
		add(chainLinkNo);
		add(mainAddress);
		add(response);
		add(state);
		add(transportConnector);
		add(senderInstance);
		add(addressData);
		add(addressData2);
		add(encoding);
		add(envelope);
		add(envelopeResponse);
		add(transformer);
		add(responseTransformer);
		add(zip);
		add(options);
		add(sender);
		add(senderOrganization);
		add(receiver);
		add(receiverOrganization);
		add(sslCertificate);
		add(errorText);
		add(sent);
		add(expires);
		add(maxRetries);
		add(retriedCount);
		add(retryInterval);
	}


	/**
	 * Returns a record on the shared viewMeta, even when called on an instance that the protected
	 * constructor built with other metadata.
	 */
	public FndAbstractRecord newInstance()
	{
		return new AddressLabel();
	}

	/**
	 * Gives the matching container type for lists of this record, created through its no-argument
	 * constructor rather than one taking metadata or a parent key.
	 */
	public FndAbstractArray newArrayInstance()
	{
		return new AddressLabelArray();
	}

	/**
	 * The parameter is never read; it only selects this overload by type, which is why each field
	 * initialiser passes a typed null. The other _new factories follow the same pattern.
	 */
	protected static final FndInteger _newApplicationMessageId(FndInteger type)
	{
		return new FndInteger(Meta.applicationMessageId);
	}

	/**
	 * The same object is later handed to both key references, so this field must be declared
	 * before them.
	 */
	public final FndInteger applicationMessageId = _newApplicationMessageId((FndInteger)null);

	protected static final FndInteger _newSeqNo(FndInteger type)
	{
		return new FndInteger(Meta.seqNo);
	}

	/**
	 * Labels of one message share applicationMessageId, so within one message their primary keys
	 * differ only in this value.
	 */
	public final FndInteger seqNo = _newSeqNo((FndInteger)null);

	/**
	 * Compound key over applicationMessageId and seqNo, in that order, receiving the record's own
	 * attribute objects rather than their values.
	 */
	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, FndInteger applicationMessageId, FndInteger seqNo)
		{
			super(ref);
			add(applicationMessageId); 
			add(seqNo); 
		}

		/**
		 * Typed wrapper over protectedAssign, so this public method accepts only another
		 * AddressLabel.Reference; any IfsException it raises propagates.
		 */
		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	/**
	 * Java runs field initialisers in textual order, so this must follow applicationMessageId and
	 * seqNo; declared earlier, both arguments would still be null.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, applicationMessageId, seqNo);

	/**
	 * Reference over applicationMessageId alone. Its Meta entry points at
	 * ApplicationMessage.viewMeta, and ApplicationMessage.Meta.addressLabelList pairs it with the
	 * parent's one-column primary key.
	 */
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
	 * Built on the same applicationMessageId object as primaryKey, not on a copy of its value.
	 */
	public final ParentReferenceApplicationMessage parentKeyApplicationMessage = new ParentReferenceApplicationMessage(Meta.parentKeyApplicationMessage, this.applicationMessageId);

	protected static final FndInteger _newChainLinkNo(FndInteger type)
	{
		return new FndInteger(Meta.chainLinkNo);
	}

	public final FndInteger chainLinkNo = _newChainLinkNo((FndInteger)null);

	protected static final FndBoolean _newMainAddress(FndBoolean type)
	{
		return new FndBoolean(Meta.mainAddress);
	}

	public final FndBoolean mainAddress = _newMainAddress((FndBoolean)null);

	protected static final FndBoolean _newResponse(FndBoolean type)
	{
		return new FndBoolean(Meta.response);
	}

	public final FndBoolean response = _newResponse((FndBoolean)null);

	protected static final ifs.enumeration.AddressLabelStateEnumeration _newState(ifs.enumeration.AddressLabelStateEnumeration type)
	{
		return new ifs.enumeration.AddressLabelStateEnumeration(Meta.state);
	}

	/**
	 * Typed as AddressLabelStateEnumeration and bound to Meta.state, whose second name is
	 * STATE_DB.
	 */
	public final ifs.enumeration.AddressLabelStateEnumeration state = _newState((ifs.enumeration.AddressLabelStateEnumeration)null);

	protected static final FndText _newState(FndText type)
	{
		return new FndText(Meta.state$);
	}

	protected static final FndText _newTransportConnector(FndText type)
	{
		return new FndText(Meta.transportConnector);
	}

	public final FndText transportConnector = _newTransportConnector((FndText)null);

	protected static final FndText _newSenderInstance(FndText type)
	{
		return new FndText(Meta.senderInstance);
	}

	public final FndText senderInstance = _newSenderInstance((FndText)null);

	protected static final FndText _newAddressData(FndText type)
	{
		return new FndText(Meta.addressData);
	}

	public final FndText addressData = _newAddressData((FndText)null);

	protected static final FndText _newAddressData2(FndText type)
	{
		return new FndText(Meta.addressData2);
	}

	public final FndText addressData2 = _newAddressData2((FndText)null);

	protected static final FndText _newEncoding(FndText type)
	{
		return new FndText(Meta.encoding);
	}

	public final FndText encoding = _newEncoding((FndText)null);

	protected static final FndText _newEnvelope(FndText type)
	{
		return new FndText(Meta.envelope);
	}

	public final FndText envelope = _newEnvelope((FndText)null);

	protected static final FndBoolean _newEnvelopeResponse(FndBoolean type)
	{
		return new FndBoolean(Meta.envelopeResponse);
	}

	public final FndBoolean envelopeResponse = _newEnvelopeResponse((FndBoolean)null);

	protected static final FndText _newTransformer(FndText type)
	{
		return new FndText(Meta.transformer);
	}

	public final FndText transformer = _newTransformer((FndText)null);

	protected static final FndText _newResponseTransformer(FndText type)
	{
		return new FndText(Meta.responseTransformer);
	}

	public final FndText responseTransformer = _newResponseTransformer((FndText)null);

	protected static final FndBoolean _newZip(FndBoolean type)
	{
		return new FndBoolean(Meta.zip);
	}

	public final FndBoolean zip = _newZip((FndBoolean)null);

	protected static final FndText _newOptions(FndText type)
	{
		return new FndText(Meta.options);
	}

	public final FndText options = _newOptions((FndText)null);

	protected static final FndText _newSender(FndText type)
	{
		return new FndText(Meta.sender);
	}

	public final FndText sender = _newSender((FndText)null);

	protected static final FndText _newSenderOrganization(FndText type)
	{
		return new FndText(Meta.senderOrganization);
	}

	public final FndText senderOrganization = _newSenderOrganization((FndText)null);

	protected static final FndText _newReceiver(FndText type)
	{
		return new FndText(Meta.receiver);
	}

	public final FndText receiver = _newReceiver((FndText)null);

	protected static final FndText _newReceiverOrganization(FndText type)
	{
		return new FndText(Meta.receiverOrganization);
	}

	public final FndText receiverOrganization = _newReceiverOrganization((FndText)null);

	protected static final FndBinary _newSslCertificate(FndBinary type)
	{
		return new FndBinary(Meta.sslCertificate);
	}

	/**
	 * The only binary attribute of this record.
	 */
	public final FndBinary sslCertificate = _newSslCertificate((FndBinary)null);

	protected static final FndText _newErrorText(FndText type)
	{
		return new FndText(Meta.errorText);
	}

	public final FndText errorText = _newErrorText((FndText)null);

	protected static final FndTimestamp _newSent(FndTimestamp type)
	{
		return new FndTimestamp(Meta.sent);
	}

	public final FndTimestamp sent = _newSent((FndTimestamp)null);

	protected static final FndTimestamp _newExpires(FndTimestamp type)
	{
		return new FndTimestamp(Meta.expires);
	}

	public final FndTimestamp expires = _newExpires((FndTimestamp)null);

	protected static final FndInteger _newMaxRetries(FndInteger type)
	{
		return new FndInteger(Meta.maxRetries);
	}

	public final FndInteger maxRetries = _newMaxRetries((FndInteger)null);

	protected static final FndInteger _newRetriedCount(FndInteger type)
	{
		return new FndInteger(Meta.retriedCount);
	}

	public final FndInteger retriedCount = _newRetriedCount((FndInteger)null);

	protected static final FndInteger _newRetryInterval(FndInteger type)
	{
		return new FndInteger(Meta.retryInterval);
	}

	public final FndInteger retryInterval = _newRetryInterval((FndInteger)null);

	/**
	 * Holds per-column metadata that the instance fields above are built from, so attribute
	 * settings are changed here rather than in the fields. Each entry takes viewMeta plus two
	 * names, and within this class those names differ only for state.
	 */
	public static class Meta
	{
		/**
		 * The two key columns are the only entries built with 41 and with flag 256 unset; every
		 * other attribute here uses 40.
		 */
		public static final FndAttributeMeta applicationMessageId = new FndAttributeMeta(viewMeta, "APPLICATION_MESSAGE_ID", "APPLICATION_MESSAGE_ID", 41).unsetFlag(256);

		public static final FndAttributeMeta seqNo = new FndAttributeMeta(viewMeta, "SEQ_NO", "SEQ_NO", 41).unsetFlag(256);

		/**
		 * Primary key metadata over both key columns, targeting this same view and passing true,
		 * unlike the parent reference below.
		 */
		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "ADDRESS_LABEL_KEY", new FndAttributeMeta[] {applicationMessageId, seqNo},  viewMeta, true);

		/**
		 * Points at ApplicationMessage.viewMeta, so reading it initialises ApplicationMessage if
		 * that has not happened yet.
		 */
		public static final FndCompoundReferenceMeta parentKeyApplicationMessage = new FndCompoundReferenceMeta(viewMeta, "PARENT_KEY_APPLICATION_MESSAGE", new FndAttributeMeta[] {applicationMessageId},  ApplicationMessage.viewMeta);
		public static final FndAttributeMeta chainLinkNo = new FndAttributeMeta(viewMeta, "CHAIN_LINK_NO", "CHAIN_LINK_NO", 40);

		public static final FndAttributeMeta mainAddress = new FndAttributeMeta(viewMeta, "MAIN_ADDRESS", "MAIN_ADDRESS", 40);

		public static final FndAttributeMeta response = new FndAttributeMeta(viewMeta, "RESPONSE", "RESPONSE", 40);

		/**
		 * Its second name is STATE_DB, while state$ uses STATE for both; both entries name the
		 * ADDRESS_LABEL_STATE_API package.
		 */
		public static final FndAttributeMeta state = new FndAttributeMeta(viewMeta, "STATE", "STATE_DB", 40).setIidPlsqlPackage("ADDRESS_LABEL_STATE_API");

		public static final FndAttributeMeta state$ = new FndAttributeMeta(viewMeta, "STATE", "STATE", 40).setIidPlsqlPackage("ADDRESS_LABEL_STATE_API");

		public static final FndAttributeMeta transportConnector = new FndAttributeMeta(viewMeta, "TRANSPORT_CONNECTOR", "TRANSPORT_CONNECTOR", 40, 100);

		public static final FndAttributeMeta senderInstance = new FndAttributeMeta(viewMeta, "SENDER_INSTANCE", "SENDER_INSTANCE", 40, 100);

		public static final FndAttributeMeta addressData = new FndAttributeMeta(viewMeta, "ADDRESS_DATA", "ADDRESS_DATA", 40, 2000);

		public static final FndAttributeMeta addressData2 = new FndAttributeMeta(viewMeta, "ADDRESS_DATA2", "ADDRESS_DATA2", 40, 2000);

		public static final FndAttributeMeta encoding = new FndAttributeMeta(viewMeta, "ENCODING", "ENCODING", 40, 50);

		public static final FndAttributeMeta envelope = new FndAttributeMeta(viewMeta, "ENVELOPE", "ENVELOPE", 40, 100);

		public static final FndAttributeMeta envelopeResponse = new FndAttributeMeta(viewMeta, "ENVELOPE_RESPONSE", "ENVELOPE_RESPONSE", 40);

		public static final FndAttributeMeta transformer = new FndAttributeMeta(viewMeta, "TRANSFORMER", "TRANSFORMER", 40, 100);

		public static final FndAttributeMeta responseTransformer = new FndAttributeMeta(viewMeta, "RESPONSE_TRANSFORMER", "RESPONSE_TRANSFORMER", 40, 100);

		public static final FndAttributeMeta zip = new FndAttributeMeta(viewMeta, "ZIP", "ZIP", 40);

		public static final FndAttributeMeta options = new FndAttributeMeta(viewMeta, "OPTIONS", "OPTIONS", 40, 2000);

		public static final FndAttributeMeta sender = new FndAttributeMeta(viewMeta, "SENDER", "SENDER", 40, 200);

		public static final FndAttributeMeta senderOrganization = new FndAttributeMeta(viewMeta, "SENDER_ORGANIZATION", "SENDER_ORGANIZATION", 40, 200);

		public static final FndAttributeMeta receiver = new FndAttributeMeta(viewMeta, "RECEIVER", "RECEIVER", 40, 200);

		public static final FndAttributeMeta receiverOrganization = new FndAttributeMeta(viewMeta, "RECEIVER_ORGANIZATION", "RECEIVER_ORGANIZATION", 40, 200);

		public static final FndAttributeMeta sslCertificate = new FndAttributeMeta(viewMeta, "SSL_CERTIFICATE", "SSL_CERTIFICATE", 40);

		public static final FndAttributeMeta errorText = new FndAttributeMeta(viewMeta, "ERROR_TEXT", "ERROR_TEXT", 40, 2000);

		public static final FndAttributeMeta sent = new FndAttributeMeta(viewMeta, "SENT", "SENT", 40);

		public static final FndAttributeMeta expires = new FndAttributeMeta(viewMeta, "EXPIRES", "EXPIRES", 40);

		public static final FndAttributeMeta maxRetries = new FndAttributeMeta(viewMeta, "MAX_RETRIES", "MAX_RETRIES", 40);

		public static final FndAttributeMeta retriedCount = new FndAttributeMeta(viewMeta, "RETRIED_COUNT", "RETRIED_COUNT", 40);

		public static final FndAttributeMeta retryInterval = new FndAttributeMeta(viewMeta, "RETRY_INTERVAL", "RETRY_INTERVAL", 40);
	}
}
