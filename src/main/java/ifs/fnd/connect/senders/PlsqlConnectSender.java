package ifs.fnd.connect.senders;

import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.senders.addrcfg.PLSQLAddressSenderConfig;
import ifs.fnd.connect.views.OperationInvocation;

/**
 * FND Connect sender, using some of the predefined inbound operations, by executing a PL/SQL procedure.
 */
public class PlsqlConnectSender extends InboundConnectSender<PLSQLAddressSenderConfig> {


	/**
	 * Specifies the entry point for the sender. Sets the PLSQL method defined by the address configuration.
	 * @param invocation - inbound operation
	 */
    @Override
    protected void defineInvocation(OperationInvocation invocation) {
        invocation.setPlsqlMethod(addrCfg.plsqlMethod);
    }

    /**
     * Provides the error message to be used in case of sending failure.
     *
     * @return a string with an error message
     */
    @Override
    protected String getErrorMessage() {
        return "Error while invoking PL/SQL method '" + addrCfg.plsqlMethod + "'";
    }

    /**
     * Checks if the provided method is the loop-back method.
     *
     * @return a boolean indicating the result of the check
     */
    @Override
    protected boolean isLoopAddress() {
        return (addrCfg.plsqlMethod != null) &&
            "LOOP__.LOOP__".equalsIgnoreCase(addrCfg.plsqlMethod);
    }

    /**
     * No specific response type is defined, so the result is null.
     */
    @Override
    public ConnectMessage.Type getResponseType() {
        return null;
    }

}
