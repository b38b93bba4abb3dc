/*
 * Routes a message to the best-fitting routing rule from rules cached in memory. The constructor
 * loads the enabled rules, hands itself to each Rule, and indexes their conditions per route type
 * in RuleCache objects through addCondition and addNotExistsOnlyRule. route() picks the cache for
 * the message's route type, or a smaller pre-indexed sub-cache. It then matches location
 * conditions or application message attributes, followed by XML or plain-text content, and records
 * every passed or failed condition on the RouteObject. findBestMatchingRule then picks one fully
 * matched candidate, and testRule and testRules run the same path to produce diagnostic text.
 */
package ifs.fnd.connect.routing;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.routing.RoutingHandler;
import ifs.application.routing.RoutingHandlerFactory;
import ifs.application.routing.RoutingRule;
import ifs.application.routing.RoutingRuleArray;
import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.RoutingConfig;
import ifs.fnd.connect.xml.RequestEnvelope;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.serialization.FndXmlReader;
import ifs.fnd.record.serialization.FndXmlStreamUtil;
import ifs.fnd.sf.cache.FndClearableCache;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

/**
 * This class routes an incoming message object. It matches all the rules
 * cached in memory. A matching rule is chosen as the best according to the following
 * criteria:
 *   <ol>
 *   <li> Rules that have the highest total number of conditions</li>
 *   <li> Of rules with the same number of conditions, rules with the highest
 *        location conditions</li>
 *   </ol>
 */
public final class Router {
   /**
    * Outcome of a routing attempt; each text has one '&1' placeholder, which testRules fills with
    * the route type through Str.formatMessage.
    */
   private static enum RouteError {
      MATCH_OK("No route error for message of type '&1'"),
      NO_MATCHING_RULES("Message of type '&1' doesn't match any routing rule"),
      NO_ROUTE_TYPE_RULES("There are no routing rules defined for type '&1'");

      private final String message;

      RouteError(String msg) {
         this.message = msg;
      }
   }

   /**
    * Internal class containing the rule result for a routing test result.
    */
   public static final class RouteResult {
      /**
       * Null when no rule matched or the route type has no rules.
       */
      public final Rule   rule;
      /**
       * Set even on success, because MATCH_OK carries a text too; it is null only when the
       * constructor is given a null error.
       */
      public final String errorMessage;

      RouteResult(Rule rule, RouteError error) {
         this.rule = rule;
         this.errorMessage = error == null ? null : error.message;
      }
   }


   /** Class keeping track of one path within an XML document. */
   private static final class XmlPathTracker {
      /**
       * Only the first 'length' chars are meaningful; they hold the current element path as
       * slash-separated, upper-cased names such as "ORDER/NS:LINE".
       */
      private char[] value  = new char[128];
      private int    length = 0;

      public String toString() {
         return "Path: [" + new String(value, 0, length) + "]";
      }

      private void append(char ch) {
         // Grows the buffer before writing, so the write below never runs past the array.
         if (length+1 > value.length)
            reallocate(length+1);
         value[length++] = ch;
      }

      private void append(String str) {
         if (str == null)
            return;

         int len = str.length();
         // The buffer grows only when the appended text would not fit; a null string appends
         // nothing.
         if (length+len > value.length)
            reallocate(length+len);
         str.getChars(0, len, value, length);
         length += len;
      }

      private void reallocate(int needSize) {
         // Takes the larger of double the capacity and the needed size: with capacity 128, length
         // 128 and a 200-char append, it needs 328 > 256, so the new array has 328 chars.
         int extsize = 2 * value.length;
         int newsize = needSize > extsize ? needSize : extsize;
         char[] newvalue = new char[newsize];
         System.arraycopy(value, 0, newvalue, 0, value.length);
         value = newvalue;
      }

      private void addElement(QName elem) {
         // The separator goes in only when the path is non-empty, so the root element has no
         // leading slash.
         if (length > 0)
            append('/');

         String prefix = elem.getPrefix();
         // Both prefix and local part are upper-cased, e.g. prefix "ns" and local "Line" become
         // "NS:LINE"; an empty prefix leaves just "LINE".
         String localPart = elem.getLocalPart().toUpperCase();
         append(Str.isEmpty(prefix) ? localPart : prefix.toUpperCase() + ":" + localPart);
      }

      private void removeLastElement() {
         // Truncates at the last '/', which drops the deepest element; with no '/', only the root
         // was open, so the path becomes empty.
         for (int i = length-1; i >=0; i--)
            if (value[i] == '/') {
               length = i;
               return;
            }
         length = 0;
      }

      /**
       * Suffix match: walks searchPath and the tracked path backwards from their ends. So "LINE"
       * matches "ORDER/LINE", and a search without a prefix can skip a prefix in the path: for
       * path "A/NS:B" and search "A/B", the '/' in the search meets ':' in the path, k steps back
       * to the '/', and the match succeeds.
       */
      private boolean match(String searchPath) {
         if (searchPath == null)
            return false;

         int len = searchPath.length();
         // A search longer than the current path can never match.
         if (len > length)
            return false;

         int k = length-1;

         for (int i = len-1; i >=0; i--) {
            char ch = searchPath.charAt(i);
            if (ch != value[k]) {
               if (ch != '/' || value[k] != ':')
                  return false;

               while (value[k] != '/')
                  if (--k < 0)
                     return false;
            }

            // Fails when the tracked path is used up while search characters are still left.
            if (--k < 0 && i > 0)
               return false;
         }
         return true;
      }
   }


