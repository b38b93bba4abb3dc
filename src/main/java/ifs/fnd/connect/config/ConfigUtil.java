/*
 * Looks up, through JNDI, the ManagedExecutorService used by connect readers, senders and sender
 * invocations. Each public method passes its own JNDI name and a label to lookupExecutorService.
 * That method either returns the container default service, or tries the named one and falls back
 * to the default executor name.
 */
package ifs.fnd.connect.config;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ConfigUtil {

    /**
     * JNDI name tried when a dedicated executor cannot be found.
     */
    private static final String DEFAULT_EXECUTOR_SERVICE_JNDI = "java:jboss/ee/concurrency/executor/default";
    private static final String SENDER_EXECUTOR_SERVICE_JNDI = "java:jboss/ee/concurrency/executor/ConnectSender";
    private static final String SENDER_INVOKE_EXECUTOR_SERVICE_JNDI = "java:jboss/ee/concurrency/executor/ConnectSenderInvoke";
    private static final String READER_EXECUTOR_SERVICE_JNDI = "java:jboss/ee/concurrency/executor/ConnectReader";

    private static ManagedExecutorService lookupDefaultExecutorServiceInWebLogic(Logger log) throws NamingException {
        String jndiName = "java:comp/DefaultManagedExecutorService";
        ManagedExecutorService service = (ManagedExecutorService) InitialContext.doLookup(jndiName);
        if (log.trace) {
            log.trace("Successfully looked up ManagedExecutorService [&1]", new Object[]{jndiName});
        }
        return service;
    }

    private static ManagedExecutorService lookupExecutorService(String jndiName, String serviceType, Logger log) throws NamingException {
        // In the application named ifsapp-main the dedicated names are not tried at all; the
        // java:comp default service is returned instead.
        final boolean isMain = "ifsapp-main".equals(LogMgr.getApplicationName());
        ManagedExecutorService service;
        if (isMain) {
            return lookupDefaultExecutorServiceInWebLogic(log);
        }
        try {
            service = (ManagedExecutorService) InitialContext.doLookup(jndiName);
        } catch (NamingException e) {
            final String defaultJndiName = DEFAULT_EXECUTOR_SERVICE_JNDI;
            if (log.warning) {
                log.warning(e, "Failed to look up ManagedExecutorService [&1] for [&2]. Looking up default service [&3].",
                        new Object[]{jndiName, serviceType, defaultJndiName});
            }
            // Reassigned so the trace message below names the service actually found.
            jndiName = defaultJndiName;
            service = (ManagedExecutorService) InitialContext.doLookup(jndiName);
        }
        if (log.trace) {
            log.trace("Successfully looked up ManagedExecutorService [&1] for [&2]", new Object[]{jndiName, serviceType});
        }
        return service;
    }

    public static ManagedExecutorService lookupReaderExecutorService(Logger log) throws NamingException {
        return lookupExecutorService(READER_EXECUTOR_SERVICE_JNDI, "Reader", log);
    }

    public static ManagedExecutorService lookupSenderExecutorService(Logger log) throws NamingException {
        return lookupExecutorService(SENDER_EXECUTOR_SERVICE_JNDI, "Sender", log);
    }

    public static ManagedExecutorService lookupSenderInvokeExecutorService(Logger log) throws NamingException {
        return lookupExecutorService(SENDER_INVOKE_EXECUTOR_SERVICE_JNDI, "Invoke Sender", log);
    }
}
