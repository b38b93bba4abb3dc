// Stand-in for the IFS vendor framework class ifs.fnd.base.IfsRuntimeException, written from its callers in IFS Connect.
package ifs.fnd.base;

import ifs.fnd.util.Str;

/**
 * Unchecked framework exception; the message placeholders &1..&n are replaced by the parameters.
 */
public class IfsRuntimeException extends RuntimeException
{
   public IfsRuntimeException(String msg, String... params)
   {
      super(Str.formatMessage(msg, params));
   }

   public IfsRuntimeException(Throwable cause, String msg, String... params)
   {
      super(Str.formatMessage(msg, params), cause);
   }
}
