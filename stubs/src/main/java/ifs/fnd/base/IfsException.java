// Stand-in for the IFS vendor framework class ifs.fnd.base.IfsException, written from its callers in IFS Connect.
package ifs.fnd.base;

import ifs.fnd.util.Str;

/**
 * Checked root of the framework exceptions. The message may hold placeholders &1..&n
 * that are replaced by the given parameters.
 */
public class IfsException extends Exception
{
   public IfsException(String msg, String... params)
   {
      super(Str.formatMessage(msg, params));
   }

   public IfsException(Throwable cause, String msg, String... params)
   {
      super(Str.formatMessage(msg, params), cause);
   }
}
