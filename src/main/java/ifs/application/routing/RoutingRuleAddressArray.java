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

public class RoutingRuleAddressArray extends FndAbstractArray
{

	public RoutingRuleAddressArray()
	{
	}

	public RoutingRuleAddressArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public RoutingRuleAddressArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(RoutingRuleAddress record)
	{
		return internalAdd(record);
	}

	public void add(int index, RoutingRuleAddress record)
	{
		internalAdd(index, record);
	}

	public void add(RoutingRuleAddressArray array)
	{
		internalAdd(array);
	}

	public void assign(RoutingRuleAddressArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(RoutingRuleAddress record)
	{
		return internalContains(record);
	}

	public RoutingRuleAddress firstElement()
	{
		return (RoutingRuleAddress)internalFirstElement();
	}

	public RoutingRuleAddress get(int index)
	{
		return (RoutingRuleAddress)internalGet(index);
	}

	public int indexOf(RoutingRuleAddress record)
	{
		return internalIndexOf(record);
	}

	public RoutingRuleAddress lastElement()
	{
		return (RoutingRuleAddress)internalLastElement();
	}

	public int lastIndexOf(RoutingRuleAddress record)
	{
		return internalLastIndexOf(record);
	}

	public RoutingRuleAddress remove(int index)
	{
		return (RoutingRuleAddress)internalRemove(index);
	}

	public RoutingRuleAddress set(int index, RoutingRuleAddress record)
	{
		return (RoutingRuleAddress)internalSet(index, record);
	}

	public FndDetailCondition createDetailCondition(RoutingRuleAddress record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new RoutingRuleAddress();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		RoutingRuleAddress record = new RoutingRuleAddress();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new RoutingRuleAddressArray(meta);
	}
}
