/*
 * Maps one row of the APPLICATION_MESSAGE view to a typed record whose attribute fields come from
 * entries in the nested Meta class and are registered by the constructor in a fixed order. Unlike
 * its child records, it is keyed by applicationMessageId alone. Both detail lists use that
 * one-column primaryKey: _AddressLabelList and _MessageBodies are inner-class arrays built with
 * it, and each links an added element through the element's own parentKeyApplicationMessage. The
 * queue column also forms a reference to the ConnectQueue view, and three enumeration attributes
 * carry state, next state and execute-as.
 */
package ifs.application.applicationmessage;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndTimestamp;

public class ApplicationMessage extends FndLUEntityView
{

	public static final FndRecordMeta viewMeta = new FndRecordMeta("", "APPLICATIONMESSAGE", "APPLICATION_MESSAGE", "APPLICATION_MESSAGE", "ApplicationMessage", "APPLICATION_MESSAGE_API", "APPLICATION_MESSAGE_TAB")
	.setViewClassName("ifs.application.applicationmessage.ApplicationMessage")
	.setTermPath("ApplicationMessage.ApplicationMessage");

	public ApplicationMessage()
	{
		this(viewMeta);
	}

	/**
	 * Field initialisers have run in declaration order by the time these add calls execute, so
	 * primaryKey, connectQueue and both detail lists already exist. The two lists are registered
	 * last.
	 */
	protected ApplicationMessage(FndRecordMeta meta)
	{
		super(meta);
		add(applicationMessageId);
		add(primaryKey);
		add(seqNo);
		add(parentMessageId);
		add(queue);
		add(connectQueue);
		add(state);
		add(nextState);
		add(stateDate);
		add(nextExecutionTime);
		add(errorText);
		add(inbound);
		add(archive);
		add(messageType);
		add(messageFunction);
		add(sender);
		add(receiver);
		add(subject);
		add(externalMessageId);
		add(options);
		add(createdFrom);
		add(createdDate);
		add(initiatedBy);
		add(initiated);
		add(executeAs);
		add(locale);
		add(tag);
		add(invokeTimeout);
		add(routeRuleSeq);
		add(routeRuleCandidates);
		add(addressLabelList);
		add(messageBodies);
	}


	/**
	 * Always builds on the shared viewMeta, whatever metadata this instance was created with.
	 */
	public FndAbstractRecord newInstance()
	{
		return new ApplicationMessage();
	}

	/**
	 * Gives the container type used for query results of this record.
	 */
	public FndAbstractArray newArrayInstance()
	{
		return new ApplicationMessageArray();
	}

	protected static final FndInteger _newApplicationMessageId(FndInteger type)
	{
		return new FndInteger(Meta.applicationMessageId);
	}

	public final FndInteger applicationMessageId = _newApplicationMessageId((FndInteger)null);

	/**
	 * Must follow applicationMessageId, whose object it wraps. The inner list classes read this
	 * field when addressLabelList and messageBodies are created further down.
	 */
	public final Reference primaryKey = new Reference(Meta.primaryKey, applicationMessageId);

	protected static final FndInteger _newSeqNo(FndInteger type)
	{
		return new FndInteger(Meta.seqNo);
	}

	/**
	 * An ordinary attribute here, outside primaryKey, whereas AddressLabel and MessageBody include
	 * seqNo in their keys.
	 */
	public final FndInteger seqNo = _newSeqNo((FndInteger)null);

	protected static final FndInteger _newParentMessageId(FndInteger type)
	{
		return new FndInteger(Meta.parentMessageId);
	}

	/**
	 * Held as a plain integer; no compound reference is built from it.
	 */
	public final FndInteger parentMessageId = _newParentMessageId((FndInteger)null);

	protected static final FndText _newQueue(FndText type)
	{
		return new FndText(Meta.queue);
	}

	public final FndText queue = _newQueue((FndText)null);

