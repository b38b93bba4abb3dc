// Stand-in for the IFS vendor framework class ifs.fnd.sf.j2ee.meta.FndOperationMeta, written from its callers in IFS Connect.
package ifs.fnd.sf.j2ee.meta;

import java.lang.reflect.Method;

/**
 * An operation "Handler:Operation" of the application: the registered handler object and its Java method.
 */
public final class FndOperationMeta
{
   private final String handlerName;
   private final String operationName;
   private final Object handler;
   private final Method method;

   FndOperationMeta(String handlerName, String operationName, Object handler, Method method)
   {
      this.handlerName = handlerName;
      this.operationName = operationName;
      this.handler = handler;
      this.method = method;
   }

   public Object getHandler()
   {
      return handler;
   }

   public Method getMethod()
   {
      return method;
   }

   @Override
   public String toString()
   {
      return handlerName + ":" + operationName + " -> " + method.getDeclaringClass().getName() + "." + method.getName();
   }
}
