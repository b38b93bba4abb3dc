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

	public void add(int index, AddressLabel record)
	{
		internalAdd(index, record);
	}

	public void add(AddressLabelArray array)
	{
		internalAdd(array);
	}

	public void assign(AddressLabelArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(AddressLabel record)
	{
		return internalContains(record);
	}

	public AddressLabel firstElement()
	{
		return (AddressLabel)internalFirstElement();
	}

	public AddressLabel get(int index)
	{
		return (AddressLabel)internalGet(index);
	}

	public int indexOf(AddressLabel record)
	{
		return internalIndexOf(record);
	}

	public AddressLabel lastElement()
	{
		return (AddressLabel)internalLastElement();
	}

	public int lastIndexOf(AddressLabel record)
	{
		return internalLastIndexOf(record);
	}

	public AddressLabel remove(int index)
	{
		return (AddressLabel)internalRemove(index);
	}

	public AddressLabel set(int index, AddressLabel record)
	{
		return (AddressLabel)internalSet(index, record);
	}

	public FndDetailCondition createDetailCondition(AddressLabel record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new AddressLabel();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		AddressLabel record = new AddressLabel();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new AddressLabelArray(meta);
	}
}
