/*
 * Typed array of RoutingRuleCondition records. get casts stored elements, and the newRecord
 * methods supply empty records or records parsed from a token stream.
 */
package ifs.application.routing;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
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

	public void assign(RoutingRuleConditionArray from) throws SystemException
	{
		assign(from, true);
	}

	public RoutingRuleCondition get(int index)
	{
		// Throws ClassCastException if the element at that index is not a RoutingRuleCondition.
		return (RoutingRuleCondition)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new RoutingRuleCondition();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		// Parsing fills a freshly created record. A ParseException escapes, and nothing is
		// returned.
		RoutingRuleCondition record = new RoutingRuleCondition();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		// The copy is built from meta only and carries no parent key reference.
		return new RoutingRuleConditionArray(meta);
	}
}