   /**
    * Filled by testRules for diagnostics; spool renders it as a text report with an optional error
    * line.
    */
   public static final class TestResult {
      /**
       * Only ruleName is set, to the best matching rule.
       */
      public RoutingRule      routeResult;
      /**
       * Stays null until testRules finds at least one other rule that matched conditions and was
       * not rejected.
       */
      public RoutingRuleArray otherRules = null;     // Other rule names
      /**
       * True when the best rule has at least one address.
       */
      public boolean          addrExist;

      private String spool(String header, String errMsg) {
         StringBuilder buf = new StringBuilder();

         buf.append('\n').append(header).append(':').append('\n').append("---------------------").append('\n');

         if (errMsg != null)
            buf.append("Error message: ").append(errMsg).append('\n');

         if (routeResult != null) {
            buf.append("Best matching rule: ").append(routeResult.ruleName).append('\n');
            // A best rule without addresses still appears, with a note that nothing is defined to
            // send to.
            if (!addrExist)
               buf.append("The rule has no addresses defined").append('\n');
         }

         if (otherRules != null) {
            buf.append("Other matching rule(s):").append('\n');
            for (int i = 0; i < otherRules.size(); i++) {
               RoutingRule rule = otherRules.get(i);
               buf.append(rule.ruleName).append('\n');
            }
         }
         buf.append('\n');

         return buf.toString();
      }
   }

   /**
    * Clears the "Routing" entry of ConfigCache through the FndClearableCache contract.
    */
   public static final class CacheCleaner implements FndClearableCache {
      public void clearCache() {
         ConfigCache.clearCache("Routing");  
      }
   }

   /**
    * Private class with all the data stored for each
    * route type.
    */
   private static class RuleCache {
      /**
       * Holds simplified rule settings.
       */
      private static class SimplifiedRuleCache extends RuleCache {
      }

      /**
       * Content conditions, keyed by their XML path when it holds a '/', otherwise by simple name,
       * or by "@" plus the attribute name for attribute-only conditions.
       */
      private final Map<String, List<Condition>> contentConditions = new HashMap<>();
      /**
       * Every content condition, whatever its key; used when matching plain, non-XML text.
       */
      private final List<Condition>              allContentConditions = new ArrayList<>();
      /**
       * Rules added as candidates on every route() call on this cache, without any condition
       * having to match first.
       */
      private final List<Rule>                   notExistsContentRules = new ArrayList<>();
      /**
       * Location conditions keyed by upper-cased reader type; a condition without a reader type is
       * stored under the null key.
       */
      private final Map<String, List<Condition>> locationConditions = new HashMap<>();
      /**
       * Lets matchXmlContent skip reading element attributes when no condition of this cache names
       * an attribute.
       */
      private boolean                            xmlAttributesDefined = false;
      /**
       * Null unless a routing config with an attribute was applied; when non-null, route() tries a
       * sub-cache before the full cache.
       */
      private       String                       simplifiedRoutingAttribute;
      /**
       * Maps an equality value of the simplified attribute to a sub-cache holding all conditions
       * of the rules that test for that value.
       */
      private       Map<String, SimplifiedRuleCache> simplifiedRuleCaches;

      private String spoolConditions(List<Condition> condList) {
         if (condList == null)
            return "<NULL>";

         StringBuilder buf = new StringBuilder();
         for (Condition cond : condList)
            buf.append("  ").append(cond.toString()).append('\n');
         return buf.toString();
      }

      /**
       * Debug dump used by route and matchLocationConditions; a null key prints as "<NULL>".
       */
      private String spoolConditions(Map<String, List<Condition>> condMap) {
         StringBuilder buf = new StringBuilder();
         for (Map.Entry<String, List<Condition>> entry : condMap.entrySet()) {
            String key = entry.getKey();
            buf.append("  [").append(key == null ? "<NULL>" : key).append("]:\n");
            for (Condition cond : entry.getValue())
               buf.append("   - ").append(cond.toString()).append('\n');
         }
         return buf.toString();
      }

      void addCondition(Condition condition) {
         if (condition.conditionType == Condition.Type.CONTENT) {
            if (!Str.isEmpty(condition.simpleName)) {
               if (condition.xmlPath != null && condition.xmlPath.trim().indexOf('/') >= 0)
                  addCondition(contentConditions, condition, condition.xmlPath);
               else
                  addCondition(contentConditions, condition, condition.simpleName);
            }
            if (condition.attrName != null) {
               xmlAttributesDefined = true;
               if (Str.isEmpty(condition.simpleName)) {
                  addCondition(contentConditions, condition, "@" + condition.attrName);
               }
            }
            allContentConditions.add(condition);
         } else {
            // Non-content conditions are treated as location conditions and keyed by reader type,
            // matching the upper-cased instance type that matchLocationConditions looks up.
            addCondition(locationConditions, condition,
                         condition.readerType != null ? condition.readerType.toUpperCase() : null);
         }
      }

