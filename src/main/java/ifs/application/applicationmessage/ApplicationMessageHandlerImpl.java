/*
 * Implements the handler by passing both query and save to one FndEntityHandler, an empty
 * anonymous subclass held per handler instance.
 */
package ifs.application.applicationmessage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.sf.storage.FndEntityHandler;

/**
 * The ApplicationMessage handler: the entity is stored in the view APPLICATION_MESSAGE and its details.
 */
final class ApplicationMessageHandlerImpl implements ApplicationMessageHandler
{
   private final FndEntityHandler entities = new FndEntityHandler() {};

   @Override
   public ApplicationMessageArray query(FndQueryRecord condition) throws IfsException
   {
      // A new array on each call, filled by entities.query, so separate calls never share a
      // result.
      ApplicationMessageArray result = new ApplicationMessageArray();
      entities.query(condition, result);
      return result;
   }

   @Override
   public ApplicationMessage save(ApplicationMessage message) throws IfsException
   {
      return entities.save(message);
   }
}
