/*
 * Wraps one message being routed: either an application message or a request envelope. It keeps
 * its header values (function, type, sender, receiver) and its payload, and carries the mutable
 * routing state shared with the router. That state is the sorted candidate rules, the rejected
 * rules, the matched conditions and the rules with a matched condition. A rule rejected through
 * rejectRule is removed from the candidates, and addRule will not put it back. An optional
 * comma-separated candidate list makes isAlreadyRejected exclude every rule whose name is not in
 * it.
 */
package ifs.fnd.connect.routing;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.process.MessageProcessor;
import ifs.fnd.connect.xml.RequestEnvelope;
import ifs.fnd.log.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/** 
 *  The Routing API operates on an 'object' representing various types of input
 *  of XML type.  
 *  <p>
 *  <ul>
 *  <li> Normalization between routed objects and the standard interface.</li> 
 *  <li>The object consists of a set core metadata and the actual data to be used both during the 
 *   routing process and eventually for processing the message.</li>
 *  <li>Core metadata is:<br>
 *   Route Type <br>
 *   Objec Id <br>
 *   Message function (if applicable) <br>
 *   Message type (if applicable) <br> 
 *   Receiver (if applicable) <br>
 *   Sender ((if applicable) <br> 
 *  </li>
 *  <li>Metadata plus additional context relevant for the current type.
 *  Name plus TC or Engine ID, Instance ID (e.g.: reprot) <br>
 *  </li>
 *  <li> Standard internal interface towards DB (using a SELECTOR).</li>
 *  </ul>
 */
public class RouteObject
{
   //==============================================================
   // Attributes
   //==============================================================
   
   final String               routeType;
   /**
    * Taken from the message in the first constructor and passed in by the caller in the second.
    */
   final long                 appMsgId;
   
   private final String               messageFunction;
   private final String               messageType;
   private final String               sender;
   private final String               receiver;
   
   final String               name;
   final String               tc;
   final String               strData;
   final byte[]               xmlData;
   
   final ApplicationMessage   msg;
   
   /**
    * Defaults to true; changed only through setRouteOnContent.
    */
   boolean                    routeOnContent = true;
   
   /**
    * A TreeSet, so candidates are kept in the Rule type's natural order and added only once.
    */
   final SortedSet<Rule>      candidateRules = new TreeSet<Rule>();
   
   /**
    * Checked by both addRule methods and by isAlreadyRejected; entries are only ever added.
    */
   final Set<Rule>            rejectedRules = new HashSet<Rule>();
   
   final Set<Condition>       matchedConditions = new HashSet<Condition>();

   /**
    * Filled by addRule(Condition) whether or not the rule was rejected.
    */
   final Set<Rule>            rulesWithMatchedCond = new HashSet<Rule>();
   
   boolean                    usingSimplifiedRouting = false;
   Rule                       ruleToTest = null;
   
   
   /**
    * Null means no restriction from a candidate list; an empty set excludes every rule.
    */
   private final Set<String>  plsqlCandidates;
   
   
   //==============================================================
   // Constructors
   //==============================================================
   
   /**
    *  Constructor for applicationMessage routing. */   
   public RouteObject(ApplicationMessage msg)
   {  
      this.msg = msg;
      appMsgId = msg.applicationMessageId.longValue(0);
      // A null or different options value yields "APPLICATION_MESSAGE".
      routeType = "FNDPA".equals(msg.options.getTrimmedValue()) ? 
                           "REPORT" : "APPLICATION_MESSAGE";
      this.messageFunction = msg.messageFunction.getTrimmedValue();
      this.messageType = msg.messageType.getTrimmedValue();
      this.receiver = msg.receiver.getTrimmedValue();
      this.sender = msg.sender.getTrimmedValue();
      
      // These source and payload fields apply only to envelope routing.
      name = null;
      tc   = null;
      xmlData =  null;
      strData = null;
      
      plsqlCandidates = getPlsqlCandidates(msg.routeRuleCandidates.getTrimmedValue());
   }
   
   /**
    * Constructor for non-applicationMessage routing
    */
   public RouteObject(RequestEnvelope env, long appMsgId, String candidates) throws IfsException
   {  
      msg = null;
      this.appMsgId = appMsgId;
      routeType = env.getEnvelopeName();
      this.messageFunction = env.getMessFunction();
      this.messageType = env.getMessType();
      this.receiver = env.getReceiver();
      this.sender = env.getSender();
      
      name = env.getSourceName();
      tc   = env.getSourceConnector();
      boolean notXml = env.isNoneXML();
      // Only one of xmlData and strData is taken from the envelope, depending on whether the
      // content is XML.
      xmlData = notXml ? null : env.getBinaryContent();
      strData = notXml ? env.getContent() : null;
      
      plsqlCandidates = getPlsqlCandidates(candidates);
   }
   
   
   private Set<String> getPlsqlCandidates(String candidates)
   {
      if (candidates == null)
      {
         return null;
      }
      // Empty tokens are skipped and tokens are not trimmed: "A,,B" gives {A, B}, while "A, B"
      // gives "A" and " B". An empty string gives an empty set.
      StringTokenizer st = new StringTokenizer(candidates, ",");
      Set<String> set = new HashSet<String>();
      while (st.hasMoreTokens())
      {
         set.add(st.nextToken());
      }
      return set;
   }

   
   //==============================================================
   // Basics
   //==============================================================
   
