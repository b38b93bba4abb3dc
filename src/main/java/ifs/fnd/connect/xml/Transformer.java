package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;

/**
 * <p> XML transformer. </p>
 */
public interface Transformer extends JavaTransformer {
   /**
    * <p> Transforms the given xml string. </p>
    *
    * @param xmlText Xml string
    * @return Transformed string
    */
   String transform(String xmlText) throws IfsException;
}
