/*
 * Caches Connect framework configuration read from config instance records, keyed by group and
 * then instance name, together with the default sender for each sender type, factories for custom
 * readers and senders, envelope definitions and a Router. loadConfig builds a new instance under
 * the class lock and publishes it through the volatile cache field, so getInstance and
 * forceInstance read without locking. clearCache() discards everything, while clearCache(String)
 * keeps the current instance as oldCache and marks one group dirty. The next loadConfig then
 * queries only the dirty groups and copies the rest from oldCache. Properties are cached
 * separately and fall back to the server properties.
 */
package ifs.fnd.connect.config;

import ifs.enumeration.ConfigInstanceGroupEnumeration;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.connect.impl.ConnectClassLoader;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.readers.ConnectReaderFactory;
import ifs.fnd.connect.routing.Router;
import ifs.fnd.connect.senders.ConnectSenderFactory;
import ifs.fnd.connect.views.ConfigInstance;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.connect.xml.EnvelopeDefinition;
import ifs.fnd.connect.xml.EnvelopeFactory;
import ifs.fnd.connect.xml.TransformerFactory;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndSortField;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.service.Util;
import ifs.fnd.sf.storage.FndEntityHandler;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * <pre>
 * A cache housing Connect framework configuration.
 *
 * The configuration is a matrix of group/type/instance where each instance
 * contains associated configuration parameters.
 * The configuration is read-only - no updates are allowed through cache.
 * In order for new configuration to be visible to Connect framework the cache
 * has to be cleared using one of the clearCache() operations. Clearing a single
 * group only reloads that group on the next load; the other groups are taken
 * over from the previous cache.
 *
 * Rebuilding of cache is handled through synchronization. No synchronization
 * is necessary when reading from cache.
 * <pre>
 */
public final class ConfigCache
{
    /**
     * Groups named by clearCache(String) since the last load, ordered by the enum's natural order.
     * It is read and written only inside synchronized static methods, so it needs no further
     * locking.
     */
    private static final Set<ConfigInstanceGroupEnumeration.Enum> dirtyGroups =
                            new TreeSet<>();

    /**
     * Current snapshot; null means the next forceInstance or loadConfig rebuilds it. It is written
     * only in synchronized methods and read without a lock.
     */
    private static volatile ConfigCache cache = null;  // Volatile variable supports safe publication

    /**
     * Previous snapshot kept by clearCache(String) so loadConfig can reuse the groups that were
     * not marked dirty. It is reset to null after every load and by clearCache().
     */
    private static ConfigCache oldCache = null;

    /**
     * Lazily loaded Connect properties; null makes the next getProperty call reload them through
     * loadProperties. It is reset by clearCache() and by clearing the "Servers" group.
     */
    private static volatile Map<String, String> properties = null;

    /**
     * Group to (instance name to Config). The inner maps are TreeMaps, so instances are ordered by
     * name, and a group with no instances has no entry at all.
     */
    private final Map<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> configMap;

    /**
     * Sender type to the sender config used when a caller asks only by type; loadConfig picks the
     * entry per type.
     */
    private final Map<String, ConnectorSendersConfig> defaultSendersMap;

    /**
     * Factories for "Custom..." reader and sender types, keyed by type name and filled while
     * configs are built during loadConfig.
     */
    private final Map<String, ConnectFactory> customReaderFactoryMap;
    private final Map<String, ConnectFactory> customSenderFactoryMap;

    private final List<EnvelopeDefinition> envelopeDefinitions;

    private final Router router;

