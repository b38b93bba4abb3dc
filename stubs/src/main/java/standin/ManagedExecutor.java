/*
 * Stand-in for a ManagedExecutorService of the Java EE server (WildFly managed executors ConnectReader,
 * ConnectSender, ConnectSenderInvoke, default): a thread pool, bound in JNDI by standin.Main.
 */
package standin;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.enterprise.concurrent.ManagedExecutorService;

/**
 * A fixed pool of daemon threads named after the executor, with an unbounded work queue.
 */
public class ManagedExecutor extends ThreadPoolExecutor implements ManagedExecutorService
{
   /**
    * Shutdown works here, unlike a server's ManagedExecutorService, whose lifecycle methods throw
    * IllegalStateException.
    */
   public ManagedExecutor(String name, int threads)
   {
      super(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory(name));
   }

   private static ThreadFactory threadFactory(String name)
   {
      AtomicInteger count = new AtomicInteger();
      return r ->
      {
         Thread t = new Thread(r, name + "-" + count.incrementAndGet());
         t.setDaemon(true);
         return t;
      };
   }
}
