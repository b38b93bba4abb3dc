package ifs.application.fndconnectframework;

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

public class ConnectReaderQueueArray extends FndAbstractArray
{

	public ConnectReaderQueueArray()
	{
	}

	public ConnectReaderQueueArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public ConnectReaderQueueArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(ConnectReaderQueue record)
	{
		return internalAdd(record);
	}

	public void add(int index, ConnectReaderQueue record)
	{
		internalAdd(index, record);
	}

	public void add(ConnectReaderQueueArray array)
	{
		internalAdd(array);
	}

	public void assign(ConnectReaderQueueArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(ConnectReaderQueue record)
	{
		return internalContains(record);
	}

	public ConnectReaderQueue firstElement()
	{
		return (ConnectReaderQueue)internalFirstElement();
	}

	public ConnectReaderQueue get(int index)
	{
		return (ConnectReaderQueue)internalGet(index);
	}

	public int indexOf(ConnectReaderQueue record)
	{
		return internalIndexOf(record);
	}

	public ConnectReaderQueue lastElement()
	{
		return (ConnectReaderQueue)internalLastElement();
	}

	public int lastIndexOf(ConnectReaderQueue record)
	{
		return internalLastIndexOf(record);
	}

	public ConnectReaderQueue remove(int index)
	{
		return (ConnectReaderQueue)internalRemove(index);
	}

	public ConnectReaderQueue set(int index, ConnectReaderQueue record)
	{
		return (ConnectReaderQueue)internalSet(index, record);
	}

	public FndDetailCondition createDetailCondition(ConnectReaderQueue record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new ConnectReaderQueue();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		ConnectReaderQueue record = new ConnectReaderQueue();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new ConnectReaderQueueArray(meta);
	}
}