    /**
     * The constructor stores the passed maps and list without copying them. After a partial
     * reload, the inner group maps, factory maps and envelope list can be the very objects held by
     * the previous snapshot.
     */
    private ConfigCache(Map<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> inMap,
                        Map<String, ConnectorSendersConfig> defSendersMap,
                        Map<String, ConnectFactory> readerFactoryMap,
                        Map<String, ConnectFactory> senderFactoryMap,
                        List<EnvelopeDefinition> envelopeList,
                        Router router)
    {
        Logger log = LogMgr.getIntegrationLogger();

        // The dump walks every map, so it is built only when integration debug logging is on.
        if (log.debug)
        {
            StringBuilder buf = new StringBuilder();

            buf.append("\nConfig Map:\n===========\n");

            for (Map.Entry<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> grpEntry: inMap.entrySet())
            {
                buf.append("  ").append(grpEntry.getKey()).append(":\n");

                for (Map.Entry<String, Config> entry: grpEntry.getValue().entrySet())
                {
                    buf.append("    ").append(entry.getKey()).append(" => ");
                    buf.append(entry.getValue()).append("\n");
                }
            }

            buf.append("\nDefault Senders Map:\n====================\n");

            for (Map.Entry<String, ConnectorSendersConfig> defEntry: defSendersMap.entrySet())
            {
                buf.append("    ").append(defEntry.getKey()).append(" => ");
                // Only the config's instance field is printed, which shows the instance chosen as
                // the default for each type.
                buf.append(defEntry.getValue().instance).append("\n");
            }

            buf.append("\nCustom Reader Factory Map:\n==========================\n");

            for (Map.Entry<String, ConnectFactory> readerEntry: readerFactoryMap.entrySet())
            {
                buf.append("    ").append(readerEntry.getKey()).append(" => ");
                buf.append(readerEntry.getValue().getClass().getName()).append("\n");
            }

            buf.append("\nCustom Sender Factory Map:\n==========================\n");

            for (Map.Entry<String, ConnectFactory> senderEntry: senderFactoryMap.entrySet())
            {
                buf.append("    ").append(senderEntry.getKey()).append(" => ");
                buf.append(senderEntry.getValue().getClass().getName()).append("\n");
            }

            buf.append("\nEnvelope Definitions:\n=====================\n");

            for (EnvelopeDefinition def: envelopeList)
            {
                buf.append("    ").append(def.getName()).append("\n");
            }

            log.debug(buf.toString());
        }

        configMap = inMap;
        defaultSendersMap = defSendersMap;
        customReaderFactoryMap = readerFactoryMap;
        customSenderFactoryMap = senderFactoryMap;
        envelopeDefinitions = envelopeList;
        this.router = router;
    }

    /**
     * Returns the cached instance, or null if the configuration has not been loaded.
     */
    public static ConfigCache getInstance()
    {
        // Does not trigger a load; callers that need a snapshot must use forceInstance or
        // loadConfig.
        return cache;
    }

    /**
     * This is the unlocked fast path of double-checked locking. A non-null volatile read is
     * returned directly, and only a null goes to the synchronized loadConfig, which checks again.
     */
    public static ConfigCache forceInstance() throws IfsException
    {
        ConfigCache c = cache;

        if (c == null)
            return loadConfig();

        return c;
    }

    /**
     * Full reset: because oldCache and dirtyGroups are cleared as well, the next loadConfig
     * queries every group instead of merging.
     */
    public static synchronized void clearCache()
    {
        // The current router is cleared before the reference is dropped; the router held by
        // oldCache is not touched here.
        if (cache != null && cache.router != null)
            cache.router.clear();

        // The envelope factory, transformers, properties and message statistics flags are reset
        // together with the snapshot, so all of them are rebuilt from fresh configuration.
        cache = null;
        oldCache = null;
        dirtyGroups.clear();
        EnvelopeFactory.clear();
        TransformerFactory.getTransformerFactory().removeAll();
        properties = null;
        ApplicationMessageStat.clearEnabled();
    }

    /**
     * A null group name means a full clear. Otherwise the config is invalidated for one group and
     * the rest is kept for reuse.
     */
    public static synchronized void clearCache(String groupName)
    {
        if (groupName == null)
        {
            clearCache();
            return;
        }

        // The snapshot is saved only when one exists. After several group clears before the next
        // load, oldCache stays the last loaded snapshot and dirtyGroups collects every cleared
        // group.
        if (cache != null)
            oldCache = cache;

        // The cache is nulled even when parsing fails. With an unparsable name and no other dirty
        // groups, loadConfig sees an empty dirtyGroups, adds no IN condition and does a full
        // reload without merging.
        cache = null;
        try
        {
            dirtyGroups.add(ConfigInstanceGroupEnumeration.Enum.parseString(groupName));
        }
        catch (ParseException ex)
        {
            LogMgr.getIntegrationLogger().error(ex, "Error parsing value [&1]", groupName);
        }
        // Reset the internal maps on Envelopes and Transformers
        if (("Envelopes").equals(groupName))
        {
            EnvelopeFactory.clear();
        }
        if (("Transformers").equals(groupName))
        {
            TransformerFactory.getTransformerFactory().removeAll();
        }
        else if (("Servers").equals(groupName))
        {
            properties = null;
            ApplicationMessageStat.clearEnabled();
        }
        else if ("Routing".equals(groupName))
        {
            // oldCache was just set from the current cache, so this clears the router in use.
            // Because ROUTING is now dirty, loadConfig will build a new Router instead of reusing
            // this one.
            if (oldCache != null && oldCache.router != null)
            {
                Logger log = LogMgr.getIntegrationLogger();
                if (log.info)
                    log.info("Clearing Routing Cache...");

                oldCache.router.clear();
            }
        }
    }

