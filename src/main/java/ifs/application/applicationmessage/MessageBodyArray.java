/*
 * Typed array of MessageBody records built on FndAbstractArray. add accepts only MessageBody and
 * get narrows elements back to it. The framework's factory hooks create plain or stream-parsed
 * MessageBody elements, or another MessageBodyArray for a given meta.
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

public class MessageBodyArray extends FndAbstractArray
{

	public MessageBodyArray()
	{
	}

	public MessageBodyArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public MessageBodyArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public boolean add(MessageBody record)
	{
		return internalAdd(record);
	}

	public void assign(MessageBodyArray from) throws SystemException
	{
		assign(from, true);
	}

	public MessageBody get(int index)
	{
		// The cast throws ClassCastException if the slot holds a record of another type.
		return (MessageBody)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new MessageBody();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		MessageBody record = new MessageBody();
		// The record starts empty and reads its own attributes from the stream. A ParseException
		// from parse propagates to the caller.
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new MessageBodyArray(meta);
	}
}
