// Stand-in for the IFS vendor framework class ifs.fnd.base.SystemException, written from its callers in IFS Connect.
package ifs.fnd.base;

public class SystemException extends IfsException
{
   public SystemException(String msg, String... params)
   {
      super(msg, params);
   }

   public SystemException(Throwable cause, String msg, String... params)
   {
      super(cause, msg, params);
   }
}
