package ifs.application.routing;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndQueryRecord;

/**
 * Handler of the entity RoutingRule.
 */
public interface RoutingHandler
{
   /**
    * Queries routing rules, with their conditions and addresses.
    */
   RoutingRuleArray query(FndQueryRecord condition) throws IfsException;

   /**
    * Returns the routing rule with the key of the given one.
    */
   RoutingRule get(RoutingRule rule) throws IfsException;

   /**
    * Saves a routing rule (insert, update or remove by record state).
    * @return the saved rule, the same instance
    */
   RoutingRule save(RoutingRule rule) throws IfsException;
}
