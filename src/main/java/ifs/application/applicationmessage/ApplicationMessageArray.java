/*
 * Typed list of ApplicationMessage records, which the handler fills as a query result. get and
 * firstElement cast the inherited elements back to ApplicationMessage, and the newRecord overloads
 * create fresh or stream-parsed messages.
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

	public void assign(ApplicationMessageArray from) throws SystemException
	{
		assign(from, true);
	}

	public ApplicationMessage firstElement()
	{
		// Casts whatever internalFirstElement returns; a non-null element of another type would
		// throw ClassCastException.
		return (ApplicationMessage)internalFirstElement();
	}

	public ApplicationMessage get(int index)
	{
		return (ApplicationMessage)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new ApplicationMessage();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		// Creates the message before parsing; if parse throws ParseException, no record is
		// returned.
		ApplicationMessage record = new ApplicationMessage();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		// Returns a list for the given metadata, using the constructor without a parent key.
		return new ApplicationMessageArray(meta);
	}
}
