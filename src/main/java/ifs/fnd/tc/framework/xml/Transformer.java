/*
 * Empty interface extending ifs.fnd.connect.xml.Transformer, so its implementations serve wherever
 * that type is expected.
 */
package ifs.fnd.tc.framework.xml;

public interface Transformer extends ifs.fnd.connect.xml.Transformer {
}
