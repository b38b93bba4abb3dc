/*
 * Provides a typed list of BinaryParameter records on top of FndAbstractArray. Each typed method
 * delegates to the matching inherited internal operation and casts the returned record back to
 * BinaryParameter. The framework creates elements through newRecord, using the stream overload
 * when reading a serialized array, and uses newAttribute to create an empty array of this type for
 * a given attribute meta.
 */
package ifs.fnd.connect.views;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.serialization.FndTokenReader;

public class BinaryParameterArray extends FndAbstractArray
{

    public BinaryParameterArray()
    {
    }

    public BinaryParameterArray(FndAttributeMeta meta)
    {
        super(meta);
    }

    /**
     * The parent key is the owning record's key that the array's elements are related to.
     */
    public BinaryParameterArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
    {
        super(meta, parentKeyInParent);
    }

    public boolean add(BinaryParameter record)
    {
        return internalAdd(record);
    }

    public void add(int index, BinaryParameter record)
    {
        internalAdd(index, record);
    }

    public void add(BinaryParameterArray array)
    {
        internalAdd(array);
    }

    /**
     * Copies through the inherited two-argument assign, always passing true.
     */
    public void assign(BinaryParameterArray from) throws SystemException
    {
        assign(from, true);
    }

    public boolean contains(BinaryParameter record)
    {
        return internalContains(record);
    }

    public BinaryParameter firstElement()
    {
        return (BinaryParameter)internalFirstElement();
    }

    public BinaryParameter get(int index)
    {
        return (BinaryParameter)internalGet(index);
    }

    public int indexOf(BinaryParameter record)
    {
        return internalIndexOf(record);
    }

    public BinaryParameter lastElement()
    {
        return (BinaryParameter)internalLastElement();
    }

    public int lastIndexOf(BinaryParameter record)
    {
        return internalLastIndexOf(record);
    }

    public BinaryParameter remove(int index)
    {
        return (BinaryParameter)internalRemove(index);
    }

    public BinaryParameter set(int index, BinaryParameter record)
    {
        return (BinaryParameter)internalSet(index, record);
    }

    /**
     * Returns a new empty element of the array's record type.
     */
    public FndAbstractRecord newRecord()
    {
        return new BinaryParameter();
    }

    /**
     * Each element read from the stream is parsed into a new BinaryParameter before it is
     * returned; parse errors surface as ParseException.
     */
    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
    {
        BinaryParameter record = new BinaryParameter();
        record.parse(stream);
        return record;
    }

    /**
     * The meta argument becomes the new array's attribute meta, with no parent key.
     */
    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return new BinaryParameterArray(meta);
    }
}
