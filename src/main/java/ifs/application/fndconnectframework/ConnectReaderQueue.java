/*
 * Record for the CONNECT_READER_QUEUE entity view, keyed by a single integer seqNo. It also holds
 * a reader name, message ID and name, a binary body, a state enumeration, a retry counter and
 * error text. Static Meta builds one descriptor per attribute plus the key descriptor, all tied to
 * viewMeta. Each instance builds its own attribute objects from those descriptors and registers
 * them in its constructor. FndConnectHandlerImpl queries these records into
 * ConnectReaderQueueArray and saves them one at a time.
 */
package ifs.application.fndconnectframework;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class ConnectReaderQueue extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "FNDCONNECTFRAMEWORK", "CONNECT_READER_QUEUE", "CONNECT_READER_QUEUE", "ConnectReaderQueue", "CONNECT_READER_QUEUE_API", "CONNECT_READER_QUEUE_TAB")
	.setViewClassName("ifs.application.fndconnectframework.ConnectReaderQueue")
	.setTermPath("FndConnectFramework.ConnectReaderQueue");

	public ConnectReaderQueue()
	{
		this(viewMeta);
	}

	/**
	 * Field initializers run after super(meta) and before this body, so every attribute passed to
	 * add already exists.
	 */
	protected ConnectReaderQueue(FndRecordMeta meta)
	{
		super(meta);
		add(seqNo);
		add(primaryKey);
		add(readerName);
		add(messageId);
		add(messageName);
		add(messageBody);
		add(state);
		add(retryCounter);
		add(errorMessage);
	}


	public FndAbstractRecord newInstance()
	{
		return new ConnectReaderQueue();
	}

	public FndAbstractArray newArrayInstance()
	{
		return new ConnectReaderQueueArray();
	}

	protected static final FndInteger _newSeqNo(FndInteger type)
	{
		return new FndInteger(Meta.seqNo);
	}

	public final FndInteger seqNo = _newSeqNo((FndInteger)null);

	/**
	 * Must stay declared after seqNo, because initializers run in text order and an earlier
	 * position would hand the key a null attribute.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, seqNo);

	protected static final FndText _newReaderName(FndText type)
	{
		return new FndText(Meta.readerName);
	}

	public final FndText readerName = _newReaderName((FndText)null);

	protected static final FndText _newMessageId(FndText type)
	{
		return new FndText(Meta.messageId);
	}

	public final FndText messageId = _newMessageId((FndText)null);

	protected static final FndText _newMessageName(FndText type)
	{
		return new FndText(Meta.messageName);
	}

	public final FndText messageName = _newMessageName((FndText)null);

	protected static final FndBinary _newMessageBody(FndBinary type)
	{
		return new FndBinary(Meta.messageBody);
	}

	public final FndBinary messageBody = _newMessageBody((FndBinary)null);

	protected static final ifs.enumeration.ConnectReaderMsgStateEnumeration _newState(ifs.enumeration.ConnectReaderMsgStateEnumeration type)
	{
		return new ifs.enumeration.ConnectReaderMsgStateEnumeration(Meta.state);
	}

	/**
	 * Casting null to the enumeration type selects the _newState overload that builds the
	 * enumeration from Meta.state. The argument itself is never read.
	 */
	public final ifs.enumeration.ConnectReaderMsgStateEnumeration state = _newState((ifs.enumeration.ConnectReaderMsgStateEnumeration)null);

	/**
	 * Builds the state as plain text from Meta.state$ instead, and is chosen only by a call
	 * passing a null cast to FndText.
	 */
	protected static final FndText _newState(FndText type)
	{
		return new FndText(Meta.state$);
	}

	protected static final FndInteger _newRetryCounter(FndInteger type)
	{
		return new FndInteger(Meta.retryCounter);
	}

	public final FndInteger retryCounter = _newRetryCounter((FndInteger)null);

	protected static final FndText _newErrorMessage(FndText type)
	{
		return new FndText(Meta.errorMessage);
	}

	public final FndText errorMessage = _newErrorMessage((FndText)null);

	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, FndInteger seqNo)
		{
			super(ref);
			add(seqNo); 
		}

		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			// The parameter type restricts assignment to another ConnectReaderQueue.Reference
			// before protectedAssign is called.
			protectedAssign(ref);
		}
	}

	/**
	 * Meta is initialized on first use, which initializes the outer class and its viewMeta first
	 * if needed. viewMeta must not refer back to Meta.
	 */
	public static class Meta
	{
		/**
		 * Only seqNo, readerName and messageId are built with 41 and have flag 256 cleared; the
		 * others use 40.
		 */
		public static final FndAttributeMeta seqNo = new FndAttributeMeta(viewMeta, "SEQ_NO", "SEQ_NO", 41).unsetFlag(256);

		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "CONNECT_READER_QUEUE_KEY", new FndAttributeMeta[] {seqNo},  viewMeta, true);

		public static final FndAttributeMeta readerName = new FndAttributeMeta(viewMeta, "READER_NAME", "READER_NAME", 41, 100).unsetFlag(256);

		public static final FndAttributeMeta messageId = new FndAttributeMeta(viewMeta, "MESSAGE_ID", "MESSAGE_ID", 41, 2000).unsetFlag(256);

		public static final FndAttributeMeta messageName = new FndAttributeMeta(viewMeta, "MESSAGE_NAME", "MESSAGE_NAME", 40, 2000);

		public static final FndAttributeMeta messageBody = new FndAttributeMeta(viewMeta, "MESSAGE_BODY", "MESSAGE_BODY", 40);

		/**
		 * state and state$ share the name STATE and the package name but differ in the third
		 * argument, STATE_DB versus STATE. The record's state field uses this one.
		 */
		public static final FndAttributeMeta state = new FndAttributeMeta(viewMeta, "STATE", "STATE_DB", 40).setIidPlsqlPackage("CONNECT_READER_MSG_STATE_API");

		public static final FndAttributeMeta state$ = new FndAttributeMeta(viewMeta, "STATE", "STATE", 40).setIidPlsqlPackage("CONNECT_READER_MSG_STATE_API");

		public static final FndAttributeMeta retryCounter = new FndAttributeMeta(viewMeta, "RETRY_COUNTER", "RETRY_COUNTER", 40);

		public static final FndAttributeMeta errorMessage = new FndAttributeMeta(viewMeta, "ERROR_MESSAGE", "ERROR_MESSAGE", 40, 2000);
	}
}