   public String getType()
   {
      return routeType;
   }
   
   public String getSourceName()
   {
      return name;
   }
   
   public String getSourceConnector()
   {
      return tc;
   }
   
   public void setRouteOnContent(boolean contRoute)
   {
      routeOnContent = contRoute;
   }
   
   
   public boolean isUsingSimplifiedRouting()
   {
      return usingSimplifiedRouting;
   }
   
   
   public String toString()
   {
      StringBuilder buf = new StringBuilder();
      buf.append('\n');
      buf.append("ROUTE_TYPE=").append(routeType).append('\n');
      buf.append("APPMSG_ID=").append(appMsgId).append('\n');
      buf.append("MESSAGE_FUNCTION=").append(messageFunction).append('\n');
      buf.append("MESSAGE_TYPE=").append(messageType).append('\n');
      buf.append("SENDER=").append(sender).append('\n');
      buf.append("RECEIVER=").append(receiver).append('\n');
      buf.append("ROUTE_ON_CONTENT=").append(routeOnContent).append('\n');
      
      // The formatted message record is printed for application messages; otherwise the source and
      // payload are shown.
      if (msg != null)
      {
         buf.append("APPLICATION_MESSAGE:").append('\n').append(FndDebug.formatDebugRecord(msg)).append('\n');
      }
      else
      {
         buf.append("NAME=").append(name).append('\n');
         buf.append("TC=").append(tc).append('\n');
         // When strData is null, xmlData is printed instead, even if it is also null.
         if (strData != null)
         {
            buf.append("STRING=").append(MessageProcessor.replaceInvalidCharacters(strData)).append('\n');
         }
         else
         {
            buf.append("DATA=").append(MessageProcessor.replaceInvalidCharacters(xmlData)).append('\n');
         }
      }
      
      return buf.toString();
   }
   
   //==============================================================
   // Methods
   //==============================================================
   
   void addRule(Rule rule, Logger log)
   {
      // A rejected rule is never re-added, so rejection wins over a later match.
      if (!rejectedRules.contains(rule))
      {
         candidateRules.add(rule);
         if (log.debug) log.debug("Rule [&1] added.", rule.name);
      }
      else
      {
         if (log.debug) log.debug("Rule already [&1] rejected; not adding.", rule.name);
      }

   }

   
   void addRule(Condition cond, Logger log)
   {
      if (!rejectedRules.contains(cond.rule))
      {
         candidateRules.add(cond.rule);
         matchedConditions.add(cond);
         if (log.debug) log.debug("Condition [&1] (&2) added.", cond.id, cond.rule.name);
      }
      else
      {
         if (log.debug) log.debug("Condition already [&1] rejected; not adding.", cond.id);
      }
      
      // When a specific rule is under test, only content matches mark a rule as having a matched
      // condition. With no rule under test, every match marks it, even for a rule that was
      // rejected.
      if (ruleToTest == null || cond.conditionType == Condition.Type.CONTENT)
      {
         rulesWithMatchedCond.add(cond.rule);
      }
         
   }

   
   void rejectRule(Condition cond, Logger log)
   {
      // Removing the rule from candidates and recording it as rejected keeps later addRule calls
      // from restoring it.
      candidateRules.remove(cond.rule);
      rejectedRules.add(cond.rule);
      if (log.debug) log.debug("Condition [&1] (&2) rejected.", cond.id, cond.rule.name);
   }
   
   boolean isAlreadyRejected(Condition cond, Logger log)
   {
      // True when a candidate list exists and does not name this rule, or when the rule was
      // already rejected.
      return (plsqlCandidates != null && !plsqlCandidates.contains(cond.rule.name)) || rejectedRules.contains(cond.rule); 
   }
   
   String getSimplifiedRoutingValue(String attrName)
   { 
      // A switch on a null String throws NullPointerException. Names must match exactly in upper
      // case, and any other name gives null.
      switch (attrName)
      {
         case "MESSAGE_FUNCTION":
            return messageFunction;
         case "MESSAGE_TYPE":
            return messageType;
         case "RECEIVER":
            return receiver;
         case "SENDER":
            return sender;
      }
      return null;
   }

}
