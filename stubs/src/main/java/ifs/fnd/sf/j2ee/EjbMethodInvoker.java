// Stand-in for the IFS vendor framework class ifs.fnd.sf.j2ee.EjbMethodInvoker, written from its callers in IFS Connect.
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;
import ifs.fnd.sf.j2ee.meta.FndOperationMeta;
import ifs.fnd.util.Str;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls an operation of a registered handler (see FndJ2eeMetaCache.registerHandler). The request
 * parameter may be a record (parsed from the XML request with FndXmlUtil.parseRecord), byte[] or String;
 * the result may be a record (formatted as XML with FndXmlUtil.formatRecord), byte[], String or void.
 */
public class EjbMethodInvoker
{
   private final FndOperationMeta operation;
   private final Class<?> paramType;
   private final Constructor<?> requestConstructor;

   public EjbMethodInvoker(FndOperationMeta operation, Logger log) throws SystemException
   {
      this.operation = operation;
      Method m = operation.getMethod();
      this.paramType = m.getParameterCount() == 0 ? null : m.getParameterTypes()[0];
      this.requestConstructor = requestConstructor(paramType);
      Class<?> ret = m.getReturnType();
      if (ret != void.class && ret != byte[].class && ret != String.class && !FndAbstractRecord.class.isAssignableFrom(ret))
         throw new SystemException("Operation '&1': result type &2 is not supported", operation.toString(), ret.getName());
      if (log.debug)
         log.debug("Defined invoker for operation '&1' (request &2)", operation.toString(), paramType == null ? "none" : paramType.getName());
   }

   /** A local operation of the current application, resolved from the registered handlers. */
   public EjbMethodInvoker(String handler, String function) throws SystemException
   {
      this(resolve(handler, function), LogMgr.getIntegrationLogger());
   }

   private static FndOperationMeta resolve(String handler, String function) throws SystemException
   {
      FndOperationMeta op = FndJ2eeMetaCache.getApplication().getOperation(handler, function);
      if (op == null)
         throw new SystemException("Operation '&1:&2' is not registered in the current application", handler, function);
      return op;
   }

   private Constructor<?> requestConstructor(Class<?> type) throws SystemException
   {
      if (type == null || type == byte[].class || type == String.class)
         return null;
      if (!FndAbstractRecord.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()))
         throw new SystemException("Operation '&1': request type &2 is not supported", operation.toString(), type.getName());
      try
      {
         Constructor<?> c = type.getDeclaredConstructor();
         c.setAccessible(true);
         return c;
      }
      catch (NoSuchMethodException | RuntimeException e)
      {
         throw new SystemException(e, "Operation '&1': request type &2 has no usable no-argument constructor", operation.toString(), type.getName());
      }
   }

   /**
    * Invokes the operation. With xmlData, data is the request as XML bytes (or text); otherwise it is the
    * parameter value itself. Exceptions of the operation are passed on.
    */
   public Object invoke(Object data, boolean xmlData, Logger log) throws IfsException, IOException
   {
      Object[] args = paramType == null ? new Object[0] : new Object[]{toArgument(data, xmlData)};
      if (log.debug)
         log.debug("Invoking operation '&1'", operation.toString());
      try
      {
         Object result = operation.getMethod().invoke(operation.getHandler(), args);
         if (log.debug)
            log.debug("Operation '&1' returned &2", operation.toString(), result == null ? "nothing" : result.getClass().getName());
         return result;
      }
      catch (InvocationTargetException e)
      {
         Throwable cause = e.getCause();
         if (cause instanceof IfsException)
            throw (IfsException) cause;
         if (cause instanceof IOException)
            throw (IOException) cause;
         if (cause instanceof RuntimeException)
            throw (RuntimeException) cause;
         if (cause instanceof Error)
            throw (Error) cause;
         throw new SystemException(cause, "Operation '&1' failed: &2", operation.toString(), String.valueOf(cause));
      }
      catch (IllegalAccessException e)
      {
         throw new SystemException(e, "Cannot call operation '&1': &2", operation.toString(), e.getMessage());
      }
   }

   private Object toArgument(Object data, boolean xmlData) throws IfsException
   {
      if (xmlData && data instanceof String)
         data = Str.getUtf8Bytes((String) data);
      if (paramType == byte[].class)
         return data;
      if (paramType == String.class)
         return data instanceof byte[] ? Str.bytesUtf8ToString((byte[]) data) : data;
      if (!xmlData)
      {
         if (data != null && !paramType.isInstance(data))
            throw new SystemException("Operation '&1' expects a &2, got &3", operation.toString(), paramType.getName(), data.getClass().getName());
         return data;
      }
      FndAbstractRecord request;
      try
      {
         request = (FndAbstractRecord) requestConstructor.newInstance();
      }
      catch (ReflectiveOperationException e)
      {
         throw new SystemException(e, "Cannot create the request &1 of operation '&2'", paramType.getName(), operation.toString());
      }
      if (data instanceof byte[] && ((byte[]) data).length > 0)
         FndXmlUtil.parseRecord((byte[]) data, request);
      else if (data != null && !(data instanceof byte[]))
         throw new SystemException("Operation '&1' expects XML request data, got &2", operation.toString(), data.getClass().getName());
      return request;
   }

   /** The operation result as bytes: XML for records, UTF-8 for text, null when there is no result. */
   public byte[] formatResponse(Object result) throws IfsException, IOException
   {
      if (result == null)
         return null;
      if (result instanceof byte[])
         return (byte[]) result;
      if (result instanceof String)
         return Str.getUtf8Bytes((String) result);
      if (result instanceof FndAbstractRecord)
         return FndXmlUtil.formatRecord((FndAbstractRecord) result);
      throw new SystemException("Operation '&1': cannot format a result of type &2", operation.toString(), result.getClass().getName());
   }

   @Override
   public String toString()
   {
      return "EjbMethodInvoker[" + operation + "]";
   }
}
