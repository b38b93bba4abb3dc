/*
 * Resolves a handler and operation name pair to an EjbMethodInvoker and keeps one instance per
 * pair in a static map shared by all callers. get builds the key, then calls the constructor,
 * which resolves the invoker through defineOperation. defineOperation finds the operation in the
 * current application's metadata, or builds one named operation directly. invoke passes the input
 * to the invoker and turns the result into bytes with formatResponse.
 */
package ifs.fnd.connect.executer;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.Util;
import ifs.fnd.sf.j2ee.EjbMethodInvoker;
import ifs.fnd.sf.j2ee.meta.FndApplicationMeta;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;
import ifs.fnd.sf.j2ee.meta.FndOperationMeta;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Operation to be executed at runtime, identified by handler and operation name
 * and located in the current application. Instances are cached per handler and operation.
 */

public class DynamicOperation {

   /**
    * Keyed by handler + "." + operation, for example "A" and "B" give "A.B".
    */
   private static final transient Map<String, DynamicOperation> operationCache = new ConcurrentHashMap<>();

   private final EjbMethodInvoker invoker;

   public static DynamicOperation get(String handler, String operation) throws SystemException {
      String key = handler + "." + operation;

      DynamicOperation dynOp = operationCache.get(key);
      if (dynOp == null) {
         // The constructor throws when the operation cannot be resolved, so nothing is cached for
         // it and the next call tries to resolve it again.
         dynOp = new DynamicOperation(handler, operation);
         operationCache.put(key, dynOp);
      }

      return dynOp;
   }

   private DynamicOperation(String interfaceName, String operation) throws SystemException {
      Logger log = LogMgr.getIntegrationLogger();
      if (interfaceName == null || operation == null)
         throw new SystemException("Handler and operation names must not be null");

      invoker = defineOperation(interfaceName, operation, log);
      // A null invoker means the metadata had no such operation.
      if (invoker == null)
         throw new SystemException("&1 '&2' not found in the current application", interfaceName, operation);
   }

   public byte[] invoke(byte[] inData) throws IfsException, IOException {
      Logger log = LogMgr.getIntegrationLogger();
      return invokeImpl(inData, log);
   }

   @Override
   public String toString() {
      return invoker.toString();
   }

   private EjbMethodInvoker defineOperation(String handler, String function, Logger log) throws SystemException {
      try {

         if (log.debug) {
            log.debug("Creating DynamicOperation for operation '&1:&2'", handler, function);
         }

         // This one pair is built from its names alone, without a metadata lookup.
         if ("ApplicationMessagingUtilHandler".equals(handler) && "PostMessage".equals(function)) {
            if (log.debug) {
               log.debug("Operation '&1:&2' assumes be located in the current application", handler, function);
            }
            return new EjbMethodInvoker(handler, function);
         }

         FndApplicationMeta appMeta = FndJ2eeMetaCache.getApplication();
         FndOperationMeta opMeta = appMeta.getOperation(handler, function);

         if (opMeta != null) {
            if (log.debug) {
               log.debug("Operation '&1:&2' found in the current application", handler, function);
            }
            // Only found operations get an invoker built from their metadata.
            return new EjbMethodInvoker(opMeta, log);
         } else {
            if (log.debug) {
               log.debug("Operation '&1:&2' not found in the current application", handler, function);
            }
            return null;
         }
      } catch (SystemException | RuntimeException e) {
         log.error(e, "Exception while constructing dynamic operation");
         throw e;
      }
   }

   private byte[] invokeImpl(Object inData, Logger log)
         throws IfsException, IOException {

      if (log.debug) {
         log.debug("INVOKE:[1] Invoking synchronous operation ...");
      }
      Logger clsLog = LogMgr.getClassLogger(getClass());
      // The caller's stack trace is built only when this class's own logger is at debug level, as
      // it costs a Throwable per call.
      if (clsLog.debug) clsLog.debug("Received call from:\n&1\n.", Util.getStackTrace(new Throwable()));

      Object result = invoker.invoke(inData, true, log);
      // The raw invoker result is converted to the byte array returned to the caller.
      return invoker.formatResponse(result);
   }
}