    /**
     * Synchronized with a second null check, so concurrent first callers load the properties from
     * storage only once.
     */
    private static synchronized Map<String, String> loadProperties() throws IfsException
    {
        if (properties == null)
            properties = ConnectFrameworkStorage.getConnectProperties();
        return properties;
    }

    /**
     * Returns null if the property is found neither in Connect configuration
     * nor in the server properties.
     */
    public static String getProperty(String key)
    {
        try
        {
            // The volatile field is read once into a local, so a concurrent reset to null between
            // the check and the get cannot cause a null dereference.
            Map<String, String> props = properties;
            if (props == null)
                props = loadProperties();

            // A value in the Connect properties wins. For example, a key present there with value
            // "5" returns "5" even if the server properties hold another value.
            String value = props.get(key);
            if (value != null)
                return value;
        }
        catch (IfsException e)
        {
            // A storage failure is not turned into a missing value. It becomes an unchecked
            // exception, so callers never silently fall back to server properties after a load
            // error.
            Logger log = LogMgr.getIntegrationLogger();
            log.error(e, "Error while loading Connect configuration");
            
            // If we cannot determine values related to Connect configuration, we
            // simply fail the operation.
            throw new RuntimeException("Error while loading Connect configuration", e);
        }

        // Entry not found in Connect configuration: fall back
        // to Integration Server properties.
        return IfsProperties.getSnapshot().getProperty(key);
    }

    /**
     * Returns the same lookup as getProperty but turns an absent key, in both sources, into a
     * RuntimeException naming the key.
     */
    public static String forceProperty(String key)
    {
        String result = getProperty(key);
        if (result == null)
            throw new RuntimeException("Property '" + key + "' not found");

        return result;
    }

