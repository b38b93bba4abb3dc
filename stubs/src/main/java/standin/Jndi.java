/*
 * Stand-in for the JNDI naming of the Java EE server (WildFly): an InitialContextFactory, named in jndi.properties,
 * whose contexts share one in-memory name space with bind/rebind/unbind/lookup.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * The names are plain strings (e.g. "java:/BatchProcessorDefaultQueue"); a Name argument is used by its string form.
 * A context supports lookup, bind, rebind, unbind, getEnvironment and close; any other operation throws
 * OperationNotSupportedException.
 */
public class Jndi implements InitialContextFactory
{
   private static final Map<String, Object> NAMES = new ConcurrentHashMap<>();

   @Override
   public Context getInitialContext(Hashtable<?, ?> environment)
   {
      Hashtable<?, ?> env = environment == null ? new Hashtable<>() : environment;
      InvocationHandler handler = (proxy, method, args) -> invoke(env, method, args);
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

   private static Object invoke(Hashtable<?, ?> env, Method method, Object[] args) throws Exception
   {
      String name = args == null || args.length == 0 ? null : String.valueOf(args[0]);
      switch (method.getName())
      {
         case "lookup":
            Object obj = NAMES.get(name);
            if (obj == null)
               throw new NameNotFoundException(name + " not bound");
            return obj;
         case "bind":
            if (NAMES.putIfAbsent(name, args[1]) != null)
               throw new NameAlreadyBoundException(name);
            return null;
         case "rebind":
            rebind(name, args[1]);
            return null;
         case "unbind":
            unbind(name);
            return null;
         case "getEnvironment":
            return env;
         case "close":
            return null;
         default:
            throw new OperationNotSupportedException(method.getName() + " is not supported by the JNDI stand-in");
      }
   }
}
