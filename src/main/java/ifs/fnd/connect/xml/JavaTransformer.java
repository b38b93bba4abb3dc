/*
 * Declares the init step that Java transformers provide; Transformer extends it.
 */
package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;

interface JavaTransformer {
   void init() throws IfsException;
}