      /**
       * Gets or creates the list for the key, so conditions with the same key pile up in adding
       * order.
       */
      private void addCondition(Map<String, List<Condition>> map, Condition condition, String key) {
         List<Condition> list = map.get(key);
         if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
         }
         list.add(condition);
      }

      /**
       * Pre-indexes rules by the value they require for one attribute, so route() can skip rules
       * whose equality test on that attribute can't pass. It must run after all rules have added
       * their conditions, because it reads contentConditions.
       */
      private void updateSimplified(RoutingConfig routingCfg, Logger log) {
         // No config or no attribute turns simplified routing off for this cache.
         this.simplifiedRoutingAttribute = routingCfg == null || routingCfg.attribute == null ? null : routingCfg.attribute;
         if (this.simplifiedRoutingAttribute == null)
            return;

         if (log.debug)
            log.debug("Creating simplified cache for attribute [&1]", simplifiedRoutingAttribute);

         this.simplifiedRuleCaches = new HashMap<>();
         // Inbound attribute names are mapped to the simple names under which conditions are
         // filed; outbound names are used as they are. An unknown inbound name gives null, and the
         // lookup below then finds nothing.
         boolean inbound = "INBOUND".equals(routingCfg.instance);

         String simpleName;
         if (inbound) {
            switch (simplifiedRoutingAttribute) {
            case "SENDER":
               simpleName = "SENDER";
               break;
            case "RECEIVER":
               simpleName = "RECEIVER";
               break;
            case "MESSAGE_TYPE":
               simpleName = "TYPE";
               break;
            case "MESSAGE_FUNCTION":
               simpleName = "FUNCTION";
               break;
            default:
               simpleName = null;
               break;
            }
         } else {
            simpleName = simplifiedRoutingAttribute;
         }

         // The sub-cache map is already created, so when this returns early route() finds no
         // sub-cache and uses the full cache.
         List<Condition> conditionList = contentConditions.get(simpleName);
         if (conditionList == null)
            return;

         for (Condition cond : conditionList) {
            // Only plain equality conditions give a single value to index by.
            if (cond.operand != Condition.Operand.OP_EQUAL)
               continue;

            if (cond.attrName != null)
               continue;

            // Outbound keeps only conditions without an XML path; inbound keeps only conditions
            // whose path starts with "FNDCN".
            if ((inbound || cond.xmlPath != null) && (!inbound || (cond.xmlPath == null || !cond.xmlPath.startsWith("FNDCN"))))
               continue;

            // Rules that require the same value share one sub-cache.
            SimplifiedRuleCache simplCache = simplifiedRuleCaches.get(cond.value);
            if (simplCache == null) {
               if (log.debug)
                  log.debug("Creating simplified cache for value [&1]...", cond.value);
               simplCache = new SimplifiedRuleCache();
               simplifiedRuleCaches.put(cond.value, simplCache);
            }

            // Copies every condition of the rule, location ones included, so the sub-cache can
            // stand alone. Only addCondition is called, so the sub-cache's notExistsContentRules
            // list stays empty.
            for (Condition c : cond.rule.conditions)
               simplCache.addCondition(c);
         }
      }
   }

   /**
    * One RuleCache per route type, created lazily by getRuleCache.
    */
   private final Map<String, RuleCache> ruleCaches = new HashMap<>();
   /**
    * Keyed by rule name; used by getRule and testRule.
    */
   private final Map<String, Rule>      allRules = new HashMap<>();

   public static final Tags TAG = new Tags("ROUTING");

   /** Creates a new router and initializes all the routing rules. */
   public Router(RoutingConfig      inbRoutingCfg,
                 RoutingConfig      outbRoutingCfg,
                 Logger             log) throws IfsException {
      // IfsException from the query or rule handling passes straight out; only RuntimeException is
      // wrapped below.
      try {
         if (log.debug)
            log.debug("Fetching all Routing Rules from DB...");

         RoutingRule      queryRule = new RoutingRule();
         // Only enabled rules are fetched from the database.
         queryRule.enabled.setValue(true);
         FndQueryRecord   query     = new FndQueryRecord(queryRule);
         RoutingHandler   handler   = RoutingHandlerFactory.getHandler();
         RoutingRuleArray rules     = handler.query(query);

         if (log.debug)
            log.debug("All fetched Routing Rules:\n&1\n", FndDebug.formatDebugArrayRecord(rules));

         int size = rules.size();
         for (int i = 0; i < size; i++) {
            try {
               // A failing rule is handled on its own, so one bad rule does not stop the others
               // from loading.
               Rule rule = new Rule(this, rules.get(i), log);
               allRules.put(rule.name, rule);
            } catch (IfsException | RuntimeException e) {
               RoutingRule rule = rules.get(i);
               if (rule.enabled.booleanValue(false))
                  // Routing rule is enabled in database. So disable it automatically.
                  Rule.disableRule(e, rule.ruleName.getTrimmedValue(), log);
               else if (log.warning)
                  log.warning(e, "Routing Rule [&1] has errors", rule.ruleName.getTrimmedValue());
            }
         }
         if (log.debug)
            log.debug("Initializing cache for simplified routing...");

         // Runs only after the loop, because updateSimplified reads the conditions that the rules
         // added. Outbound config goes to APPLICATION_MESSAGE and inbound config to SOAP_IFS, and
         // both caches are created even if no rule uses them.
         getRuleCache("APPLICATION_MESSAGE", log).updateSimplified(outbRoutingCfg, log);
         getRuleCache("SOAP_IFS", log).updateSimplified(inbRoutingCfg, log);
         if (log.debug)
            log.debug("All routing caches initialized!");

      } catch (RuntimeException e) {
         log.error(e, "Error during router initialization");
         // Wrapped as SystemException, so callers see one exception type for unexpected failures.
         throw new SystemException(e, "Error during router initialization");
      }
   }

   /**
    * Creates and registers an empty cache for an unknown route type, so it never returns null.
    */
   private RuleCache getRuleCache(String routeType, Logger log) throws IfsException {
      RuleCache cache = ruleCaches.get(routeType);
      if (cache == null) {
         if (log.debug)
            log.debug("Creating cache for route type [&1]", routeType);
         cache = new RuleCache();
         ruleCaches.put(routeType, cache);
      }
      return cache;
   }

   void addCondition(Condition condition, Logger log) throws IfsException {
      // Files the condition under the route type of the rule that owns it.
      RuleCache cache = getRuleCache(condition.rule.routeType, log);
      cache.addCondition(condition);
   }

   /**
    * Registers a rule that route() will add as a candidate on every call for its route type.
    */
   void addNotExistsOnlyRule(Rule rule, Logger log) throws IfsException {
      getRuleCache(rule.routeType, log).notExistsContentRules.add(rule);
   }

   /** Clears the cached rules. */
   public void clear() {
      // Afterwards getRule returns null and route() returns NO_ROUTE_TYPE_RULES for every type
      // until conditions are added again.
      allRules.clear();
      ruleCaches.clear();
   }

   /**
    * Returns the best matching rule. Location conditions are matched against
    * the envelope, content conditions against the application message attributes
    * and the message's <i>XML</i> document ({@link FndXmlReader}) or text.
    */
   public RouteResult route(RouteObject routeObject, Logger log) throws IfsException {
      // The integration logger is used only for the verbose dumps of conditions and per-condition
      // outcomes.
      Logger clslog = LogMgr.getIntegrationLogger();

      if (log.debug)
         log.debug(TAG, "Routing object using new implementation: &1", routeObject);

      if (log.debug)
         log.debug(TAG, "Fetching cached conditions for route type [&1]...", routeObject.routeType);

      // Looks the route type up directly, so an unknown type is not added to the map here.
      RuleCache cache = ruleCaches.get(routeObject.routeType);
      if (cache == null) {
         if (log.debug)
            log.debug(TAG, "There are no rules for route type [&1]", routeObject.routeType);
         return new RouteResult(null, RouteError.NO_ROUTE_TYPE_RULES);
      }

      if (log.debug)
         log.debug(TAG, "Found #&1 content based conditions to examine", cache.contentConditions.size());
      if (clslog.debug)
         clslog.debug(TAG, "\n&1", cache.spoolConditions(cache.contentConditions));

      // Skipped while testing a rule, because a sub-cache holds only the rules that require this
      // value and could leave out the rule under test.
      if (cache.simplifiedRoutingAttribute != null && routeObject.ruleToTest == null) {
         String value = routeObject.getSimplifiedRoutingValue(cache.simplifiedRoutingAttribute);
         if (value != null) {
            // When the message's value has no sub-cache, routing goes on with the full cache.
            RuleCache simplCache = cache.simplifiedRuleCaches.get(value);
            if (simplCache != null) {
               cache = simplCache;
               routeObject.usingSimplifiedRouting = true;
               if (log.debug)
                  log.debug(TAG, "Detected simplified routing with #&1 content and #&2 location based conditions",
                            cache.contentConditions.size(), cache.locationConditions.size());
            }
         }

      }

      byte[] messageValue;
      String messageText;
      // Without an application message, location conditions are matched against the envelope, and
      // the envelope's XML bytes and text become content. With one, its attributes are matched,
      // and only the first body's text is content.
      if (routeObject.msg == null) {
         if (log.debug)
            log.debug(TAG, "Running location routing on envelope...");
         matchLocationConditions(cache, routeObject, log, clslog);
         messageValue = routeObject.xmlData;
         messageText = routeObject.strData;
      } else {
         if (log.debug)
            log.debug(TAG, "Running content routing on Application Message...");
         matchApplicationMessageContent(cache, routeObject, log, clslog);
         MessageBody body = getMessageBody(routeObject.msg);
         messageValue = null;
         messageText = body == null ? null : body.messageText.getTrimmedValue();
      }

      // Binary data is always parsed as XML. Text is matched as plain text for an envelope, but
      // parsed as XML for an application message body.
      if (routeObject.routeOnContent) {
         if (log.debug)
            log.debug(TAG, "Running content routing on message...");
         if (messageValue != null) {
            if (log.debug)
               log.debug(TAG, "Running content routing on message value:\n&1\n", messageValue);
            matchXmlContent(cache, routeObject, new FndXmlReader(new ByteArrayInputStream(messageValue)), log, clslog);
         }
         if (messageText != null) {
            if (log.debug)
               log.debug(TAG, "Running content routing on message text:\n&1\n", messageText);
            if (routeObject.msg == null)
               matchNoneXmlContent(cache, routeObject, messageText, log, clslog);
            else
               matchXmlContent(cache, routeObject, new FndXmlReader(new StringReader(messageText)), log, clslog);
         }
      }

      // Added after all content matching, so these rules become candidates even when no condition
      // of theirs was seen.
      for (Rule rule : cache.notExistsContentRules)
         routeObject.addRule(rule, log);

      if (log.debug)
         log.debug(TAG, "Trying to find best match...");

      Rule rule = findBestMatchingRule(routeObject, log);
      if (log.debug)
         log.debug(TAG, "Best matching rule: '&1'", rule == null ? "NOT FOUND" : rule.name);

      // A null rule always gives NO_MATCHING_RULES.
      return new RouteResult(rule, rule == null ? RouteError.NO_MATCHING_RULES : RouteError.MATCH_OK);
   }

   private MessageBody getMessageBody(ApplicationMessage msg) throws IfsException {
      int bodyCnt = msg.messageBodies.size();
      // Returns the first body, or null when the message has none.
      return bodyCnt == 0 ? null : msg.messageBodies.get(0);
   }

   private void matchApplicationMessageContent(RuleCache cache, RouteObject routeObject, Logger log, Logger clslog) {
      if (log.debug)
         log.debug(TAG, "Parsing ApplicationMessage...");

      int size = routeObject.msg.getAttributeCount();
      for (int i = 0; i < size; i++) {
         FndAttribute attrib = routeObject.msg.getAttribute(i);
         // Skips compound attributes, the object version and attributes that do not exist;
         // matching ones are matched as leaves with no path, so conditions that need an XML path
         // fail in matchCondition.
         if (attrib.isCompound() || attrib == routeObject.msg.objVersion || !attrib.exist())
            continue;

         String name = attrib.getName();
         // An attribute without a value is matched with null, which OP_EQUAL treats as equal to a
         // condition value of null.
         String value = attrib.hasValue() ?
                        FndAttributeInternals.internalGetValue(attrib).toString() : null;

         if (log.debug)
            log.debug(TAG, "Found attribute '&1' with value '&2'", name, value);

         matchElement(cache, routeObject, name, null, null, true, value, log, clslog);
      }
   }

   private void matchLocationConditions(RuleCache cache, RouteObject routeObject, Logger log, Logger clslog) throws IfsException {
      // A message from "Connect gateway" counts as an HTTP reader; any other source's type is read
      // from its reader configuration and upper-cased to match the keys of locationConditions.
      String instType = "Connect gateway".equals(routeObject.tc) ?
                        "HTTP" :
                        ConfigCache.forceInstance().getConnectReaderConfig(routeObject.tc).type.toUpperCase();

      if (log.debug)
         log.debug(TAG, "Found #&1 location conditions for route type [&2]...", cache.locationConditions.size(),
                        routeObject.routeType);
      if (clslog.debug)
         clslog.debug(TAG, "\n&1", cache.spoolConditions(cache.locationConditions));

      List<Condition> conditions = cache.locationConditions.get(instType);
      if (log.debug)
         log.debug(TAG, "Found #&1 location condition for reader type [&2]...",
                   conditions == null ? 0 : conditions.size(), instType);

      // No conditions for this reader type means nothing is added or rejected here.
      if (conditions == null)
         return;

      if (log.debug)
         log.debug(TAG, "Checking location condition for reader [&1] and selector [&2]...", routeObject.tc,
                   routeObject.name);

      for (Condition condition : conditions) {
         // Disabled rules count only while a rule is being tested.
         if (!condition.rule.enabled && routeObject.ruleToTest == null)
            continue;

         if (routeObject.isAlreadyRejected(condition, log))
            continue;

         if (log.debug)
            log.debug(TAG, "Matching location condition of type [&1] with name [&2]...", condition.conditionType,
                      condition.searchPath);

         // While testing a rule, every location condition is accepted, so the test depends only on
         // content. Otherwise a READER condition needs its name to equal the source connector,
         // ignoring case, and a SELECTOR condition needs the source name to fit its pattern
         // through Str.like.
         if (routeObject.ruleToTest != null || (condition.conditionType == Condition.Type.READER &&
                                           condition.searchPath.equalsIgnoreCase(routeObject.tc)) ||
                                          (condition.conditionType == Condition.Type.SELECTOR &&
                                           Str.like(routeObject.name, condition.searchPath))) {
            routeObject.addRule(condition, log);
            if (clslog.debug)
               clslog.debug(TAG, "Condition added");
         } else {
            // A failed location condition rejects its rule, and isAlreadyRejected then skips the
            // rule's later conditions.
            routeObject.rejectRule(condition, log);
            if (clslog.debug)
               clslog.debug(TAG, "Condition rejected");
         }
      }
   }

   /**
    * Streams the document once, keeping the element path in an XmlPathTracker. Attributes are
    * matched at the start tag and element values at the end tag. Both match while the element is
    * still on the path and before removeLastElement pops it.
    */
   private void matchXmlContent(RuleCache cache, RouteObject routeObject, FndXmlReader reader, Logger log, Logger clslog) throws IfsException {
      if (log.debug)
         log.debug(TAG, "Parsing an XML document &1 attributes...", cache.xmlAttributesDefined ? "with" : "without");

      XmlPathTracker path = new XmlPathTracker();
      QName currElem = null;
      while (true) {
         switch (reader.next(true)) {
         case XMLStreamConstants.START_ELEMENT:
            currElem = reader.getName();
            String localName = currElem.getLocalPart().toUpperCase().trim();
            if (log.debug)
               log.debug(TAG, "Found start element: '&1'", localName);

            // Pushed before attribute matching, so attribute conditions see a path that ends with
            // their own element.
            path.addElement(currElem);

            // Attributes are read only if some condition names one, which skips that work for most
            // documents.
            if (cache.xmlAttributesDefined) {
               int attrCnt = reader.getAttributeCount();
               if (clslog.debug)
                  clslog.debug(TAG, "Element [&1] has #&2 attribute(s)", localName, attrCnt);
               for (int i = 0; i < attrCnt; i++) {
                  String attrName = reader.getAttributeLocalName(i);
                  String attrValue = reader.getAttributeValue(i);
                  if (log.debug)
                     log.debug(TAG, "Found attribute '&1:&2' with value '&3'", localName, attrName, attrValue);
                  matchElement(cache, routeObject, localName, path, attrName, true, attrValue, log, clslog);
               }
            }
            break;

         case XMLStreamConstants.END_ELEMENT:
            QName elem = reader.getName();
            localName = elem.getLocalPart().toUpperCase().trim();
            if (log.debug)
               log.debug(TAG, "Found end element: '&1'", localName);
            String value = null;
            boolean isLeaf = false;
            // An end tag before any start tag means the document is malformed.
            if (currElem == null)
               throw new ApplicationException("Unexpected end element '&1'", elem.toString());
            // The element is a leaf when its end matches the last started element. For
            // <A><B>x</B></A>, B is matched as a leaf with its text, while A is matched with
            // isLeaf false and a null value, because currElem is still B.
            if (currElem.equals(elem)) { // Found end leaf element
               isLeaf = true;
               value = reader.getElementText();
            }
            if (log.debug)
               log.debug(TAG, "Found tag '&1' with value '&2'", localName, value);

            // Non-leaf elements are matched too, so OP_EXIST conditions on container elements can
            // pass; value comparisons on them fail.
            matchElement(cache, routeObject, localName, path, null, isLeaf, value, log, clslog);
            path.removeLastElement();
            break;

         case XMLStreamConstants.END_DOCUMENT:
            if (log.debug)
               log.debug(TAG, "End of XML document reached!");
            // The only normal exit from the loop; the reader is closed here.
            reader.close();
            return;

         default:
            if (log.debug)
               log.debug(TAG, "Found element of type: '&1'", FndXmlStreamUtil.getEventTypeName(reader.getEventType()));
         }
      }
   }

   private void matchNoneXmlContent(RuleCache cache, RouteObject routeObject, String text, Logger log, Logger clslog) throws IfsException {
      if (log.debug)
          log.debug(TAG, "Checking a text document...");

      // A null element name makes matchElement use allContentConditions and treat the match as
      // text, so every content condition is checked against the whole text.
      matchElement(cache, routeObject, null, null, null, true, text, log, clslog);
   }

   private void matchElement(RuleCache cache, RouteObject routeObject, String elementName, XmlPathTracker path,
                             String attrName, boolean isLeaf, String value, Logger log, Logger clslog) {
      if (log.debug)
         log.debug(TAG, "Matching element/attribute: [&1/&2]", elementName, attrName);
      // The full path from the root, e.g. "ORDER/LINE", used as a lookup key next to the bare
      // element name.
      String sPath = path != null ?
                     new String(path.value, 0, path.length) : null;
      List<Condition> conditions;
      if (elementName == null)
         conditions = cache.allContentConditions;
      else {
         // Conditions keyed by the exact full path come first; if there are none, those keyed by
         // the element name alone are used. If both exist and the keys differ, the two lists are
         // joined.
         conditions = cache.contentConditions.get(sPath);
         if (conditions == null) {
            conditions = cache.contentConditions.get(elementName);
         } else if (!elementName.equalsIgnoreCase(sPath)) { // Add also conditions around tag name
            List<Condition> eleConditions = cache.contentConditions.get(elementName);
            if (eleConditions != null) {
               // Copy so the cached list is left unchanged
               conditions = new ArrayList<>(conditions);
               conditions.addAll(eleConditions);
            }
         }
      }
      // While matching an attribute, attribute-only conditions keyed "@" plus the upper-cased name
      // are added. E.g. path "ORDER/LINE", element "LINE" and attribute "id" collect conditions
      // under "ORDER/LINE", "LINE" and "@ID".
      if (elementName != null && attrName != null) {
         List<Condition> attrs = cache.contentConditions.get("@" + attrName.toUpperCase());
         if (conditions != null && attrs != null) {
            // Same copying as above, so the cached lists are left unchanged.
            conditions = new ArrayList<>(conditions);
            conditions.addAll(attrs);
         }
         else if (attrs != null)
            conditions = attrs;
      }

      if (clslog.debug)
         clslog.debug(TAG, "Conditions:\n&1", cache.spoolConditions(conditions));

      if (conditions == null)
         return;

      for (Condition condition : conditions) {
         if (!condition.rule.enabled && routeObject.ruleToTest == null)
            continue;

         if (routeObject.isAlreadyRejected(condition, log))
            continue;

         // When matching element text, conditions that need an attribute are skipped, neither
         // added nor rejected.
         if (attrName == null && condition.attrName != null)
            continue;

         // A null element name marks plain-text matching, which changes the value compared and the
         // EXIST and NOTEX meaning in matchCondition.
         boolean result = matchCondition(path, attrName, isLeaf, elementName == null, value, condition, log, clslog);
         if (log.debug)
            log.debug(TAG, "Condition '&1': &2", condition.toString(), result);

         // Every checked condition either counts as matched or rejects its whole rule.
         if (result) { // Conditions are ok
            routeObject.addRule(condition, log);
            if (clslog.debug)
               clslog.debug(TAG, "Condition added");
         } else { // Condition failed, reject its rule
            routeObject.rejectRule(condition, log);
            if (clslog.debug)
               clslog.debug(TAG, "Condition rejected");
         }
      }
   }

   /**
    * Returns whether one condition holds for the current element, attribute or text. It fails
    * early on a path or attribute-name mismatch, then applies the operand.
    */
   private boolean matchCondition(XmlPathTracker path, String attrName, boolean isLeaf, boolean isText, String value,
                                  Condition cond, Logger log, Logger clslog) {

      if (log.debug)
         log.debug(TAG, "Matching condition [&1] against value:\n&2", cond, value);

      if (clslog.debug)
         clslog.debug(TAG, "Path [&1], attr name [&2], cond path [&3], cond attr [&4]", path, attrName, cond.xmlPath,
                      cond.attrName);

      // Check deeper path condition
      if (cond.xmlPath != null && (path == null || !path.match(cond.xmlPath)))
          return false;

      // Check extra case where we are parsing an attribute but the condition doesn't require an attribute
      if (attrName != null ?
          !attrName.equalsIgnoreCase(cond.attrName) : cond.attrName != null)
         return false;

      // For plain text, the condition's searchPath is the value to look for; for XML and message
      // attributes, its value field is.
      String checkValue = isText ? cond.searchPath : cond.value;
      if (log.debug)
         log.debug(TAG, "Checking [&1] [&2]", cond.operand, checkValue);

      switch (cond.operand) {
         case OP_EQUAL:
            // Equality and inequality hold only on leaves; two nulls count as equal, e.g. an empty
            // attribute against a condition value of null.
            return isLeaf && ((value != null && value.equals(checkValue)) || (value == null && checkValue == null));

         case OP_NOTEQ:
            return isLeaf && ((value != null && !value.equals(checkValue)) || (value == null && checkValue != null));

         case OP_START:
            return isLeaf && value != null && value.startsWith(checkValue);

         case OP_ENDSW:
            return isLeaf && value != null && value.endsWith(checkValue);

         // Only text is searched for a substring; for XML, NOTEX always fails and EXIST always
         // passes once the condition is reached, i.e. once the element or attribute was found.
         case OP_NOTEX:
            return isText ? (value == null || !value.contains(checkValue)) : false;

         case OP_EXIST:
            // For text "abc DEF" and searchPath "DEF", EXIST is true and NOTEX is false.
            return isText ? (value != null && value.contains(checkValue)) : true;

         default:
            return false;
      }
   }

   /**
    * A candidate wins only if every one of its conditions matched, except content NOTEX
    * conditions, which are not required. Among winners, more conditions is better and ties go to
    * more location conditions. E.g. A with 3 conditions (1 location) loses to B with 3 (2
    * location), and both lose to C with 4.
    */
   private Rule findBestMatchingRule(RouteObject routeObject, Logger log) {
      if (log.debug)
         log.debug(TAG, "Finding best fitting rule...");
      Rule bestFit = null;

      if (log.debug)
         log.debug(TAG, "Found &1 candidates", routeObject.candidateRules.size());
      // For every possible candidate rule
      nextRule:
      for (Rule rule : routeObject.candidateRules) {
         // Check if all conditions fits
         for (Condition condition : rule.conditions) {
            if (!routeObject.matchedConditions.contains(condition) &&
                !(condition.conditionType == Condition.Type.CONTENT && condition.operand == Condition.Operand.OP_NOTEX)) {

               if (log.debug)
                  log.debug(TAG, "Rule [&1] doesn't match. Continuing with next rule...", rule.name);
               // Recorded so testRule and testRules can tell that the rule failed even though some
               // of its conditions matched.
               routeObject.rejectedRules.add(rule);

               // Continue with next rule
               continue nextRule;
            }
         }

         if (log.debug)
            log.debug(TAG, "Rule [&1] with &2+&3 conditions matches", rule.name, rule.locationCnt, rule.contentCnt);

         // Now rule is a matching rule
         int allCondCnt = rule.conditions.size();
         int allBestFitCondCnt = (bestFit == null) ? 0 : bestFit.conditions.size();
         // Comparisons are strict, so in a full tie the earlier candidate in candidateRules'
         // iteration order is kept.
         if (bestFit == null ||
             allBestFitCondCnt < allCondCnt ||
             (allBestFitCondCnt == allCondCnt && bestFit.locationCnt < rule.locationCnt))
            bestFit = rule;
      }
      return bestFit;
   }

   /**
    * Returns the cached rule with the given id.
    */
   public Rule getRule(String ruleId) {
      // Looks the rule up by rule name, the key used when filling allRules.
      return allRules.get(ruleId);
   }

   /** Tests a routing rule.
    * @param   env      The envelope being routed
    * @param   ruleId   The rule to be tested
    * @return           a text starting with "OK" if the message matches the rule, otherwise one starting with "Error"
    */
   public String testRule(RequestEnvelope env, String ruleId, byte[] data, Logger log) throws IfsException, IOException {
      String    envName = env.getEnvelopeName();

      Rule rule = allRules.get(ruleId);
      // A name with no loaded rule gives an error text.
      if (rule == null)
         return "Error\r\nMessage of type " + envName + " doesn't match the Route From type";
      // Rules without content conditions can't be tested against message data, so they are refused
      // before routing.
      if (rule.contentCnt == 0)
         return "Error\r\nThe rule doesn't have any content based conditions";

      RouteObject routeObj = new RouteObject(env, 0L, null);
      // Marking the rule under test makes route() consider disabled rules, accept all location
      // conditions and skip simplified routing.
      routeObj.ruleToTest = rule;
      RouteResult result = route(routeObj, log);

      // A match needs at least one matched condition for the rule and no rejection of it.
      boolean hasMatchedCond = routeObj.rulesWithMatchedCond.contains(rule);
      boolean match = hasMatchedCond && !routeObj.rejectedRules.contains(rule);

      // The checks run in order, so a match without addresses is reported before a disabled rule
      // or a better rule.
      if (match && rule.addresses.isEmpty())
         return "OK\r\nMessage match the routing rule but no addresses are defined";

      if (match && !rule.enabled)
         return "OK\r\nMessage match the routing rule but the rule is not enabled";

      if (match && rule != result.rule)
         return "OK\r\nMessage match the routing rule but the rule is not the best one";

      if (match)
         return "OK\r\nMessage match the routing rule";

      // Some conditions passed but another failed, or a required one was never seen.
      if (hasMatchedCond)
         return "Error\r\nMessage of type " + envName + " doesn't match the rule, but some conditions satisfy the message";

      return "Error\r\nMessage of type " + envName + " doesn't match the rule";
   }

   public String testRules(String routeType, RequestEnvelope env, ApplicationMessage msg, TestResult testResult, Logger log) {
      try {
         // An envelope is routed with content routing on; an application message is routed on its
         // attributes only, because content routing is off and its body text is not parsed.
         RouteObject routeObj = env != null ?
                                new RouteObject(env, 0L, null) :
                                new RouteObject(msg);
         routeObj.setRouteOnContent(env != null);
         RouteResult result = route(routeObj, log);
         if (result.rule == null) {
            // For an envelope, the RouteError text gets routeType in its placeholder; the message
            // case uses a fixed text.
            if (env == null)
               return "Message of type " + routeType + " doesn't match any routing rule";
            else
               return Str.formatMessage(result.errorMessage, routeType, routeObj.getSourceConnector(), routeObj.getSourceName());
         }

         // Only the best rule's name goes into the result record.
         testResult.routeResult = new RoutingRule();
         testResult.routeResult.ruleName.setValue(result.rule.name);
         testResult.addrExist = !result.rule.addresses.isEmpty();

         // Lists every other rule that matched at least one condition and was not rejected,
         // excluding the best rule by name.
         for (Rule rule : routeObj.rulesWithMatchedCond) {
            if (!result.rule.name.equals(rule.name) && !routeObj.rejectedRules.contains(rule)) {
               if (testResult.otherRules == null)
                  testResult.otherRules = new RoutingRuleArray();
               RoutingRule otherRule = new RoutingRule();
               otherRule.ruleName.setValue(rule.name);
               testResult.otherRules.add(otherRule);
            }
         }
      } catch (RuntimeException | IfsException e) {
         if (log.debug)
            log.debug(e, TAG, "Error in new routing.");

         // Any failure is reported as its message text; a null return means routing succeeded and
         // testResult was filled.
         return e.getMessage();
      }
      return null;
   }
}
