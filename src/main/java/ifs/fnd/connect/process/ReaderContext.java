/*
 * Bundles the immutable resources one named reader works with: its configuration cache, logger,
 * local connect handler, JMS connection factory and queue, and data source.
 */
package ifs.fnd.connect.process;

import ifs.application.fndconnectframework.FndConnectHandlerLocal;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.sql.DataSource;

public class ReaderContext
{
    private final String readerName;
    private final ConfigCache configCache;
    private final Logger log;
    private final FndConnectHandlerLocal connectHandler;
    private final ConnectionFactory connectionFactory;
    private final Queue readerQueue;
    private final DataSource ds;

    /**
     * Only stores the given references. Nothing is checked or opened here, so null arguments are
     * accepted and returned as null by the getters.
     */
    public ReaderContext(String readerName, ConfigCache configCache, Logger log, FndConnectHandlerLocal connectHandler, ConnectionFactory connectionFactory, Queue readerQueue, DataSource dataSource) throws IfsException
    {
        this.readerName = readerName;
        this.configCache = configCache;
        this.log = log;
        this.connectHandler = connectHandler;
        this.connectionFactory = connectionFactory;
        this.readerQueue = readerQueue;
        this.ds = dataSource;
    }
    
    public String getReaderName()
    {
        return readerName;
    }
    
    public Logger getLogger()
    {
        return log;
    }
    
    public ConfigCache getConfigCache()
    {
        return configCache;
    }
    
    public FndConnectHandlerLocal getConnectHandler()
    {
        return connectHandler;
    }
    
    public ConnectionFactory getConnectionFactory()
    {
        return connectionFactory;
    }
    
    public Queue getReaderQueue()
    {
        return readerQueue;
    }
    
    public DataSource getDataSource()
    {
        return ds;
    }
}