	/**
	 * Reference from the queue column to the ConnectQueue view, wrapping the queue object declared
	 * just above, so queue must stay before it.
	 */
	public final ifs.fnd.connect.views.ConnectQueue.Reference connectQueue = new ifs.fnd.connect.views.ConnectQueue.Reference(Meta.connectQueue, queue);

	protected static final ifs.enumeration.MessageStateTypesEnumeration _newState(ifs.enumeration.MessageStateTypesEnumeration type)
	{
		return new ifs.enumeration.MessageStateTypesEnumeration(Meta.state);
	}

	/**
	 * Bound to Meta.state, whose second name is STATE_DB, with the MESSAGE_STATE_TYPES_API
	 * package.
	 */
	public final ifs.enumeration.MessageStateTypesEnumeration state = _newState((ifs.enumeration.MessageStateTypesEnumeration)null);

	protected static final FndText _newState(FndText type)
	{
		return new FndText(Meta.state$);
	}

	protected static final ifs.enumeration.MessageStateTypesEnumeration _newNextState(ifs.enumeration.MessageStateTypesEnumeration type)
	{
		return new ifs.enumeration.MessageStateTypesEnumeration(Meta.nextState);
	}

	/**
	 * Uses the same enumeration type and package as state, on the NEXT_STATE_DB name.
	 */
	public final ifs.enumeration.MessageStateTypesEnumeration nextState = _newNextState((ifs.enumeration.MessageStateTypesEnumeration)null);

	protected static final FndText _newNextState(FndText type)
	{
		return new FndText(Meta.nextState$);
	}

	protected static final FndTimestamp _newStateDate(FndTimestamp type)
	{
		return new FndTimestamp(Meta.stateDate);
	}

	public final FndTimestamp stateDate = _newStateDate((FndTimestamp)null);

	protected static final FndTimestamp _newNextExecutionTime(FndTimestamp type)
	{
		return new FndTimestamp(Meta.nextExecutionTime);
	}

	public final FndTimestamp nextExecutionTime = _newNextExecutionTime((FndTimestamp)null);

	protected static final FndText _newErrorText(FndText type)
	{
		return new FndText(Meta.errorText);
	}

	public final FndText errorText = _newErrorText((FndText)null);

	protected static final FndBoolean _newInbound(FndBoolean type)
	{
		return new FndBoolean(Meta.inbound);
	}

	public final FndBoolean inbound = _newInbound((FndBoolean)null);

	protected static final FndBoolean _newArchive(FndBoolean type)
	{
		return new FndBoolean(Meta.archive);
	}

	public final FndBoolean archive = _newArchive((FndBoolean)null);

	protected static final FndText _newMessageType(FndText type)
	{
		return new FndText(Meta.messageType);
	}

	public final FndText messageType = _newMessageType((FndText)null);

	protected static final FndText _newMessageFunction(FndText type)
	{
		return new FndText(Meta.messageFunction);
	}

	public final FndText messageFunction = _newMessageFunction((FndText)null);

	protected static final FndText _newSender(FndText type)
	{
		return new FndText(Meta.sender);
	}

	public final FndText sender = _newSender((FndText)null);

	protected static final FndText _newReceiver(FndText type)
	{
		return new FndText(Meta.receiver);
	}

	public final FndText receiver = _newReceiver((FndText)null);

	protected static final FndText _newSubject(FndText type)
	{
		return new FndText(Meta.subject);
	}

	public final FndText subject = _newSubject((FndText)null);

	protected static final FndText _newExternalMessageId(FndText type)
	{
		return new FndText(Meta.externalMessageId);
	}

	public final FndText externalMessageId = _newExternalMessageId((FndText)null);

	protected static final FndText _newOptions(FndText type)
	{
		return new FndText(Meta.options);
	}

	public final FndText options = _newOptions((FndText)null);

	protected static final FndText _newCreatedFrom(FndText type)
	{
		return new FndText(Meta.createdFrom);
	}

	public final FndText createdFrom = _newCreatedFrom((FndText)null);

