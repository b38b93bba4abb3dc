package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;

/**
 * Interface for a java class that performs transformation of binary data.
 */
public interface BinaryTransformer extends JavaTransformer {
   /**
    * This method is called to transform byte data into another format.
    *
    * @param input
    *           Input data.
    * @return Transformed input.
    * @throws IfsException
    *            in case something went wrong in transformation.
    */
   public byte[] transform(byte[] input) throws IfsException;
}
