/*
 * Stand-in for the JNDI naming of the Java EE server (WildFly): an InitialContextFactory, named in jndi.properties,
 * whose contexts look names up in one in-memory name space that the host fills with rebind and empties with unbind.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * The names are plain strings (e.g. "java:/BatchProcessorDefaultQueue"); a Name argument is used by its string form.
 * A context supports lookup; any other operation throws OperationNotSupportedException.
 */
public class Jndi implements InitialContextFactory
{
   private static final Map<String, Object> NAMES = new ConcurrentHashMap<>();

   @Override
   public Context getInitialContext(Hashtable<?, ?> environment)
   {
      InvocationHandler handler = (proxy, method, args) -> invoke(method, args);
      return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class}, handler);
   }

   /** Binds the object at the name, replacing what was bound there (the host's deployment). */
   public static void rebind(String name, Object obj)
   {
      NAMES.put(name, obj);
   }

   /** Removes the name (the host's undeployment). */
   public static void unbind(String name)
   {
      NAMES.remove(name);
   }

   private static Object invoke(Method method, Object[] args) throws Exception
   {
      // Only lookup works here, and any other call throws; a server's JNDI context also supports
      // bind, list and the other Context operations.
      if (!method.getName().equals("lookup"))
         throw new OperationNotSupportedException(method.getName() + " is not supported by the JNDI stand-in");
      String name = String.valueOf(args[0]);
      Object obj = NAMES.get(name);
      if (obj == null)
         throw new NameNotFoundException(name + " not bound");
      return obj;
   }
}
