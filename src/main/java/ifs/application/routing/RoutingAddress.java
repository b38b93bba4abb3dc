/*
 * Record for the ROUTING_ADDRESS entity view, keyed by the text addressName. Its other sixteen
 * attributes hold the transport connector and sender instance, two address data texts, encoding,
 * envelope and transformer names, options, sender and receiver with their organizations, two
 * boolean flags and a binary certificate. Static Meta defines one descriptor per attribute plus
 * the key, all pointing at viewMeta. Each instance builds its own attribute objects from those
 * descriptors and registers them in its constructor. RoutingAddressArray holds lists of these
 * records.
 */
package ifs.application.routing;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class RoutingAddress extends FndLUEntityView
{

	/**
	 * Descriptor shared by every instance and by each Meta entry. It must not reference Meta,
	 * since Meta's own initializers read it.
	 */
	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "ROUTING", "ROUTING_ADDRESS", "ROUTING_ADDRESS", "RoutingAddress", "ROUTING_ADDRESS_API", "ROUTING_ADDRESS_TAB")
	.setViewClassName("ifs.application.routing.RoutingAddress")
	.setTermPath("Routing.RoutingAddress");

	public RoutingAddress()
	{
		this(viewMeta);
	}

	/**
	 * Protected so that a subclass can pass another meta. Field initializers have already run when
	 * this body starts, so each add receives a built attribute.
	 */
	protected RoutingAddress(FndRecordMeta meta)
	{
		super(meta);
		add(addressName);
		add(primaryKey);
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
		// Registration follows the field order, with the key right after its only part.
		add(sslCertificate);
	}


	/**
	 * Returns a new, empty RoutingAddress rather than a copy of this one. newArrayInstance
	 * likewise returns an empty RoutingAddressArray.
	 */
	public FndAbstractRecord newInstance()
	{
		return new RoutingAddress();
	}

	public FndAbstractArray newArrayInstance()
	{
		return new RoutingAddressArray();
	}

	protected static final FndText _newAddressName(FndText type)
	{
		return new FndText(Meta.addressName);
	}

	/**
	 * Declared before primaryKey because the key's initializer reads this field; in the other
	 * order it would receive null.
	 */
	public final FndText addressName = _newAddressName((FndText)null);

	public final Reference primaryKey = new Reference(Meta.primaryKey, addressName);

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

	/**
	 * envelopeResponse and zip are the only booleans here, and sslCertificate below is the only
	 * binary attribute. All others are text.
	 */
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

	public final FndBinary sslCertificate = _newSslCertificate((FndBinary)null);

	public static class Reference extends FndCompoundReference
	{

		/**
		 * Builds the key from the text attribute passed in; the record passes its own addressName.
		 */
		public Reference(FndCompoundReferenceMeta ref, FndText addressName)
		{
			super(ref);
			add(addressName); 
		}

		/**
		 * The parameter type limits assignment to another RoutingAddress.Reference before
		 * delegating to protectedAssign, whose exceptions propagate.
		 */
		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	/**
	 * Created once, on first use of Meta, which initializes the outer class and its viewMeta first
	 * if that has not happened yet.
	 */
	public static class Meta
	{
		/**
		 * Only addressName uses 41 with flag 256 cleared. Every other descriptor uses 40 and calls
		 * no unsetFlag.
		 */
		public static final FndAttributeMeta addressName = new FndAttributeMeta(viewMeta, "ADDRESS_NAME", "ADDRESS_NAME", 41, 100).unsetFlag(256);

		/**
		 * Key descriptor over addressName alone. It must stay below addressName, which it reads.
		 */
		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "ROUTING_ADDRESS_KEY", new FndAttributeMeta[] {addressName},  viewMeta, true);

		/**
		 * envelopeResponse, zip and sslCertificate are the non-text attributes, and they are the
		 * only descriptors built without a fifth argument.
		 */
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

		/**
		 * The certificate is held as binary data, unlike the text attributes above.
		 */
		public static final FndAttributeMeta sslCertificate = new FndAttributeMeta(viewMeta, "SSL_CERTIFICATE", "SSL_CERTIFICATE", 40);
	}
}
