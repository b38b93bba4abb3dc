/*
 * Provides a typed list of ConfigInstance records on top of FndAbstractArray. Each typed method
 * delegates to the matching inherited internal operation and casts the returned record to
 * ConfigInstance. The framework creates elements through newRecord, parsing each from the token
 * stream when reading a serialized array, and calls newAttribute to obtain an empty array of this
 * type for a given attribute meta.
 */
package ifs.fnd.connect.views;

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

public class ConfigInstanceArray extends FndAbstractArray
{

	public ConfigInstanceArray()
	{
	}

	public ConfigInstanceArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	/**
	 * The parent key is the owning record's key that the elements relate to.
	 */
	public ConfigInstanceArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(ConfigInstance record)
	{
		return internalAdd(record);
	}

	public void add(int index, ConfigInstance record)
	{
		internalAdd(index, record);
	}

	public void add(ConfigInstanceArray array)
	{
		internalAdd(array);
	}

	/**
	 * Copies through the inherited two-argument assign, always passing true.
	 */
	public void assign(ConfigInstanceArray from) throws SystemException
	{
		assign(from, true);
	}

	public boolean contains(ConfigInstance record)
	{
		return internalContains(record);
	}

	public ConfigInstance firstElement()
	{
		return (ConfigInstance)internalFirstElement();
	}

	public ConfigInstance get(int index)
	{
		return (ConfigInstance)internalGet(index);
	}

	public int indexOf(ConfigInstance record)
	{
		return internalIndexOf(record);
	}

	public ConfigInstance lastElement()
	{
		return (ConfigInstance)internalLastElement();
	}

	public int lastIndexOf(ConfigInstance record)
	{
		return internalLastIndexOf(record);
	}

	public ConfigInstance remove(int index)
	{
		return (ConfigInstance)internalRemove(index);
	}

	public ConfigInstance set(int index, ConfigInstance record)
	{
		return (ConfigInstance)internalSet(index, record);
	}

	/**
	 * Builds a detail condition for the given record and reference category through the inherited
	 * createCondition.
	 */
	public FndDetailCondition createDetailCondition(ConfigInstance record, FndQueryReferenceCategory category)
	{
		return createCondition(record, category);
	}

	public FndAbstractRecord newRecord()
	{
		return new ConfigInstance();
	}

	/**
	 * The stream must hold a serialized ConfigInstance; parse failures are thrown as
	 * ParseException.
	 */
	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		ConfigInstance record = new ConfigInstance();
		record.parse(stream);
		return record;
	}

	/**
	 * The given meta becomes the new array's attribute meta, with no parent key.
	 */
	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new ConfigInstanceArray(meta);
	}
}
