/*
 * Holds the settings shared by every reader configuration and parses them from the instance
 * parameters. The builder's final init walks all parameters and stores the ones it knows in fields
 * that carry defaults. It hands every other name to the subclass's init(name, param) and calls
 * postInit once at the end. The constructor copies the builder's fields into public final fields,
 * so the built object keeps the values reached after parsing.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.log.LogMgr;

/**
 * Connector Readers configuration cache entry.
 * <p>
 * Configuration parameters specified in the base class apply to all type of Readers.
 * <p>
 * Immutable.
 */
public abstract class ConnectorReadersConfig extends Config {

    /**
     * Execution modes chosen by the EXECUTION_MODE parameter; the builder defaults to IN_PARALLEL.
     */
    public static enum ExecMode {
        IN_ORDER, IN_SEQUENCE, IN_PARALLEL;
    }

    /**
     * Configuration parameters specified in this class are common for all implementations.
     *
     * @see Config.Builder
     */
    public static abstract class Builder extends Config.Builder {

        /**
         * Defaults apply when the matching parameter is missing; location is left for subclasses
         * to set.
         */
        private ExecMode executionMode = ExecMode.IN_PARALLEL;
        private boolean createResponse = true;
        private int logLevel = LogMgr.INFO;
        private int maxRetries = 0;
        private String messageSelector = null;
        private String defEncoding = "UTF-8";
        protected String location;
        private long workTimeout;

        protected abstract void init(String name, ConfigInstanceParam param) throws IfsException;

        protected abstract void postInit() throws IfsException;

        @Override
        protected final void init(ConfigInstanceParamArray params) throws IfsException {
            int size = params.size();
            for (int i = 0; i < size; i++) {
                final ConfigInstanceParam param = params.get(i);

                final String name = param.parameterName.getValue();
                switch (name) {
                    case "EXECUTION_MODE":
                        String mode = getTextValue(name, param);
                        // Values match ignoring case; an unrecognised mode keeps the previous
                        // setting rather than failing.
                        if ("InParallel".equalsIgnoreCase(mode)) {
                            executionMode = ExecMode.IN_PARALLEL;
                        } else if ("InSequence".equalsIgnoreCase(mode)) {
                            executionMode = ExecMode.IN_SEQUENCE;
                        } else if ("InOrder".equalsIgnoreCase(mode)) {
                            executionMode = ExecMode.IN_ORDER;
                        }
                        break;

                    case "CREATE_RESPONSE":
                        createResponse = getBooleanValue(name, param);
                        break;

                    case "LOG_LEVEL":
                        logLevel = LogMgr.translateLogLevel(getTextValue(name, param));
                        break;

                    case "MAX_RETRIES":
                        // The long value is cast to int. A missing value reads as 0, so missing or
                        // non-positive settings are raised to 1 and logged, e.g. MAX_RETRIES = -2
                        // becomes 1.
                        maxRetries = (int) getNumberValue(name, param);
                        if (maxRetries <= 0) {
                            maxRetries = 1; // Minimum!
                            logRepairedConfigParam(param, maxRetries);
                        }
                        break;

                    case "MESSAGE_SELECTOR":
                        messageSelector = getTextValue(name, param);
                        break;

                    case "DEFAULT_ENCODING":
                        defEncoding = getTextValue(name, param);
                        break;

                    case "WORK_TIMEOUT":
                        final long value = getNumberValue(name, param);
                        // Only positive timeouts are taken; 0 or a negative value keeps the
                        // earlier value, which starts at 0.
                        if (value > 0) {
                            workTimeout = value;
                        }
                        break;
                    default:
                        // Names not handled here go to the subclass, which must accept or ignore
                        // them.
                        init(name, param);
                }
            }
            // Runs after every parameter is read, so the subclass can check combinations of
            // values.
            postInit();
        }
    }

    public final ExecMode executionMode;
    public final boolean createResponse;
    public final int logLevel;
    public final int maxRetries;
    public final String messageSelector;
    public final String defEncoding;
    public final String location;
    public final long workTimeout;

    protected ConnectorReadersConfig(Builder builder) {
        super(builder);
        executionMode = builder.executionMode;
        createResponse = builder.createResponse;
        logLevel = builder.logLevel;
        maxRetries = builder.maxRetries;
        messageSelector = builder.messageSelector;
        defEncoding = builder.defEncoding;
        location = builder.location;
        workTimeout = builder.workTimeout;
    }

    /**
     * Describes the shared settings only; workTimeout is left out.
     */
    @Override
    public String toString() {
        return "ConnectorReadersConfig{"
                + "executionMode=" + executionMode
                + ", createResponse=" + createResponse
                + ", logLevel=" + logLevel
                + ", maxRetries=" + maxRetries
                + ", messageSelector=" + messageSelector
                + ", defEncoding=" + defEncoding
                + ", location=" + location
                + '}';
    }
}
