/*
 * Holds the instance name and type common to all connect configurations, and gives subclass
 * builders typed readers for ConfigInstanceParam values. A subclass builder receives instance and
 * type through init(instance, type) and reads its parameters in init(params) using these helpers.
 * newConfig then creates the immutable object, whose constructor copies the builder fields.
 * Hidden-text values may be decrypted according to a prefix marker, and text values have their
 * ${name} placeholders resolved through ConfigCache.
 */
package ifs.fnd.connect.config;

import ifs.enumeration.ParameterTypesEnumeration;
import ifs.fnd.base.FndEncryption;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.util.Str;

import java.io.File;
import java.io.IOException;

/**
 * Base class for all other configuration classes.
 * <p>
 * Subclasses should:
 * <ol>
 * <li>Implement a private constructor taking an instance of {@link Builder} as the single argument.</li>
 * <li>Implement a nested static {@link Builder} class extending from the builder of its parent class.</li>
 * </ol>
 * <p>
 * Immutable.
 */
public abstract class Config {

    /**
     * Prefixes that mark an encrypted hidden-text value. After the first marker, the rest is
     * decrypted by FndEncryption; a value with the second marker is passed whole to
     * ConnectFrameworkStorage.decrypt.
     */
    public static final String ENCRYPTED_PWD_MARKER = "#\t";
    public static final String PLSQL_ENCRYPTED_PWD_MARKER = "^\t";
    /**
     * Read once, when the class is loaded.
     */
    public static final String CONNECT_USER = IfsProperties.getSnapshot().getConnectUser();

    protected static abstract class Builder {

        String instance;
        private String type;
        ConnectFactory factory;

        /**
         * Sets the identity that the Config constructor later copies into instance and type.
         */
        final void init(String instance, String type) {
            this.instance = instance;
            this.type = type;
        }

        protected abstract Config newConfig();

        protected abstract void init(ConfigInstanceParamArray params) throws IfsException;

        /**
         * Joins the type values as a quoted, comma-separated list, e.g. values a and b give
         * 'a','b'.
         */
        private String getTypes(ParameterTypesEnumeration.Enum[] types) {
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (ParameterTypesEnumeration.Enum t : types) {
                if (!first) {
                    buf.append(',');
                }
                buf.append('\'').append(t.getValue()).append('\'');
                first = false;
            }
            return buf.toString();
        }

        /**
         * With paramType still null, the first expected type is the one taken, so decryption
         * happens only when TYPE_HIDDEN_TEXT is listed first, as in getHiddenTextValue. A value
         * with the first marker that cannot be decrypted raises SystemException naming the
         * parameter. A failed value with the second marker is logged and returned as null. An
         * unmarked non-empty password is returned as it is, with a warning.
         */
        private String getValue(String name, ConfigInstanceParam param, ParameterTypesEnumeration.Enum[] expectedTypes) throws IfsException {
            ParameterTypesEnumeration.Enum paramType = null;
            for (ParameterTypesEnumeration.Enum t : expectedTypes) {
                if (paramType == null || t == paramType) {
                    String value = param.parameterValue.getTrimmedValue();
                    if (t == ParameterTypesEnumeration.Enum.TYPE_HIDDEN_TEXT) {
                        if (value != null && value.startsWith(ENCRYPTED_PWD_MARKER)) {
                            try {
                                value = FndEncryption.decrypt(value.substring(ENCRYPTED_PWD_MARKER.length()));
                            } catch (IOException e) {
                                throw new SystemException(e, "Cannot decrypt parameter [&1] for [&2]", new String[]{name, param.instanceName.getTrimmedValue()});
                            }
                        } else if (value != null && value.startsWith(PLSQL_ENCRYPTED_PWD_MARKER)) {
                            try {
                                value = ConnectFrameworkStorage.decrypt(value);
                            } catch (IfsException e) {
                                final Logger log = LogMgr.getIntegrationLogger();
                                log.error(e, "WARNING! Cannot decrypt the password", new Object[0]);
                                value = null;
                            }
                        } else if (!Str.isEmpty(value)) {
                            final Logger log = LogMgr.getIntegrationLogger();
                            if (log.warning) {
                                log.warning("Password defined by parameter [&1.&2] is not encrypted", new Object[]{param.instanceName.getTrimmedValue(), param.parameterName.getTrimmedValue()});
                            }

                        }
                    }
                    return value;
                }
            }
            throw new SystemException("Parameter '&1' expected to be of type &2, but is '&3'.", new String[]{name, getTypes(expectedTypes), paramType.getValue()});
        }

