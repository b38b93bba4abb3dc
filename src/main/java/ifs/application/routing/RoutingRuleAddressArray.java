/*
 * Typed array of RoutingRuleAddress records. get casts stored elements to that type, and the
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

	public void assign(RoutingRuleAddressArray from) throws SystemException
	{
		assign(from, true);
	}

	public RoutingRuleAddress get(int index)
	{
		// Throws ClassCastException if an element of another record type was stored at that index.
		return (RoutingRuleAddress)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new RoutingRuleAddress();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		// The record is created empty and then filled by parse. A ParseException from parse
		// propagates, and no record is returned.
		RoutingRuleAddress record = new RoutingRuleAddress();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		// Builds the copy from meta alone, so it has no parent key reference.
		return new RoutingRuleAddressArray(meta);
	}
}