	protected static final FndTimestamp _newCreatedDate(FndTimestamp type)
	{
		return new FndTimestamp(Meta.createdDate);
	}

	public final FndTimestamp createdDate = _newCreatedDate((FndTimestamp)null);

	protected static final FndText _newInitiatedBy(FndText type)
	{
		return new FndText(Meta.initiatedBy);
	}

	public final FndText initiatedBy = _newInitiatedBy((FndText)null);

	protected static final FndTimestamp _newInitiated(FndTimestamp type)
	{
		return new FndTimestamp(Meta.initiated);
	}

	public final FndTimestamp initiated = _newInitiated((FndTimestamp)null);

	protected static final ifs.enumeration.ExecuteAsEnumeration _newExecuteAs(ifs.enumeration.ExecuteAsEnumeration type)
	{
		return new ifs.enumeration.ExecuteAsEnumeration(Meta.executeAs);
	}

	/**
	 * Enumeration on the EXECUTE_AS_DB name with the EXECUTE_AS_API package.
	 */
	public final ifs.enumeration.ExecuteAsEnumeration executeAs = _newExecuteAs((ifs.enumeration.ExecuteAsEnumeration)null);

	protected static final FndText _newExecuteAs(FndText type)
	{
		return new FndText(Meta.executeAs$);
	}

	protected static final FndText _newLocale(FndText type)
	{
		return new FndText(Meta.locale);
	}

	public final FndText locale = _newLocale((FndText)null);

	protected static final FndText _newTag(FndText type)
	{
		return new FndText(Meta.tag);
	}

	public final FndText tag = _newTag((FndText)null);

	protected static final FndInteger _newInvokeTimeout(FndInteger type)
	{
		return new FndInteger(Meta.invokeTimeout);
	}

	public final FndInteger invokeTimeout = _newInvokeTimeout((FndInteger)null);

	protected static final FndText _newRouteRuleSeq(FndText type)
	{
		return new FndText(Meta.routeRuleSeq);
	}

	public final FndText routeRuleSeq = _newRouteRuleSeq((FndText)null);

	protected static final FndText _newRouteRuleCandidates(FndText type)
	{
		return new FndText(Meta.routeRuleCandidates);
	}

	public final FndText routeRuleCandidates = _newRouteRuleCandidates((FndText)null);

	/**
	 * A non-static inner class, so its constructor can read this message's primaryKey and each
	 * list stays bound to the ApplicationMessage that created it.
	 */
	public class _AddressLabelList extends AddressLabelArray
	{
		/**
		 * Private, so only ApplicationMessage code creates it; it passes the list metadata and the
		 * enclosing message's primaryKey.
		 */
		private _AddressLabelList()
		{
			super(Meta.addressLabelList, primaryKey);
		}

		/**
		 * Casts the element to AddressLabel, so a record of any other type throws
		 * ClassCastException. It then passes the element and its parentKeyApplicationMessage to
		 * setParentKeyInElement.
		 */
		protected void connectElementToParent(FndAbstractRecord element)
		{
			setParentKeyInElement(element, ((AddressLabel)element).parentKeyApplicationMessage);
		}