        /**
         * Only the text true, in any case, gives true; null or anything else gives false.
         */
        protected final boolean getBooleanValue(String name, ConfigInstanceParam param) throws IfsException {
            return "true".equalsIgnoreCase(getValue(name, param, new ParameterTypesEnumeration.Enum[]{ParameterTypesEnumeration.TYPE_BOOLEAN}));
        }

        /**
         * Accepts text and both enum kinds, then resolves ${name} placeholders; no decryption
         * happens, since TYPE_TEXT comes first.
         */
        protected final String getTextValue(String name, ConfigInstanceParam param) throws IfsException {
            return replaceIfsProperties(getValue(name, param, new ParameterTypesEnumeration.Enum[]{ParameterTypesEnumeration.TYPE_TEXT, ParameterTypesEnumeration.TYPE_DYNAMIC_ENUM, ParameterTypesEnumeration.TYPE_ENUM}));
        }

        /**
         * Decrypts first and then resolves placeholders, so a decrypted value can itself hold
         * ${name}.
         */
        protected final String getHiddenTextValue(String name, ConfigInstanceParam param) throws IfsException {
            return replaceIfsProperties(getValue(name, param, new ParameterTypesEnumeration.Enum[]{ParameterTypesEnumeration.TYPE_HIDDEN_TEXT}));
        }

        /**
         * A null value gives 0; non-numeric text makes Long.parseLong throw NumberFormatException.
         */
        protected final long getNumberValue(String name, ConfigInstanceParam param) throws IfsException {
            String value = getValue(name, param, new ParameterTypesEnumeration.Enum[]{ParameterTypesEnumeration.TYPE_NUMBER});
            return value == null ? 0 : Long.parseLong(value);
        }

        protected final String getBinaryValueName(String name, ConfigInstanceParam param) throws IfsException {
            return getValue(name, param, new ParameterTypesEnumeration.Enum[]{ParameterTypesEnumeration.TYPE_BINARY});
        }

        /**
         * Substitutes $FNDEXT_HOME and $INSTANCE from the fndext.home and fndext.instance system
         * properties, then turns both slash kinds into the platform separator. For example,
         * "$FNDEXT_HOME/conf/a" on Windows becomes the home path followed by \conf\a.
         */
        protected final String replacePlaceholders(String path) {
            if (path == null) {
                return null;
            }
            path = path.replace("$FNDEXT_HOME", System.getProperty("fndext.home"));
            path = path.replace("$INSTANCE", System.getProperty("fndext.instance"));
            path = path.replace("/", File.separator).replace("\\", File.separator);
            return path;
        }

        /**
         * Logs at error level, whatever the logger settings, the parameter's stored value next to
         * the value the builder uses instead.
         */
        protected final void logRepairedConfigParam(ConfigInstanceParam param, long newValue) {
            final Logger log = LogMgr.getIntegrationLogger();
            log.error("WARNING! Connector Sender &1 has invalid configuration parameter &2 = &3. The value in the configuration cache has been changed to &4.",
                    new Object[]{param.instanceName, param.parameterName, param.parameterValue, newValue});
        }

        /**
         * Gives the text NULL when no factory is set.
         */
        String getFactoryClassName() {
            return factory == null ? "NULL" : factory.getClass().getName();
        }
    }

    public final String instance;
    public final String type;

    protected Config(Builder builder) {
        instance = builder.instance;
        type = builder.type;
    }

    /**
     * Scans for each ${ that has a later }, and replaces the name between them with
     * ConfigCache.getProperty, keeping unknown names as written. Text after the last complete pair
     * is copied unchanged, e.g. "a${p}b${q" with p set to X gives "aXb${q".
     */
    public static final String replaceIfsProperties(String str) {
        if (Str.isEmpty(str) || !str.contains("${")) {
            return str;
        }
        final Logger log = LogMgr.getIntegrationLogger();
        int pos = 0;
        StringBuilder buf = new StringBuilder();
        while (true) {
            int start = str.indexOf("${", pos);
            int end = start < 0 ? -1 : str.indexOf('}', start + 2);
            if (end < 0) {
                buf.append(str.substring(pos));
                String newStr = buf.toString();
                if (log.trace) {
                    log.trace("Replaced ifs properties in string [&1]: '&2'", new Object[]{str, newStr});
                }
                return newStr;
            }
            buf.append(str.substring(pos, start));
            String name = str.substring(start + 2, end);
            String value = ConfigCache.getProperty(name);
            buf.append(value == null ? "${" + name + "}" : value);
            pos = end + 1;
        }
    }
}
