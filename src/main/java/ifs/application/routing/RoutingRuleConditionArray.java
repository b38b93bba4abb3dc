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

public class RoutingRuleConditionArray extends FndAbstractArray
{

	public RoutingRuleConditionArray()
	{
	}

	public RoutingRuleConditionArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public RoutingRuleConditionArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(RoutingRuleCondition record)
	{
		return internalAdd(record);
	}

	public void add(int index, RoutingRuleCondition record)
	{
		internalAdd(index, record);
	}

	public void add(RoutingRuleConditionArray array)
	{
		internalAdd(array);
	}

	public void assign(RoutingRuleConditionArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(RoutingRuleCondition record)
	{
		return internalContains(record);
	}

	public RoutingRuleCondition firstElement()
	{
		return (RoutingRuleCondition)internalFirstElement();
	}

	public RoutingRuleCondition get(int index)
	{
		return (RoutingRuleCondition)internalGet(index);
	}

	public int indexOf(RoutingRuleCondition record)
	{
		return internalIndexOf(record);
	}

	public RoutingRuleCondition lastElement()
	{
		return (RoutingRuleCondition)internalLastElement();
	}

	public int lastIndexOf(RoutingRuleCondition record)
	{
		return internalLastIndexOf(record);
	}

	public RoutingRuleCondition remove(int index)
	{
		return (RoutingRuleCondition)internalRemove(index);
	}

	public RoutingRuleCondition set(int index, RoutingRuleCondition record)
	{
		return (RoutingRuleCondition)internalSet(index, record);
	}

	public FndDetailCondition createDetailCondition(RoutingRuleCondition record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new RoutingRuleCondition();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		RoutingRuleCondition record = new RoutingRuleCondition();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new RoutingRuleConditionArray(meta);
	}
}
