/*
 * Turns a sender's main input into a call to a local operation and returns that operation's
 * response bytes. nativeSend takes the main input bytes and has the subclass name the operation
 * through defineInvocation. It then hands the invocation to the connect handler from the
 * processing context and returns the response the invocation holds afterwards. Failures are sorted
 * into temporary ones, whose message contains one of the listed database error codes, and
 * permanent ones. Retry count and interval are read from the server config and fall back to 0 when
 * it cannot be read.
 */
package ifs.fnd.connect.senders;

import ifs.application.fndconnectframework.FndConnectHandler;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.senders.addrcfg.AddressSenderConfig;
import ifs.fnd.connect.views.OperationInvocation;
import ifs.fnd.util.Str;

import java.util.List;

import javax.activation.DataSource;

/**
 * This class contains generalized implementation for all connect senders that
 * acts like an inbound connector i.e. they call directly some local IFS code,
 * by passing connect message as input.
 *
 * @param <A> The configuration type used for this sender
 */
public abstract class InboundConnectSender<A extends AddressSenderConfig> extends ConnectSender<ConnectorSendersConfig, A>
{
    
    @Override
    protected boolean hasConfiguration() { return false; }
    
    @Override
    public ConnectMessage.Type getResponseType()
    {
        return ConnectMessage.Type.XML;
    }

    @Override
    protected byte[] nativeSend(List<DataSource> inputSources) throws SenderFailureException
    {
        byte[] inData = getMainInData(inputSources, 1);
        // A loop address echoes the input back unchanged and never reaches the handler.
        if (isLoopAddress()) return inData;
        try {
            OperationInvocation invocation = new OperationInvocation();
            // An IfsException thrown while the subclass defines the operation goes through the
            // same temporary/permanent sorting as a failure of the handler itself.
            defineInvocation(invocation);
            invocation.setRequest(inData);
            FndConnectHandler processor = procCtx.getConnectHandler();
            processor.invokeOperation(invocation);
            return (invocation.getResponse());
        } catch(RuntimeException | IfsException e) {
            String logMsg = getErrorMessage();
            String errMsg = e.getMessage();
            if (log.debug) {
                log.debug("Received error message: '&1'", errMsg);
            }
            // A null or empty exception message falls back to the subclass's error text, so the
            // code search and the failure text always have content.
            if (Str.isEmpty(errMsg)) errMsg = logMsg;
            if (e instanceof IfsException) {
                if(log.trace) {
                    log.trace(e, logMsg);
                }
                // Plain substring search: a message such as "... ORA-00060 ..." gives a
                // TemporaryFailureException, and any message without a listed code gives a
                // PermanentFailureException.
                for(String oraMsg : TEMP_ORA_ERRORS) {
                    if (errMsg.contains(oraMsg)) {
                        if (log.debug) {
                            log.debug("Detected Oracle error [&1]; throwing TemporaryFailureException", oraMsg);
                        }
                        throw new TemporaryFailureException(e, errMsg);
                    }
                }
                throw new PermanentFailureException(e, errMsg);
            }
            else {
                // Runtime exceptions are always logged at error level, and the id of that log
                // entry goes into the failure text so the two can be matched.
                log.error(e, logMsg);
                throw new PermanentFailureException(e, "Error (ID: &1) while invoking operation: &2", String.valueOf(log.getLastErrorId()), errMsg);
            }
        }
    }
    
    @Override
    public long getMaxRetries()
    {
	try {
	    // Any IfsException while reading the server config yields 0 instead of propagating.
	    return configCache.getJ2eeServerConfig().methodMaxRetries;
	} 
	catch(IfsException e){
	    return 0;
	}
    }

    @Override
    public long getRetryInterval()
    {
	try {
	    return configCache.getJ2eeServerConfig().methodRetryInterval;
	} 
	catch(IfsException e){
	    return 0;
	}
    }
    
    /**
     * Defaults to a real invocation; subclasses override to echo the input.
     */
    protected boolean isLoopAddress()
    {
        return false;
    }
    
    /**
     * Called once per non-loop send, before the request bytes are attached.
     */
    protected abstract void defineInvocation(OperationInvocation invocation) throws IfsException;
    
    protected abstract String getErrorMessage();
    
    /**
     * Codes whose presence in an IfsException message marks the failure as temporary.
     */
    private static final String[] TEMP_ORA_ERRORS = { 
        "ORA-00060",
        "ORA-04021",
        "ORA-00054",
        "ORA-20113",
        "ORA-04061",
        "ORA-04065",
        "ORA-04068"
    };
    
}
