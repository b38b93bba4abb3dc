/*
 * Typed list of AddressLabel records. add, get and assign narrow the inherited generic operations
 * to this type, and the two newRecord overloads supply fresh or stream-parsed AddressLabel
 * elements.
 */
package ifs.application.applicationmessage;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.serialization.FndTokenReader;

public class AddressLabelArray extends FndAbstractArray
{

	public AddressLabelArray()
	{
	}

	public AddressLabelArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public AddressLabelArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(AddressLabel record)
	{
		return internalAdd(record);
	}

	public void assign(AddressLabelArray from) throws SystemException
	{
		assign(from, true);
	}

	public AddressLabel get(int index)
	{
		return (AddressLabel)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new AddressLabel();
	}

	/**
	 * Creates an empty record first and then fills it from the stream; if parse throws
	 * ParseException, it propagates and no record is returned.
	 */
	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		AddressLabel record = new AddressLabel();
		record.parse(stream);
		return record;
	}

	/**
	 * Returns a new list of the same type for the given metadata, using the constructor without a
	 * parent key.
	 */
	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new AddressLabelArray(meta);
	}
}
