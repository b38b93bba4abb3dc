package ifs.application.routing;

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

public class RoutingAddressArray extends FndAbstractArray
{

	public RoutingAddressArray()
	{
	}

	public RoutingAddressArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public RoutingAddressArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(RoutingAddress record)
	{
		return internalAdd(record);
	}

	public void add(int index, RoutingAddress record)
	{
		internalAdd(index, record);
	}

	public void add(RoutingAddressArray array)
	{
		internalAdd(array);
	}

	public void assign(RoutingAddressArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(RoutingAddress record)
	{
		return internalContains(record);
	}

	public RoutingAddress firstElement()
	{
		return (RoutingAddress)internalFirstElement();
	}

	public RoutingAddress get(int index)
	{
		return (RoutingAddress)internalGet(index);
	}

	public int indexOf(RoutingAddress record)
	{
		return internalIndexOf(record);
	}

	public RoutingAddress lastElement()
	{
		return (RoutingAddress)internalLastElement();
	}

	public int lastIndexOf(RoutingAddress record)
	{
		return internalLastIndexOf(record);
	}

	public RoutingAddress remove(int index)
	{
		return (RoutingAddress)internalRemove(index);
	}

	public RoutingAddress set(int index, RoutingAddress record)
	{
		return (RoutingAddress)internalSet(index, record);
	}

	public FndDetailCondition createDetailCondition(RoutingAddress record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new RoutingAddress();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		RoutingAddress record = new RoutingAddress();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new RoutingAddressArray(meta);
	}
}
