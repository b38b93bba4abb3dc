package ifs.fnd.connect.impl;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.process.MessageProcessor;
import ifs.fnd.connect.views.LoggingProperties;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.LoggerConfig;

/**
 * Transports an application message.
 *
 */
public class MessageHandlerServiceFndImpl {

    /**
     * Only static methods are offered, so instances are never created.
     */
    private MessageHandlerServiceFndImpl() {
        // Not used
    }

    /**
     * Processes and posts an outgoing message.
     * @param applicationMessage the message
     * @return the message subject
     *
     */
    public static String postMessage(ApplicationMessage applicationMessage) throws IfsException {
        // The processor's result replaces the argument, so the subject returned comes from the
        // processed message, not from the message passed in.
        applicationMessage = MessageProcessor.newMessageProcessor(applicationMessage).processMessage();
        return applicationMessage.subject.getTrimmedValue();
    }

    /**
     * Processes a received message.
     * @param applicationMessage the message
     * @return the processed message
     *
     */ 
    public static ApplicationMessage receiveMessage(ApplicationMessage applicationMessage) throws IfsException {
        return MessageProcessor.newMessageProcessor(applicationMessage).processMessage();
    }

    /**
     * Validates a configuration for the IFS logger.
     * @param properties the logging properties to validate
     *
     */    
    public static void validateLoggingProperties(LoggingProperties properties) throws IfsException {
        Logger log = LogMgr.getIntegrationLogger();
        String props = properties.getProperties();
        if (log.debug)
            log.debug("Validating logging properties:\n&1\n", props);
        // If validation throws, info is never set and the exception reaches the caller.
        LoggerConfig.validateConfig(props);  // throws exception if not functional
        properties.info.setValue("Validation succeeded");
        if (log.debug)
            log.debug("Logging properties successfully validated");
    }
}
