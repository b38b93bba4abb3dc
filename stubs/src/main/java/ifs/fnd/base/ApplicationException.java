// Stand-in for the IFS vendor framework class ifs.fnd.base.ApplicationException, written from its callers in IFS Connect.
package ifs.fnd.base;

public class ApplicationException extends IfsException
{
   public ApplicationException(String msg, String... params)
   {
      super(msg, params);
   }
}
