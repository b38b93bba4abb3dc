/*
 * Typed array of ConnectReaderQueue records. get casts elements to ConnectReaderQueue, and the
 * factory hooks create empty or stream-parsed ConnectReaderQueue elements and new
 * ConnectReaderQueueArray instances. FndConnectHandlerImpl fills one of these per query.
 */
package ifs.application.fndconnectframework;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.serialization.FndTokenReader;

public class ConnectReaderQueueArray extends FndAbstractArray
{

	public ConnectReaderQueueArray()
	{
	}

	public ConnectReaderQueueArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	public ConnectReaderQueueArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
	{
		super(meta, parentKeyInParent);
	}

	public void assign(ConnectReaderQueueArray from) throws SystemException
	{
		assign(from, true);
	}

	public ConnectReaderQueue get(int index)
	{
		// The cast throws ClassCastException if the element at index is of another record type.
		return (ConnectReaderQueue)internalGet(index);
	}

	public FndAbstractRecord newRecord()
	{
		return new ConnectReaderQueue();
	}

	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		// The record starts empty and parses its own attributes from the stream. A ParseException
		// propagates.
		ConnectReaderQueue record = new ConnectReaderQueue();
		record.parse(stream);
		return record;
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new ConnectReaderQueueArray(meta);
	}
}
