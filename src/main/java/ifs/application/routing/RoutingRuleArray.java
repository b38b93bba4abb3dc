/*
 * Typed array of RoutingRule records. add and get restrict elements to that type, and the
 * newRecord methods give the base array empty records or records parsed from a token stream.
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

public class RoutingRuleArray extends FndAbstractArray
{

	public RoutingRuleArray()
	{
	}

	public RoutingRuleArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public RoutingRuleArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(RoutingRule record)
	{
		// Only a RoutingRule can be passed in. The boolean is whatever internalAdd reports.
		return internalAdd(record);
	}

	public void assign(RoutingRuleArray from) throws SystemException
	{
		assign(from, true);
	}

	public RoutingRule get(int index)
	{
		// Throws ClassCastException if an element of another record type was stored at that index.
		return (RoutingRule)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new RoutingRule();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		// The record is created empty and then filled by parse. A ParseException from parse
		// propagates, and no record is returned.
		RoutingRule record = new RoutingRule();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		// Built from meta alone, without the parent key reference that the three-argument
		// constructor takes.
		return new RoutingRuleArray(meta);
	}
}
