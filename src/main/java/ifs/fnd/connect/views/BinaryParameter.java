/*
 * Wraps a single binary attribute, BIN_DATA, as a record view so a byte array can be carried
 * through the record framework. setData and getData pass straight through to the FndBinary field,
 * and newInstance and newArrayInstance let the framework create new records and
 * BinaryParameterArray lists of this type.
 */
package ifs.fnd.connect.views;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class BinaryParameter extends FndView
{

    public static final FndRecordMeta viewMeta =
        new FndRecordMeta("CONNECTFRAMEWORK", "BINARY_PARAMETER")
            .setViewClassName("ifs.fnd.connect.views.BinaryParameter");

    public BinaryParameter()
    {
        this(viewMeta);
    }

    protected BinaryParameter(FndRecordMeta meta)
    {
        super(meta);
        // Field initializers run after super(meta), so binData already exists here; adding it
        // registers the attribute with the record.
        add(binData);
    }
    
    public void assign(BinaryParameter from) throws SystemException
    {
        super.assign(from);
    }

    public void transformTo(BinaryParameter to) throws SystemException
    {
        transformView(to);
    }

    public FndAbstractRecord newInstance()
    {
        return new BinaryParameter();
    }

    public FndAbstractArray newArrayInstance()
    {
        return new BinaryParameterArray();
    }
    
    public void setData(byte[] data) throws ApplicationException
    {
        binData.setValue(data);
    }
    
    public byte[] getData()
    {
        return binData.getValue();
    }
    
    public final FndBinary binData = new FndBinary(Meta.binData);

    public static class Meta
    {
        /**
         * Ties the attribute to viewMeta under the name BIN_DATA.
         */
        public final static FndAttributeMeta binData = new FndAttributeMeta(viewMeta, "BIN_DATA", "", 0);
    }
}
