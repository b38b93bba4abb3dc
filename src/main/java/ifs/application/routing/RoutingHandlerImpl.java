/*
 * Handles RoutingRule through one FndEntityHandler, shared by every caller of the factory's single
 * instance. query fills a new RoutingRuleArray for the condition. get and save pass the rule to
 * the entity handler and return its result.
 */
package ifs.application.routing;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.sf.storage.FndEntityHandler;

/**
 * The RoutingRule handler: the entity is stored in the view ROUTING_RULE and its details.
 */
final class RoutingHandlerImpl implements RoutingHandler
{
   private final FndEntityHandler entities = new FndEntityHandler() {};

   @Override
   public RoutingRuleArray query(FndQueryRecord condition) throws IfsException
   {
      RoutingRuleArray result = new RoutingRuleArray();
      entities.query(condition, result);
      return result;
   }

   @Override
   public RoutingRule get(RoutingRule rule) throws IfsException
   {
      return entities.get(rule);
   }

   @Override
   public RoutingRule save(RoutingRule rule) throws IfsException
   {
      return entities.save(rule);
   }
}
