/*
 * Runs each native operation of a ConnectReader on a thread from a managed executor service and
 * waits for it with a timeout. ConnectReader's final methods call the static native* wrappers.
 * Each wrapper creates one ConnectReaderManager that holds the reader, the Method to dispatch and
 * an optional message ID, submits it, and blocks on the Future. On the worker thread, call() turns
 * off the logger thread check and sets the Connect user and data source on the current J2EE
 * context. It then dispatches to the reader and returns any list or message in a WorkResult. Only
 * a TemporaryFailureException thrown by the worker stays temporary; interrupts, other failures and
 * timeouts become PermanentFailureException.
 */
package ifs.fnd.connect.readers;

import ifs.fnd.base.FndContext;
import ifs.fnd.connect.config.Config;
import ifs.fnd.connect.config.ConfigUtil;
import ifs.fnd.connect.config.ConnectorReadersConfig;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectReaderManager implements Callable<ConnectReaderManager.WorkResult> {

   /**
    * Selects which native reader method call() dispatches to, with one value per native operation
    * of ConnectReader.
    */
   private enum Method{INIT_READER,
                       INIT_MESSAGE,
                       LIST,
                       READ,
                       DELETE,
                       CLOSE_MESSAGE,
                       CLOSE}

   /*----------------------------------------------------------------------------------*/
   /*                                             Creation and native method invocation*/
   /*---------------------------------------------------------------------------------*/

    static void nativeInitReader(ConnectReader<? extends ConnectorReadersConfig> reader, Logger log) throws ConnectReader.ReaderFailureException {
       nativeCall(reader, Method.INIT_READER, null, log);
    }
    static void nativeInitMessage(ConnectReader<? extends ConnectorReadersConfig> reader, String messageId, Logger log) throws ConnectReader.ReaderFailureException {
       nativeCall(reader, Method.INIT_MESSAGE, messageId, log);
    }
    static List<String> nativeList(ConnectReader<? extends ConnectorReadersConfig> reader, Logger log) throws ConnectReader.ReaderFailureException {
       // Only LIST and READ carry a payload back, through the matching WorkResult field; the other
       // wrappers discard the result.
       return nativeCall(reader, Method.LIST, null, log).msgList;
    }
    static ConnectReader.Message nativeRead(ConnectReader<? extends ConnectorReadersConfig> reader, Logger log) throws ConnectReader.ReaderFailureException {
       return nativeCall(reader, Method.READ, null, log).msg;
    }
    static void nativeDelete(ConnectReader<? extends ConnectorReadersConfig> reader, Logger log) throws ConnectReader.ReaderFailureException {
       nativeCall(reader, Method.DELETE, null, log);
    }
    static void nativeCloseMessage(ConnectReader<? extends ConnectorReadersConfig> reader, Logger log) throws ConnectReader.ReaderFailureException {
       nativeCall(reader, Method.CLOSE_MESSAGE, null, log);
    }
    static void nativeClose(ConnectReader<? extends ConnectorReadersConfig> reader, Logger log) throws ConnectReader.ReaderFailureException {
       nativeCall(reader, Method.CLOSE, null, log);
    }

    /**
     * The finally step calls readerProcessor on the reader, so it relies on initReader having set
     * the processor before the first native call.
     */
    private static WorkResult nativeCall(ConnectReader<? extends ConnectorReadersConfig> reader, Method method, String messageId, Logger log) throws ConnectReader.ReaderFailureException {
        try {
            return nativeCallImpl(reader, method, messageId, log);
        }
        finally {
            // The work is executed in another thread, so the thread check
            // of the Logger is re-enabled for the calling thread.
            if(log.debug) log.debug("Restoring previous Logger");
            reader.performLoggerThreadCheck(true);
        }
    }

    private static WorkResult nativeCallImpl(ConnectReader<? extends ConnectorReadersConfig> reader, Method method, String messageId, Logger log) throws ConnectReader.ReaderFailureException {
        TimerErrorManager errMgr = TimerErrorManager.getInstance();
        String uniqueTimerName = null;

        //obtain executor service for executing reader tasks
        ManagedExecutorService service;
        try {
            // If the lookup fails, no work is submitted and the caller gets a permanent failure.
            service = ConfigUtil.lookupReaderExecutorService(log);
        }catch (NamingException e){
            String errorMsg = "Failed to look up ManagedExecutorService for readers";
            log.error(e, errorMsg);
            throw new ConnectReader.PermanentFailureException(errorMsg + ": &1", e.getMessage());
        }

        if(log.debug) log.debug("Creating ConnectReaderManager(&1, &2, &3)", reader.getName(), method, messageId);
        // A new instance is made for every call. Its constructor reads the data source from
        // readerContext on the calling thread, so getReader must have injected the context first.
        ConnectReaderManager work = new ConnectReaderManager(reader, method, messageId, log);
        if(log.debug) log.debug("Submiting work");
        // Submission returns at once; the reader method runs later on an executor thread.
        Future<WorkResult> future = service.submit(work);
        try {
           // getTimeout uses config.workTimeout, or the server default when that is negative; a
           // result of zero or less becomes 600 seconds. For example, workTimeout -1 with a server
           // default of 0 gives 600.
           long timeout = reader.getTimeout();
           if(timeout <= 0)
              timeout = 600L;

           // The timer name "READER:" plus the reader name is the key that TimerErrorManager uses
           // to decide whether repeated errors are logged.
           uniqueTimerName = "READER:" + reader.getName();
           if(log.debug) log.debug("Waiting [&1] seconds for completion of work...", timeout);
           return future.get(timeout, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
           // For INIT_READER and LIST, the log entry may be dropped (the empty statement) or cut
           // down to the message only; every other method logs with the stack trace.
           if ((method == Method.INIT_READER || method == Method.LIST)
                 && errMgr.isTimerToStopLogs(uniqueTimerName));
           else if ((method == Method.INIT_READER || method == Method.LIST)
                 && errMgr.isTimerToReduceLogs(uniqueTimerName))
                 log.error(e.getMessage());
           else
           log.error(e, "InterruptedException while waiting for Work completion");

           // An interrupt of the waiting thread is always treated as a permanent failure.
           throw new ConnectReader.PermanentFailureException(e, "Failure while waiting for the work to finish: &1", e.getMessage());
        }
        catch (ExecutionException e) {
           if ((method == Method.INIT_READER || method == Method.LIST)
                 && errMgr.isTimerToStopLogs(uniqueTimerName));
           else if ((method == Method.INIT_READER || method == Method.LIST)
                 && errMgr.isTimerToReduceLogs(uniqueTimerName))
                 log.error(e.getMessage());
           else
           log.error(e, "ExecutionException from Reader thread");

            // The ExecutionException wraps whatever call() threw. Only a TemporaryFailureException
            // cause stays temporary; permanent failures, other checked exceptions and runtime
            // exceptions all become permanent.
            if (e.getCause() instanceof ConnectReader.TemporaryFailureException)
                throw new ConnectReader.TemporaryFailureException(e.getCause(), "ExecutionException from Reader thread");
            throw new ConnectReader.PermanentFailureException(e.getCause(), "ExecutionException from Reader thread");
        }
        catch (TimeoutException e) {
            // Stop the stuck work, log the error and fail permanently.
            future.cancel(true);
            // Unlike the two cases above, a timeout is always logged, whatever the timer state.
            log.error("Timeout when waiting for work to be completed");
            throw new ConnectReader.PermanentFailureException("STUCK thread while executing native reader: '&1'", reader.getName());
        }
    }

    // Used to transfer "return value" from the worker thread to the caller.
    public static class WorkResult {
        /**
         * msgList is set only for LIST and msg only for READ; both stay null for the other
         * methods.
         */
        private List<String> msgList;
        private ConnectReader.Message msg;
    }

   /*----------------------------------------------------------------------------------*/
   /*                                                         Worker thread method */
   /*---------------------------------------------------------------------------------*/
    private final ConnectReader<? extends ConnectorReadersConfig> reader;
    private final Method method;
    private final String messageId;
    private final DataSource ds;

    /**
     * Each instance has one result object. It is filled on the worker thread and read by the
     * caller only after Future.get returns.
     */
    private final WorkResult result = new WorkResult();

    private ConnectReaderManager(ConnectReader<? extends ConnectorReadersConfig> reader, Method method, String messageId, Logger log) {
       this.reader = reader;
       this.method = method;
       this.messageId = messageId;
       this.ds = reader.readerContext.getDataSource();
    }

    @Override
    public WorkResult call() throws ConnectReader.ReaderFailureException {
        // This is executed in a worker thread, so some adjustments have to be
        // made in order to perform the call from the correct thread.
        try{

          // The logger and processor are tied to the calling thread, so their thread check is
          // switched off here; nativeCall's finally step switches it back on for the caller.
          reader.performLoggerThreadCheck(false);
          // The context is the one current on the worker thread, so the user and the data source
          // captured in the constructor must be set here before the reader runs.
          FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
          ctx.setApplicationUser(Config.CONNECT_USER);
          ctx.setDataSource(ds);
          // There is no default branch because each Method value has its own case; any
          // ReaderFailureException from the reader propagates to the Future.
          switch (method){
             case INIT_READER  : reader.nativeInitReader();
                                 break;
             case INIT_MESSAGE : reader.nativeInitMessage(messageId);
                                 break;
             case LIST         : result.msgList = reader.nativeList();
                                 break;
             case READ         : result.msg = reader.nativeRead();
                                 break;
             case DELETE       : reader.nativeDelete();
                                 break;
             case CLOSE_MESSAGE: reader.nativeCloseMessage();
                                 break;
             case CLOSE        : reader.nativeClose();
                                 break;
           }
          return result;
        }finally {
            // Clearing in finally removes the user and data source set above from the worker
            // thread, whether the reader method returned or threw.
            FndContext.clearCurrentContext();
        }
    }
}