		/**
		 * Ignores meta and returns another list bound to the same enclosing message and
		 * primaryKey, rather than a plain AddressLabelArray built from meta.
		 */
		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			return new _AddressLabelList();
		}
	}

	/**
	 * Declared after primaryKey, which the list constructor reads; declared earlier, the list
	 * would receive a null key.
	 */
	public final _AddressLabelList addressLabelList = new _AddressLabelList(); 

	/**
	 * Same pattern as _AddressLabelList, for MessageBody elements.
	 */
	public class _MessageBodies extends MessageBodyArray
	{
		private _MessageBodies()
		{
			super(Meta.messageBodies, primaryKey);
		}

		protected void connectElementToParent(FndAbstractRecord element)
		{
			// Casts to MessageBody, so another record type here throws ClassCastException.
			setParentKeyInElement(element, ((MessageBody)element).parentKeyApplicationMessage);
		}

		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			return new _MessageBodies();
		}
	}

	/**
	 * Like addressLabelList, this must stay below primaryKey.
	 */
	public final _MessageBodies messageBodies = new _MessageBodies(); 

	/**
	 * Shares its name with the messageBodies field, which Java allows; addressLabelList has no
	 * such indexed accessor.
	 */
	public MessageBody messageBodies(int index)
	{
		return messageBodies.get(index); 
	}

	/**
	 * One-column key over applicationMessageId; its metadata is what both list entries in Meta
	 * pair with the children's parent references.
	 */
	public static class Reference extends FndCompoundReference
	{

		public Reference(FndCompoundReferenceMeta ref, FndInteger applicationMessageId)
		{
			super(ref);
			add(applicationMessageId); 
		}

		public void assign(Reference ref) throws ifs.fnd.base.IfsException
		{
			protectedAssign(ref);
		}
	}

	public static class Meta
	{
		/**
		 * The only entry here built with 41 and flag 256 unset; seqNo below uses 40.
		 */
		public static final FndAttributeMeta applicationMessageId = new FndAttributeMeta(viewMeta, "APPLICATION_MESSAGE_ID", "APPLICATION_MESSAGE_ID", 41).unsetFlag(256);

		public static final FndCompoundReferenceMeta primaryKey = new FndCompoundReferenceMeta(viewMeta, "APPLICATION_MESSAGE_KEY", new FndAttributeMeta[] {applicationMessageId},  viewMeta, true);

		public static final FndAttributeMeta seqNo = new FndAttributeMeta(viewMeta, "SEQ_NO", "SEQ_NO", 40);

		public static final FndAttributeMeta parentMessageId = new FndAttributeMeta(viewMeta, "PARENT_MESSAGE_ID", "PARENT_MESSAGE_ID", 40);

		public static final FndAttributeMeta queue = new FndAttributeMeta(viewMeta, "QUEUE", "QUEUE", 40, 100);

		/**
		 * Reference metadata from queue to ConnectQueue.viewMeta, without the true argument passed
		 * for primaryKey.
		 */
		public static final FndCompoundReferenceMeta connectQueue = new FndCompoundReferenceMeta(viewMeta, "CONNECT_QUEUE", new FndAttributeMeta[] {queue},  ifs.fnd.connect.views.ConnectQueue.viewMeta);

		public static final FndAttributeMeta state = new FndAttributeMeta(viewMeta, "STATE", "STATE_DB", 40).setIidPlsqlPackage("MESSAGE_STATE_TYPES_API");

		public static final FndAttributeMeta state$ = new FndAttributeMeta(viewMeta, "STATE", "STATE", 40).setIidPlsqlPackage("MESSAGE_STATE_TYPES_API");

		public static final FndAttributeMeta nextState = new FndAttributeMeta(viewMeta, "NEXT_STATE", "NEXT_STATE_DB", 40).setIidPlsqlPackage("MESSAGE_STATE_TYPES_API");

		public static final FndAttributeMeta nextState$ = new FndAttributeMeta(viewMeta, "NEXT_STATE", "NEXT_STATE", 40).setIidPlsqlPackage("MESSAGE_STATE_TYPES_API");

		public static final FndAttributeMeta stateDate = new FndAttributeMeta(viewMeta, "STATE_DATE", "STATE_DATE", 40);

		public static final FndAttributeMeta nextExecutionTime = new FndAttributeMeta(viewMeta, "NEXT_EXECUTION_TIME", "NEXT_EXECUTION_TIME", 40);

		public static final FndAttributeMeta errorText = new FndAttributeMeta(viewMeta, "ERROR_TEXT", "ERROR_TEXT", 40, 2000);

		public static final FndAttributeMeta inbound = new FndAttributeMeta(viewMeta, "INBOUND", "INBOUND", 40);

		public static final FndAttributeMeta archive = new FndAttributeMeta(viewMeta, "ARCHIVE", "ARCHIVE", 40);

		public static final FndAttributeMeta messageType = new FndAttributeMeta(viewMeta, "MESSAGE_TYPE", "MESSAGE_TYPE", 40, 100);

		public static final FndAttributeMeta messageFunction = new FndAttributeMeta(viewMeta, "MESSAGE_FUNCTION", "MESSAGE_FUNCTION", 40, 200);

		public static final FndAttributeMeta sender = new FndAttributeMeta(viewMeta, "SENDER", "SENDER", 40, 200);

		public static final FndAttributeMeta receiver = new FndAttributeMeta(viewMeta, "RECEIVER", "RECEIVER", 40, 200);

		public static final FndAttributeMeta subject = new FndAttributeMeta(viewMeta, "SUBJECT", "SUBJECT", 40, 2000);

		public static final FndAttributeMeta externalMessageId = new FndAttributeMeta(viewMeta, "EXTERNAL_MESSAGE_ID", "EXTERNAL_MESSAGE_ID", 40, 200);

		public static final FndAttributeMeta options = new FndAttributeMeta(viewMeta, "OPTIONS", "OPTIONS", 40, 2000);

		public static final FndAttributeMeta createdFrom = new FndAttributeMeta(viewMeta, "CREATED_FROM", "CREATED_FROM", 40, 200);

		public static final FndAttributeMeta createdDate = new FndAttributeMeta(viewMeta, "CREATED_DATE", "CREATED_DATE", 40);

		public static final FndAttributeMeta initiatedBy = new FndAttributeMeta(viewMeta, "INITIATED_BY", "INITIATED_BY", 40, 30);

		public static final FndAttributeMeta initiated = new FndAttributeMeta(viewMeta, "INITIATED", "INITIATED", 40);

		public static final FndAttributeMeta executeAs = new FndAttributeMeta(viewMeta, "EXECUTE_AS", "EXECUTE_AS_DB", 40).setIidPlsqlPackage("EXECUTE_AS_API");

		public static final FndAttributeMeta executeAs$ = new FndAttributeMeta(viewMeta, "EXECUTE_AS", "EXECUTE_AS", 40).setIidPlsqlPackage("EXECUTE_AS_API");

		public static final FndAttributeMeta locale = new FndAttributeMeta(viewMeta, "LOCALE", "LOCALE", 40, 50);

		public static final FndAttributeMeta tag = new FndAttributeMeta(viewMeta, "TAG", "TAG", 40, 100);

		public static final FndAttributeMeta invokeTimeout = new FndAttributeMeta(viewMeta, "INVOKE_TIMEOUT", "INVOKE_TIMEOUT", 40);

		public static final FndAttributeMeta routeRuleSeq = new FndAttributeMeta(viewMeta, "ROUTE_RULE_SEQ", "ROUTE_RULE_SEQ", 40, 100);

		public static final FndAttributeMeta routeRuleCandidates = new FndAttributeMeta(viewMeta, "ROUTE_RULE_CANDIDATES", "ROUTE_RULE_CANDIDATES", 40, 2000);

		/**
		 * Pairs AddressLabel's parent reference with this view's primaryKey, both holding
		 * applicationMessageId only. Reading AddressLabel.Meta here initialises that class if
		 * needed.
		 */
		public static final FndCompoundAttributeMeta addressLabelList = new FndCompoundAttributeMeta(viewMeta, "ADDRESS_LABEL_LIST", AddressLabel.Meta.parentKeyApplicationMessage, primaryKey);

		/**
		 * The same pairing as addressLabelList, for MessageBody's parent reference.
		 */
		public static final FndCompoundAttributeMeta messageBodies = new FndCompoundAttributeMeta(viewMeta, "MESSAGE_BODIES", MessageBody.Meta.parentKeyApplicationMessage, primaryKey);
	}
}
