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

public class ApplicationMessageArray extends FndAbstractArray
{

	public ApplicationMessageArray()
	{
	}

	public ApplicationMessageArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public ApplicationMessageArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(ApplicationMessage record)
	{
		return internalAdd(record);
	}

	public void add(int index, ApplicationMessage record)
	{
		internalAdd(index, record);
	}

	public void add(ApplicationMessageArray array)
	{
		internalAdd(array);
	}

	public void assign(ApplicationMessageArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(ApplicationMessage record)
	{
		return internalContains(record);
	}

	public ApplicationMessage firstElement()
	{
		return (ApplicationMessage)internalFirstElement();
	}

	public ApplicationMessage get(int index)
	{
		return (ApplicationMessage)internalGet(index);
	}

	public int indexOf(ApplicationMessage record)
	{
		return internalIndexOf(record);
	}

	public ApplicationMessage lastElement()
	{
		return (ApplicationMessage)internalLastElement();
	}

	public int lastIndexOf(ApplicationMessage record)
	{
		return internalLastIndexOf(record);
	}

	public ApplicationMessage remove(int index)
	{
		return (ApplicationMessage)internalRemove(index);
	}

	public ApplicationMessage set(int index, ApplicationMessage record)
	{
		return (ApplicationMessage)internalSet(index, record);
	}

	public FndDetailCondition createDetailCondition(ApplicationMessage record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new ApplicationMessage();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		ApplicationMessage record = new ApplicationMessage();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new ApplicationMessageArray(meta);
	}
}
