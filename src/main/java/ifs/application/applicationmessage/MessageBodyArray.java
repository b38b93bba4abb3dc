package ifs.application.applicationmessage;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndQueryReferenceCategory;
import ifs.fnd.record.serialization.FndTokenReader;

public class MessageBodyArray extends FndAbstractArray
{

	public MessageBodyArray()
	{
	}

	public MessageBodyArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public MessageBodyArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(MessageBody record)
	{
		return internalAdd(record);
	}

	public void add(int index, MessageBody record)
	{
		internalAdd(index, record);
	}

	public void add(MessageBodyArray array)
	{
		internalAdd(array);
	}

	public void assign(MessageBodyArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(MessageBody record)
	{
		return internalContains(record);
	}

	public MessageBody firstElement()
	{
		return (MessageBody)internalFirstElement();
	}

	public MessageBody get(int index)
	{
		return (MessageBody)internalGet(index);
	}

	public int indexOf(MessageBody record)
	{
		return internalIndexOf(record);
	}

	public MessageBody lastElement()
	{
		return (MessageBody)internalLastElement();
	}

	public int lastIndexOf(MessageBody record)
	{
		return internalLastIndexOf(record);
	}

	public MessageBody remove(int index)
	{
		return (MessageBody)internalRemove(index);
	}

	public MessageBody set(int index, MessageBody record)
	{
		return (MessageBody)internalSet(index, record);
	}

	public FndDetailCondition createDetailCondition(MessageBody record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new MessageBody();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		MessageBody record = new MessageBody();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new MessageBodyArray(meta);
	}
}
