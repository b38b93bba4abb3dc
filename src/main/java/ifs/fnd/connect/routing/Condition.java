/*
 * Holds one condition of a routing rule. A content condition splits its search path into a simple
 * element name, an optional attribute name and an optional XML path. A reader or selector
 * condition keeps a reader type, with its value in searchPath. Ordering, equality and hashing all
 * use the id string, so two conditions with the same rule name and sequence number, or the same
 * rule and type, count as the same in sets.
 */
package ifs.fnd.connect.routing;

import ifs.application.routing.RoutingRuleCondition;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.Logger;

import java.util.HashMap;
import java.util.Map;

/** 
 *  Represents a condition on a rule. */

final class Condition implements Comparable
{

   /**
    *  Specifies various operands allowed in conditions. */   
   enum Operand 
   {  OP_EXIST   ("ex", "EXISTS"), 
      /**
       * Each symbol becomes a lookup key in the static map; the second string is not stored.
       */
      OP_NOTEX   ("ne", "NOTEXISTS"), 
      OP_EQUAL   ("=", "="), 
      OP_NOTEQ   ("!=", "!="), 
      OP_START   ("sw", "STARTS"), 
      OP_ENDSW   ("ew", "ENDS"); 

      // XML string, DB string
      private Operand(String symbol, String word)
      {
         // Enum constants are built before other static fields get initialisers, so the map is
         // created lazily in addToMap; an initialiser on the field would run afterwards and drop
         // these entries.
         addToMap(symbol, this);
      }
      
      private static Map<String,Operand> mappings;
      
      private static void addToMap(String symbol, Operand op)
      {
         if (mappings == null)
         {
            mappings = new HashMap<String,Operand>();
         }
         mappings.put(symbol, op);
      }

      private static Operand getOperand(String symbol)
      {
         // Lookup is case-insensitive for word symbols, so "EX" finds OP_EXIST. A null or unknown
         // symbol throws IllegalArgumentException.
         symbol = symbol == null ? null : symbol.toLowerCase();

         Operand op = mappings.get(symbol);
         if (op == null)
         {
            throw new IllegalArgumentException("Operand '" + symbol + "' is not defined");
         }
         return op;
      }
   }
   
   /**
    *  Specifies various types of conditions. */
   enum Type
   {
      CONTENT,       // references are based on message content
      READER,        // references are based on reader name
      SELECTOR       // selector reformatted to match function requirements
   }
   
   
   //==============================================================
   // Attributes
   //==============================================================
      
   final String          id;
   final Rule            rule;
   
   final Type            conditionType;    // all conditions (types)
   final String          searchPath;       // all conditions (types)
   final String          value;            // only CONTENT conditions
   final Operand         operand;          // only CONTENT conditions
   final String          simpleName;       // only CONTENT conditions (part of searchPath)
   final String          attrName;         // only CONTENT conditions (part of searchPath)
   final String          xmlPath;          // only CONTENT conditions (part of searchPath)
   final String          readerType;       // only READER and SELECTOR conditions
   
   
   //==============================================================
   // Constructors
   //==============================================================
      
   Condition(Rule rule, RoutingRuleCondition condition, Logger log) throws IfsException
   {
      // For content conditions the id is "<rule name>#<sequence number>".
      this.id = rule.name + '#' + condition.seqNo.getValue();
      this.rule = rule;
      
      this.conditionType = Type.CONTENT;
      this.searchPath    = condition.searchPath.getTrimmedValue();
      this.value         = condition.matchQueryExpr.getTrimmedValue();
      
      String op = condition.op.getTrimmedValue();
      // A missing operator leaves operand null instead of failing the lookup.
      this.operand       = op == null ? null : Operand.getOperand(op);
      
      
      if (log.debug) log.debug(Router.TAG, "Parsing content Condition [&1/&2/&3]", searchPath, operand, value);
      
      // All derived names are upper case, taken from this copy of the path.
      String key = this.searchPath.toUpperCase(); 

      // Find (and remove) the attribute name, if present
      int atIndex = key.indexOf('@');
      if (atIndex < 0)
      {
         attrName = null;
      }
      else
      {
         // Example: "ns:Order/Line/@ns:Qty" becomes key "NS:ORDER/LINE/@NS:QTY", with attr
         // "NS:QTY".
         String attr = key.substring(atIndex+1);
         
         // The key is cut at '@', also removing a '/' just before it, so the example's key becomes
         // "NS:ORDER/LINE".
         key = key.substring(0, atIndex > 0 && key.charAt(atIndex-1) == '/' ? atIndex-1 : atIndex); 
         
         // Just in case... (probably pretty useless) 
         int colonIndex = attr.lastIndexOf(':');
         // Any namespace prefix is dropped, so the example's attrName is "QTY".
         attrName = colonIndex < 0 ? attr : attr.substring(colonIndex+1);
      }
      
      // Find (and remove) the XML path, if present
      int separatorIndex = Math.max(key.lastIndexOf('/'), key.lastIndexOf(':'));
      if (separatorIndex < 0)
      {
         xmlPath = null;
      }
      else 
      {
         xmlPath = key;
         key = key.substring(separatorIndex + 1);         
      } 
      
      simpleName = key;
      
      if (log.debug) log.debug(Router.TAG, "Content condition (name, attr, path): [&1], [&2], [&3]", simpleName, attrName, xmlPath);
      
      this.readerType    = null;
   }

   
   Condition(Rule rule, Type type, String readerType, String value, Logger log) throws IfsException
   {
      // Only READER and SELECTOR are accepted here; CONTENT has its own constructor.
      if (type != Type.READER && type != Type.SELECTOR) 
      {
         throw new SystemException("Not supported condition type [&1]", type.toString());
      }  
      
      // The id is "<rule name>#READER" or "<rule name>#SELECTOR", so a rule has at most one
      // distinct condition of each of these types.
      this.id = rule.name + '#' + type.name();
      this.rule = rule;

      this.conditionType = type;
      this.readerType    = readerType;
      this.searchPath    = value;
      
      this.value         = null;
      this.operand       = null;
      this.simpleName    = null;
      this.attrName      = null;
      this.xmlPath       = null;
   }

   
   //==============================================================
   // Basics
   //==============================================================
      
   public int compareTo(Object o)
   {
      // Throws ClassCastException for anything that is not a Condition.
      Condition other = (Condition) o;
      return id.compareTo(other.id);
   }
   
   public boolean equals(Object o)
   {
      // Kept consistent with compareTo and hashCode, all based on id.
      return o instanceof Condition && compareTo(o) == 0;
   }
   
   
   public int hashCode()
   {
      return id.hashCode();
   }
   
   
   public String toString()
   {
      // Content conditions show operator and value; the other types show the reader type.
      return "T:" + conditionType + "/N:" + searchPath + 
          (conditionType == Type.CONTENT ? "/O:" + operand + "/V:" + value : "/L:" + readerType);
   }

}
