/*
 * Supplies custom Connect Readers: for configured types starting with "Custom",
 * ConnectReader.getReader looks up this factory and rejects a null reader.
 */
package ifs.fnd.connect.readers;

import ifs.fnd.connect.config.ConnectFactory;
import ifs.fnd.connect.config.ConnectorReadersConfig;

/**
 * Factory interface for custom Connect Readers.
 */
public interface ConnectReaderFactory extends ConnectFactory {
    @Override
    ConnectorReadersConfig.Builder newConfigBuilder();
    ConnectReader<? extends ConnectorReadersConfig> newConnectReader();
}
