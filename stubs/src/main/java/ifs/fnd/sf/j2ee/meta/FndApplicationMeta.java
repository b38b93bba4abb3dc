// Stand-in for the IFS vendor framework class ifs.fnd.sf.j2ee.meta.FndApplicationMeta, written from its callers in IFS Connect.
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.SystemException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operations of the current application: handler objects registered by name; an operation is a
 * public method of the handler whose name equals the operation name ignoring case and underscores
 * ("PostMessage", "postMessage", "POST_MESSAGE"), taking at most one parameter (the request).
 */
public final class FndApplicationMeta
{
   private final Map<String, Object> handlers = new ConcurrentHashMap<>();

   FndApplicationMeta()
   {
   }

   void registerHandler(String handlerName, Object handler)
   {
      if (handler == null)
         handlers.remove(handlerName);
      else
         handlers.put(handlerName, handler);
   }

   /** The operation, or null if the handler is not registered or has no such method. */
   public FndOperationMeta getOperation(String handlerName, String operation) throws SystemException
   {
      Object handler = handlers.get(handlerName);
      if (handler == null || operation == null)
         return null;
      String wanted = normalize(operation);
      List<Method> withParam = new ArrayList<>();
      List<Method> noParam = new ArrayList<>();
      for (Method m : handler.getClass().getMethods())
      {
         if (m.isBridge() || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
             || m.getParameterCount() > 1 || !normalize(m.getName()).equals(wanted))
            continue;
         (m.getParameterCount() == 1 ? withParam : noParam).add(m);
      }
      List<Method> found = withParam.isEmpty() ? noParam : withParam;
      if (found.isEmpty())
         return null;
      if (found.size() > 1)
         throw new SystemException("Operation '&1:&2' is ambiguous: &3 methods of &4 match", handlerName, operation,
                                   String.valueOf(found.size()), handler.getClass().getName());
      Method method = found.get(0);
      if (!Modifier.isPublic(method.getDeclaringClass().getModifiers()))
         method.setAccessible(true);
      return new FndOperationMeta(handlerName, operation, handler, method);
   }

   private static String normalize(String name)
   {
      return name.replace("_", "").toLowerCase();
   }
}
