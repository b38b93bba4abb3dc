/*
 * Holds the retry, default-instance and timeout settings shared by every sender configuration, and
 * parses them from the instance parameters. The builder's final init reads the known names and
 * passes the rest to the subclass's init(name, param). It adjusts the retry interval once all
 * parameters are seen, then calls postInit.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;

/**
 * Connector Sender configuration cache entry.
 * <p>
 * Configuration parameters specified in the base class apply to all type of Senders.
 * <p>
 * Immutable.
 */
public abstract class ConnectorSendersConfig extends Config {

    /**
     * Configuration parameters specified in this class are common for all implementations.
     *
     * @see Config.Builder
     */
    public static abstract class Builder extends Config.Builder {

        /**
         * Defaults used when a parameter is missing; maxRetries stays 0 unless MAX_RETRIES is
         * present.
         */
        private long maxRetries = 0;
        private long retryInterval = 0;
        private boolean defaultInstance = true;
        private long workTimeout;

        protected abstract void init(String name, ConfigInstanceParam param) throws IfsException;

        protected abstract void postInit() throws IfsException;

        @Override
        protected final void init(ConfigInstanceParamArray params) throws IfsException {
            // Kept so that the later retry-interval repair can be logged against the original
            // parameter.
            ConfigInstanceParam retryIntervalParam = null;
            int size = params.size();
            for (int i = 0; i < size; i++) {
                final ConfigInstanceParam param = params.get(i);

                final String name = param.parameterName.getValue();
                switch (name) {
                    case "MAX_RETRIES":
                        maxRetries = getNumberValue(name, param);
                        // Missing or non-positive values become 1 and are logged, e.g. 0 gives 1.
                        if (maxRetries <= 0) {
                            maxRetries = 1; // Minimum!
                            logRepairedConfigParam(param, maxRetries);
                        }
                        break;

                    case "RETRY_INTERVAL":
                        retryIntervalParam = param;
                        retryInterval = getNumberValue(name, param);
                        // Negative intervals become 0 and are logged; 0 may be raised again after
                        // the loop.
                        if (retryInterval < 0) {
                            retryInterval = 0;
                            logRepairedConfigParam(param, retryInterval);
                        }
                        break;

                    case "DEFAULT_INSTANCE":
                        defaultInstance = getBooleanValue(name, param);
                        break;

                    case "WORK_TIMEOUT":
                        final long value = getNumberValue(name, param);
                        // Only positive values are taken; others keep the earlier value, which
                        // starts at 0.
                        if (value > 0) {
                            workTimeout = value;
                        }
                        break;

                    default:
                        init(name, param);
                }
            }
            // Checked after the loop because parameter order is not fixed. For example,
            // MAX_RETRIES 3 with RETRY_INTERVAL 0 gives an interval of 10 and a log entry; with no
            // RETRY_INTERVAL parameter, the 10 is set silently.
            if (maxRetries > 1 && retryInterval == 0) {
                retryInterval = 10;
                if (retryIntervalParam != null) {
                    logRepairedConfigParam(retryIntervalParam, retryInterval);
                }
            }
            // postInit sees the repaired values.
            postInit();
        }
    }

    public final long maxRetries;
    public final long retryInterval;
    public final boolean defaultInstance;
    public final long workTimeout;

    protected ConnectorSendersConfig(Builder builder) {
        super(builder);
        maxRetries = builder.maxRetries;
        retryInterval = builder.retryInterval;
        defaultInstance = builder.defaultInstance;
        workTimeout = builder.workTimeout;
    }

    @Override
    public String toString() {
        return "ConnectorSendersConfig{"
                + "maxRetries=" + maxRetries
                + ", retryInterval=" + retryInterval
                + ", defaultInstance=" + defaultInstance
                + '}';
    }
}
