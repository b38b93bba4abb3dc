/*
 * Invokes a handler operation named by the address config. defineInvocation resolves it from the
 * handler and operation names, and the inherited send path supplies the request bytes and returns
 * the response.
 */
package ifs.fnd.connect.senders;

import ifs.fnd.base.SystemException;
import ifs.fnd.connect.executer.DynamicOperation;
import ifs.fnd.connect.senders.addrcfg.InternalOperationAddressSenderConfig;
import ifs.fnd.connect.views.OperationInvocation;

/**
 * Sender class that invokes an internal handler operation.
 */
public class InternaloperationConnectSender extends InboundConnectSender<InternalOperationAddressSenderConfig>
{ 
    @Override
    protected void defineInvocation(OperationInvocation invocation) throws SystemException
    {
        DynamicOperation dynOp = DynamicOperation.get(addrCfg.handler, addrCfg.operation);
        invocation.setOperation(dynOp);
    }

    @Override
    protected String getErrorMessage()
    {
        // Serves as the log text and as the failure text when the exception carries no message.
        return "Error while invoking handler opertion '" + addrCfg.handler + ":" + addrCfg.operation + "'";
    }
    
}
