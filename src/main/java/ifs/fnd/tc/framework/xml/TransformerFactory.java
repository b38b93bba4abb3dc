/*
 * Subclass of the connect-package factory with one constructor, which always throws, so callers
 * must create ifs.fnd.connect.xml.TransformerFactory directly.
 */
package ifs.fnd.tc.framework.xml;

/**
 *
 * @deprecated use {@link ifs.fnd.connect.xml.TransformerFactory} instead 
 */
public class TransformerFactory extends ifs.fnd.connect.xml.TransformerFactory {

   /**
    * @deprecated use {@link ifs.fnd.connect.xml.TransformerFactory#TransformerFactory(boolean)} instead 
    */    
   public TransformerFactory(boolean cacheOn) {
      // The cacheOn argument is ignored; the message names the class to use.
      throw new RuntimeException("Class 'ifs.fnd.tc.framework.xml.TransformerFactory' is deprecated;"
            + " use 'ifs.fnd.connect.xml.TransformerFactory' instead");
   }
}
