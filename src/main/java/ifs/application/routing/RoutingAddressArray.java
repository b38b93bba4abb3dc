/*
 * Typed array of RoutingAddress records, and the array type RoutingAddress.newArrayInstance
 * returns. get casts elements to RoutingAddress, and the factory hooks create empty or
 * stream-parsed RoutingAddress elements and new RoutingAddressArray instances.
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

	public void assign(RoutingAddressArray from) throws SystemException
	{
		assign(from, true);
	}

	public RoutingAddress get(int index)
	{
		// The cast throws ClassCastException if the element at index is another record type.
		return (RoutingAddress)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new RoutingAddress();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		// The record starts empty and reads its attributes from the stream, and a ParseException
		// propagates.
		RoutingAddress record = new RoutingAddress();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new RoutingAddressArray(meta);
	}
}