    public static String getProperty(String key, String defaultValue)
    {
        // The default is used only when neither source has the key; a value that is present is
        // returned unchanged.
        String value = ConfigCache.getProperty(key);

        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static int getProperty(String key, int defaultValue)
    {
        String value = getProperty(key);
        try
        {
            // Only an absent key yields the default. For example, "30" gives 30, while "abc"
            // throws a RuntimeException naming the key instead of falling back.
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            throw new RuntimeException("Invalid integer value '" + value + "' for property " + key, e);
        }
    }

    public static boolean getProperty(String key, boolean defaultValue)
    {
        // An absent key gives the default; any present value must pass parseBoolean.
        String value = getProperty(key);

        if (value == null)
            return defaultValue;
        else
            return parseBoolean(key, value);
    }

    /**
     * Matching is exact and case-sensitive: "true" and "false" are accepted, while "TRUE" or "yes"
     * throws a RuntimeException naming the key.
     */
    private static boolean parseBoolean(String key, String value)
    {
        if (null != value)
            switch (value)
            {
            case "true":
                return true;
            case "false":
                return false;
            }

        throw new RuntimeException("Invalid boolean value '" + value + "' for property " + key + ". Allowed values are 'true' and 'false'");
    }

    /**
     * Static lock: loadConfig serializes with clearCache, clearCache(String) and loadProperties,
     * which all lock ConfigCache.class.
     */
    public static synchronized ConfigCache loadConfig() throws IfsException
    {
        ConfigCache c = cache; // Copy volatile into local variable to avoid rereading it

        // Must check for null again in synchronized context
        // since first check could have happened after another
        // thread has set the cache member in synchronized
        // method (max 1 extra sync).
        // The sync block is really limited to first time use.
        if (c == null)
        {
            Logger log = LogMgr.getIntegrationLogger();
            Logger clslog = LogMgr.getClassLogger(ConfigCache.class);

            if (log.info) log.info("Started loading Integration configuration parameters");

            Map<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> cfgMap = new TreeMap<>();

            Map<String, ConnectorSendersConfig> defSendersMap = new TreeMap<>();

            Map<String, ConnectFactory> readerFactoryMap = new TreeMap<>();
            Map<String, ConnectFactory> senderFactoryMap = new TreeMap<>();

            List<EnvelopeDefinition> envelopeList = new ArrayList<>();

            Router routingRules = null;

            try
            {
                ConfigInstance cond = new ConfigInstance();
                FndQueryRecord qry = new FndQueryRecord(cond);

                // A partial reload happens only when both a previous snapshot and dirty groups
                // exist. For example, after clearCache("Routing") only ROUTING rows are fetched.
                if (oldCache != null && !(dirtyGroups.isEmpty()))
                {
                    cond.addCondition(cond.groupName.createInCondition(new ArrayList<>(dirtyGroups)));
                }

                // The sort order matters for default senders. Rows of one sender type arrive
                // together, ordered by instance name, which the oldType comparison below relies
                // on.
                qry.setOrderBy(new FndSortField[] {cond.groupName, cond.instanceType, cond.instanceName});

                long t1 = System.currentTimeMillis();
                ConfigInstanceArray arr = queryConfigInstance(qry,log);
                long t2 = System.currentTimeMillis();

                if (log.info)
                    log.info("Integration configuration parameters fetched from database in &1 (serializedSize = &2 bytes)",
                             Util.formatElapsedTime(t2-t1), arr.serializedSize());

                if (clslog.debug) clslog.debug("Fetched config:\n&1\n.", FndDebug.formatDebugArrayRecord(arr));

                // Collects the group/type pairs with no builder class, so each is logged once at
                // info level after the loop.
                Set<String> notImpl = new TreeSet<>();
                String oldType = null;

                for (int i = 0; i < arr.size(); i++)
                {
                    ConfigInstance inst = arr.get(i);

                    ConfigInstanceGroupEnumeration.Enum group = inst.groupName.getValue();
                    String type = inst.instanceType.getValue();
                    ConfigInstanceParamArray params = inst.parameters;

                    Config.Builder builder;

                    // For custom senders and readers the Connect Factory class must
                    // be instantiated for each type and asked for a Config.Builder
                    // instance.
                    if (group == ConfigInstanceGroupEnumeration.Enum.CONNECTOR_READERS && type.startsWith("Custom"))
                    {
                        builder = getConfigBuilderInstance(type, readerFactoryMap, params, log);
                        if (builder != null && !(builder instanceof ConnectorReadersConfig.Builder))
                            throw new SystemException("Class '&1' does not implement ifs.fnd.integration.readers.ConnectReaderFactory interface",
                                                       builder.getFactoryClassName());
                    }
                    else if (group == ConfigInstanceGroupEnumeration.Enum.CONNECTOR_SENDERS && type.startsWith("Custom"))
                    {
                        builder = getConfigBuilderInstance(type, senderFactoryMap, params, log);
                        if (builder != null && !(builder instanceof ConnectorSendersConfig.Builder))
                            throw new SystemException("Class '&1' does not implement ifs.fnd.integration.senders.ConnectSenderFactory interface",
                                                       builder.getFactoryClassName());
                    }
                    else
                        builder = getConfigBuilderInstance(group, type, log, notImpl);

                    // When the type is not supported getConfigBuilderInstance returns null
                    if (clslog.debug) clslog.debug("Config.Builder for '&1/&2': &3", group, type,
                                                   (builder == null ? "NULL" : builder.getClass().getName()));

                    if (builder != null)
                    {
                        String instance = inst.instanceName.getValue();

                        // The instance name and type are set first, then the parameters, and only
                        // then is the Config built.
                        builder.init(instance, type);
                        builder.init(params);

                        Config cfg = builder.newConfig();

                        if (clslog.debug) clslog.debug("Created new config:\n   &1\n.", cfg.toString());

                        if (cfg instanceof ConnectorSendersConfig)
                        {
                            ConnectorSendersConfig senderCfg = (ConnectorSendersConfig)cfg;
                            // Defaults per type: the first instance of a new type is stored, and a
                            // later instance with defaultInstance set replaces it. Example:
                            // instances A then B of type X, B marked default, puts A and then B.
                            // If only A is marked, A stays.
                            if (senderCfg.defaultInstance || !type.equals(oldType))
                                defSendersMap.put(type, senderCfg);
                            oldType = type;
                        }
                        else if (cfg instanceof EnvelopesConfig)
                            envelopeList.add(((EnvelopesConfig)cfg).envelopeDefinition);

                        if (clslog.debug) clslog.debug("Adding Config instance for '&1/&2'", group, instance);

                        // Instances are keyed by name within their group, so a repeated name in
                        // one group overwrites the earlier config.
                        putToConfigMap(cfgMap, group, instance, cfg);
                    }
                }

                // Log the groups/types for which no Config$Builder class was found
                if (log.info) for (String type : notImpl)
                    log.info("Config class for group/type '&1' not found.", type);
            }
            catch (IfsException e)
            {
                // Any failure while fetching or building aborts the load; cache stays null and
                // oldCache and dirtyGroups are kept, so a later call retries the same partial
                // reload.
                log.error(e);
                throw e;
            }

            // After a partial query, cfgMap holds only the dirty groups, and the old inner maps
            // are reused for all other groups. Example: dirty {ROUTING} keeps senders, readers,
            // envelopes and their derived maps, and only the Router is rebuilt.
            if (oldCache != null && !(dirtyGroups.isEmpty())) // need to merge in the configs from the old cache for any groups that haven't changed
            {
                Map<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> oldMap = oldCache.configMap;

                for (Map.Entry<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> grpEntry: oldMap.entrySet())
                {
                    // Only transfer values from the previous cache for groups that have not been reloaded
                    ConfigInstanceGroupEnumeration.Enum grp = grpEntry.getKey();
                    if (!(dirtyGroups.contains(grp)))
                        cfgMap.put(grp, grpEntry.getValue());
                }

                if (!(dirtyGroups.contains(ConfigInstanceGroupEnumeration.Enum.CONNECTOR_SENDERS)))
                {
                    // The new sender maps would be empty here because no sender rows were fetched,
                    // so the previous ones are taken over whole.
                    defSendersMap = oldCache.defaultSendersMap;
                    senderFactoryMap = oldCache.customSenderFactoryMap;
                }

                if (!(dirtyGroups.contains(ConfigInstanceGroupEnumeration.Enum.ENVELOPES)))
                {
                    envelopeList = oldCache.envelopeDefinitions;
                }

                if (!(dirtyGroups.contains(ConfigInstanceGroupEnumeration.Enum.CONNECTOR_READERS)))
                {
                    readerFactoryMap = oldCache.customReaderFactoryMap;
                }

                if (!(dirtyGroups.contains(ConfigInstanceGroupEnumeration.Enum.ROUTING)))
                {
                    routingRules = oldCache.router;
                }
            }

            // Null here means a full load, a dirty ROUTING group or a missing router in the
            // previous snapshot. A missing INBOUND or OUTBOUND instance is passed to Router as
            // null.
            if (routingRules == null)
            {
                try
                {
                    RoutingConfig inbCfg = ConfigCache.findRoutingConfig(cfgMap, true);
                    RoutingConfig outbCfg = ConfigCache.findRoutingConfig(cfgMap, false);

                    routingRules = new Router(inbCfg, outbCfg, log);
                }
                catch(IfsException e)
                {
                    // A router failure does not abort the load; the snapshot is published with a
                    // null router, which getRouter then returns.
                    log.error(e, "Could not initialize Router");
                }
            }

            if (log.info) log.info("Finished loading Integration configuration parameters");

            // The snapshot is fully built and the partial-reload state reset before the volatile
            // write of cache, so unlocked readers never see a half-built instance.
            c = new ConfigCache(cfgMap, defSendersMap, readerFactoryMap, senderFactoryMap, envelopeList, routingRules);
            oldCache = null;
            dirtyGroups.clear();
            cache = c;
        }

        return c;
    }

    /**
     * Creates the inner TreeMap for a group the first time the group is seen.
     */
    private static void putToConfigMap(Map<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> map,
                                       ConfigInstanceGroupEnumeration.Enum group,
                                       String instance,
                                       Config cfg)
    {
        Map<String, Config> grpMap = map.get(group);

        if (grpMap == null)
            map.put(group, grpMap = new TreeMap<>());

        grpMap.put(instance, cfg);
    }

    /**
     * Finds a builder by naming convention from the group's string form plus "Config$Builder" in
     * this package. If that class is abstract, the type is prefixed. For example, type J2EEServer
     * in a group whose string form is Servers leads to J2EEServerServersConfig$Builder.
     */
    private static Config.Builder getConfigBuilderInstance(ConfigInstanceGroupEnumeration.Enum group,
                                                           String type,
                                                           Logger log,
                                                           Set<String> notImpl) throws IfsException
    {
        Logger clslog = LogMgr.getClassLogger(ConfigCache.class);

        String pkg = ConfigCache.class.getPackage().getName();
        String clsName = null;
        Class<Config.Builder> cls;

        try
        {
            clsName = pkg + "." + group + "Config$Builder";

            if (clslog.debug) clslog.debug("Trying to instantiate '&1'...", clsName);

            cls = (Class<Config.Builder>)Class.forName(clsName);

            if (Modifier.isAbstract(cls.getModifiers()))
            {
                clsName = pkg + "." + type + group + "Config$Builder";

                if (clslog.debug) clslog.debug("Abstract class. Trying to instantiate subclass '&1'...", clsName);

                cls = (Class<Config.Builder>)Class.forName(clsName);
            }
        }
        catch (ClassCastException e)
        {
            throw new SystemException(e, "Class '&1' does not extend ifs.fnd.integration.config.Config.Builder", clsName);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is expected for unsupported types; it is only recorded, and null
            // tells loadConfig to skip the instance.
            if (clslog.debug) clslog.debug("ClassNotFoundException '&1' when trying to instantiate class for '&2/&3'",
                                           e.getMessage(), group, type);

            notImpl.add(group + "/" + type);
            return null;
        }

        try
        {
            // Needs an accessible no-argument constructor; failure here aborts the whole load with
            // a SystemException.
            return cls.newInstance();
        }
        catch (IllegalAccessException | InstantiationException e)
        {
            log.error(e, "Could not instantiate config class '&1'", cls.getName());
            throw new SystemException(e, "Could not instantiate config class '&1'", cls.getName());
        }
    }

    /**
     * Retrieve and return a new Config.Builder object for the specified config instance
     * type, created by the Connect Factory of that type.
     */
    private static Config.Builder getConfigBuilderInstance(String type,
                                                           Map<String, ConnectFactory> factoryMap,
                                                           ConfigInstanceParamArray params,
                                                           Logger log) throws IfsException
    {
        // A null factory means loading failed and the error was already logged; null is passed on
        // so the instance is skipped.
        ConnectFactory factory = getConnectFactory(type, factoryMap, params, log);

        if (factory == null) return null;

        Config.Builder builder = factory.newConfigBuilder();
        // The builder is linked to its factory, so the resulting config can reach the factory that
        // created it.
        builder.factory = factory;

        return builder;
    }

    /**
     * Identify and return the appropriate Factory class for the config instance
     * having the given type. This factory will be used either as the sender factory
     * or the reader factory for that type, depending on the passed-in factoryMap.
     */
    private static ConnectFactory getConnectFactory(String type,
                                                    Map<String, ConnectFactory> factoryMap,
                                                    ConfigInstanceParamArray params,
                                                    Logger log) throws IfsException
    {
        // Factories are cached per type in the map being built, so several instances of one custom
        // type share one factory and load its class once.
        ConnectFactory factory = factoryMap.get(type);

        if (factory == null)
        {
            String factoryClass = null;
            String groupName = null;
            String instanceName = null;

            // Retrieve the FACTORY_CLASS parameter from the params for the instance
            // of the given type.
            int i, size = params.size();
            // Every parameter is scanned, so if FACTORY_CLASS appears more than once, the last one
            // wins. Group and instance names are taken from that same parameter row.
            for (i = 0; i < size; i++)
            {
                ConfigInstanceParam param = params.get(i);
                if ("FACTORY_CLASS".equals(param.parameterName.getTrimmedValue()))
                {
                    factoryClass =  param.parameterValue.getTrimmedValue();
                    groupName = param.groupName.getValue().getValue();
                    instanceName = param.instanceName.getValue();
                }
            }

            // A missing FACTORY_CLASS fails the whole load, not just this instance.
            if (factoryClass == null)
                throw new SystemException("Mandatory parameter FACTORY_CLASS for custom Connect Sender or Reader of type '&1' not found.", type);
            if (instanceName == null)
                throw new SystemException("Mandatory parameter INSTANCE_NAME for custom Connect Sender or Reader of type '&1' not found.", type);

            factory = getConnectFactory(factoryClass, groupName, instanceName, log);
            // A failed load is not cached, so the next instance of the same type tries to load the
            // factory again.
            if (factory != null)
                factoryMap.put(type, factory);
            return factory;
        }
        else return factory;
    }

    /**
     * Retrieve and return a new Factory object instantiated from passed-in CLSNAME.
     */
    private static ConnectFactory getConnectFactory(String clsName, String grpName, String instanceName, Logger log) throws IfsException
    {
        // Loading errors are logged and turned into null, letting the load continue without this
        // instance. Only a failure to instantiate a loaded class throws.
        if (log.debug) log.debug("Trying to load factory class [&1]", clsName);

        Class<ConnectFactory> cls = null;
        try
        {
            ConnectClassLoader clsLoader = ConnectClassLoader.getInstance();

            // JARs are tracked by instance name in the shared ConnectClassLoader, so each
            // instance's JAR is fetched from storage and loaded only once.
            if (!(clsLoader.isJarLoaded(instanceName)))
            {
                if (log.debug) log.debug("Loading JAR file for [&1:&2]", grpName, instanceName);

                // Must load the JAR file
                byte[] jarFile = ConnectFrameworkStorage.getCustomJar(grpName, instanceName);
                clsLoader.loadJarFile(jarFile, instanceName, null);
            }

            if (log.debug) log.debug("Loading class [&1]", clsName);
            // asSubclass throws ClassCastException when the class does not implement
            // ConnectFactory, which is logged below.
            cls = (Class<ConnectFactory>)clsLoader.loadClass(clsName).asSubclass(ConnectFactory.class);
        }
        catch (ClassCastException e)
        {
            log.error(e, "Class '&1' does not implement ifs.fnd.integration.config.ConnectFactory interface", clsName);
        }
        catch (ClassNotFoundException e)
        {
            log.error(e, "ClassNotFoundException when trying to instantiate class '&1'", clsName);
        }
        catch (LinkageError e)
        {
            log.error(e, "LinkageError when trying to define class '&1'", clsName);
        }
        catch (IfsException e)
        {
            log.error(e, "Could not load JAR library for [&1]", instanceName);
        }
        try
        {
            return (cls == null ? null : cls.newInstance());
        }
        catch (IllegalAccessException | InstantiationException e)
        {
            throw new SystemException(e, "Could not instantiate Connect Factory class '&1'", cls.getName());
        }
    }

    /**
     * Returns null when either the group or the instance is absent; it never throws.
     */
    private static Config findConfig(Map<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> configMap,
                                     ConfigInstanceGroupEnumeration.Enum group, String instance)
    {
        Map<String, Config> grpMap = configMap.get(group);

        return (grpMap == null ? null : grpMap.get(instance));
    }

    private static RoutingConfig findRoutingConfig(Map<ConfigInstanceGroupEnumeration.Enum, Map<String, Config>> configMap,
                                                   boolean inbound) throws IfsException
    {
        // Routing configs are stored under the fixed instance names "INBOUND" and "OUTBOUND"; the
        // result is null if an instance is absent.
        return (RoutingConfig)findConfig(configMap, ConfigInstanceGroupEnumeration.Enum.ROUTING,
                                         inbound ? "INBOUND" : "OUTBOUND");
    }

    /**
     * Thrown by the get... lookups when an entry is absent, letting callers tell missing
     * configuration apart from other SystemException failures.
     */
    public static class MissingConfigException extends SystemException
    {
        MissingConfigException(String msg, String... params)
        {
            super(msg, params);
        }
    }

    private Config findConfig(ConfigInstanceGroupEnumeration.Enum group,
                              String instance)
    {
        return findConfig(configMap, group, instance);
    }

    /**
     * The throwing counterpart of findConfig: an absent group or instance becomes a
     * MissingConfigException naming both.
     */
    private Config getConfig(ConfigInstanceGroupEnumeration.Enum group,
                             String instance) throws IfsException
    {
        Config cfg = findConfig(group, instance);

        if (cfg == null)
            throw new MissingConfigException("Missing &1 configuration for instance '&2'", group.getValue(), instance);
        else
            return cfg;
    }

    public MessageQueuesConfig getQueueConfig(String instance) throws IfsException
    {
        return (MessageQueuesConfig)getConfig(ConfigInstanceGroupEnumeration.Enum.MESSAGE_QUEUES, instance);
    }

    /**
     * The non-throwing variant of getQueueConfig; it returns null when the queue instance is not
     * configured.
     */
    public MessageQueuesConfig findQueueConfig(String instance)
    {
        return (MessageQueuesConfig)findConfig(ConfigInstanceGroupEnumeration.Enum.MESSAGE_QUEUES, instance);
    }

    public EnvelopesConfig getEnvelopesConfig(String instance) throws IfsException
    {
        return (EnvelopesConfig) getConfig(ConfigInstanceGroupEnumeration.Enum.ENVELOPES, instance);
    }

    public List<EnvelopeDefinition> getEnvelopeDefinitions()
    {
        // Returns the stored list itself, which after a partial reload may be the same list as in
        // the previous snapshot.
        return envelopeDefinitions;
    }

    public TransformersConfig getTransformersConfig(String instance) throws IfsException
    {
        return (TransformersConfig) getConfig(ConfigInstanceGroupEnumeration.Enum.TRANSFORMERS, instance);
    }

    public ConnectorReadersConfig getConnectReaderConfig(String instance) throws IfsException
    {
        return (ConnectorReadersConfig) getConfig(ConfigInstanceGroupEnumeration.Enum.CONNECTOR_READERS, instance);
    }

    public ConnectorSendersConfig getConnectSenderConfig(String instance) throws IfsException
    {
        return (ConnectorSendersConfig) getConfig(ConfigInstanceGroupEnumeration.Enum.CONNECTOR_SENDERS, instance);
    }

    public ConnectorSendersConfig getDefaultConnectSenderConfig(String type) throws IfsException
    {
        // The config chosen per type in loadConfig; an unknown type throws instead of returning
        // null.
        ConnectorSendersConfig cfg = defaultSendersMap.get(type);

        if (cfg == null)
            throw new MissingConfigException("Missing Connect Sender configuration for type '&1'", type);
        else
            return cfg;
    }

    public ConnectSenderFactory getConnectSenderFactory(String type) throws IfsException
    {
        // Only factories built for "Custom..." sender types are here; a missing entry or one that
        // is not a ConnectSenderFactory throws.
        ConnectFactory factory = customSenderFactoryMap.get(type);

        if (factory != null && factory instanceof ConnectSenderFactory)
        {
            return (ConnectSenderFactory)factory;
        }
        else throw new MissingConfigException("Missing Connect Sender factory class for type '&1'", type);
    }

    public ConnectReaderFactory getConnectReaderFactory(String type) throws IfsException
    {
        // Same rule for readers: the entry must exist and implement ConnectReaderFactory.
        ConnectFactory factory = customReaderFactoryMap.get(type);

        if (factory != null && factory instanceof ConnectReaderFactory)
        {
            return (ConnectReaderFactory)factory;
        }
        else throw new MissingConfigException("Missing Connect Reader factory class for type '&1'", type);
    }

    public J2EEServerServersConfig getJ2eeServerConfig() throws IfsException
    {
        // The server config is stored under the fixed instance name "J2EE_SERVER" in the SERVERS
        // group.
        return (J2EEServerServersConfig) getConfig(ConfigInstanceGroupEnumeration.Enum.SERVERS, "J2EE_SERVER");
    }

    public RoutingConfig findRoutingConfig(boolean inbound) throws IfsException
    {
        // Returns null when the matching routing instance is not configured.
        return findRoutingConfig(configMap, inbound);
    }

    public TaskTemplatesConfig getTaskTemplateConfig(String instance) throws IfsException
    {
        return (TaskTemplatesConfig) getConfig(ConfigInstanceGroupEnumeration.Enum.TASK_TEMPLATES, instance);
    }

    public PrintAgentTaskTemplatesConfig getPrintAgentTaskTemplatesConfig(String instance) throws IfsException
    {
        // The cast throws ClassCastException when the task template instance is not a print agent
        // template.
        return (PrintAgentTaskTemplatesConfig) getTaskTemplateConfig(instance);
    }

    public Router getRouter()
    {
        // May be null when Router construction failed during loadConfig.
        return router;
    }

    private static ConfigInstanceArray queryConfigInstance(FndQueryRecord condition, Logger log) throws IfsException
    {
        // An empty anonymous subclass is created only to run a generic entity query.
        FndEntityHandler handler = new FndEntityHandler() {};

        if (log.debug) log.debug("Fetching Config Instance with condition:\n&1\n", FndDebug.formatDebugRecord(condition));

        FndAbstractRecord rec = condition.condition.getRecord();
        // The result array is created from the condition's record type, which is ConfigInstance
        // here, so the cast to ConfigInstanceArray matches.
        FndAbstractArray array = rec.newArrayInstance();
        handler.query(condition, array);
        return (ConfigInstanceArray)array;
    }
}
