/*
 * Turns J2EE server parameters into an immutable configuration for caching, content-based routing
 * of errors, work timeouts and PL/SQL retries. The Builder's init handles the one parameter named
 * in each call. It repairs out-of-range retry settings and logs each repair through
 * logRepairedConfigParam. postInit scales the routing size, and newConfig hands the builder to the
 * private constructor, which copies the values. The retry fields are renamed there to
 * methodMaxRetries and methodRetryInterval.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of J2EE container servers.
 */
public class J2EEServerServersConfig extends ServersConfig
{
   public final boolean       useCache;
   public final boolean       routeError;
   public final int           routeErrMaxSize;
   public final long          workTimeout;
   public final long          methodMaxRetries;
   public final long          methodRetryInterval;

   static class Builder extends ServersConfig.Builder
   {
      private boolean       useCache            = false;
      private boolean       routeError          = false;
      /**
       * Starts at 10 and is multiplied by 1024 in postInit, so the default ends up as 10240.
       */
      private int           routeErrMaxSize     = 10;
      private long          workTimeout         = 600;
      private long          maxRetries          = 0;
      private long          retryInterval       = 0;

      @Override
      void init( String name, ConfigInstanceParam param ) throws IfsException
      {
         // Local to one call, so it is non-null only while the current parameter is
         // PLSQL_RETRY_INTERVAL.
         ConfigInstanceParam retryIntervalParam = null;
         switch (name)
         {
            case "USE_CACHE"               : useCache = getBooleanValue(name, param);
               break;
            case "CBR_ON_ERROR"            : routeError = getBooleanValue(name, param);
               break;
            case "CBR_ON_ERROR_MAX_SIZE"   : routeErrMaxSize = (int)getNumberValue(name, param);
               break;
            case "DEFAULT_WORK_TIMEOUT"    : long value = getNumberValue(name, param);
                                             // A zero or negative timeout is ignored and the
                                             // default of 600 stays in place.
                                             if (value > 0)
                                             {
                                                workTimeout = value;
                                             }
               break;
            case "PLSQL_MAX_RETRIES"       : maxRetries = getNumberValue(name, param);
                                             // Zero or a negative count is raised to 1, and the
                                             // corrected value is logged.
                                             if (maxRetries <= 0)
                                             {
                                                maxRetries = 1;
                                                logRepairedConfigParam(
                                                      param,
                                                      maxRetries );
                                             }
                                             break;
            case "PLSQL_RETRY_INTERVAL"    : retryIntervalParam = param;
                                             retryInterval = getNumberValue(name, param);
                                             // A negative interval is clamped to 0 and logged; 0
                                             // itself is accepted here, but the check below may
                                             // replace it.
                                             if (retryInterval < 0)
                                             {
                                                retryInterval = 0;
                                                logRepairedConfigParam(
                                                      param,
                                                      retryInterval );
                                             }
                                             break;
         }
         // If max retries is set but retry interval is not, then we should
         // provide a default value in the result config object.
         if (maxRetries > 1 && retryInterval == 0)
         {
            // This check runs after every parameter, not only retry parameters. For example,
            // PLSQL_MAX_RETRIES=3 with no interval yields a retryInterval of 10. The repair is
            // logged only in a call that handled the interval parameter itself.
            retryInterval = 10;
            if (retryIntervalParam != null)
               logRepairedConfigParam(
                     retryIntervalParam,
                     retryInterval );
         }
      }

      @Override
      void postInit() throws IfsException
      {
         // Scales the parsed size by 1024, for example 20 to 20480. Each call multiplies again, so
         // it must run only once per builder.
         routeErrMaxSize *= 1024;
      }

      @Override
      protected Config newConfig()
      {
         return new J2EEServerServersConfig( this );
      }
   }

   private J2EEServerServersConfig( Builder builder )
   {
      super( builder );
      useCache = builder.useCache;
      routeError = builder.routeError;
      routeErrMaxSize = builder.routeErrMaxSize;
      workTimeout = builder.workTimeout;
      methodMaxRetries = builder.maxRetries;
      methodRetryInterval = builder.retryInterval;
   }

   @Override
   public String toString()
   {
      return "J2EEServerServersConfig{" + 
         "useCache=" + useCache + 
         ", routeError=" + routeError + 
         ", routeErrMaxSize=" + routeErrMaxSize +
         "} + " + super.toString();
   }

}
