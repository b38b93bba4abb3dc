// Stand-in for the IFS vendor framework class ifs.fnd.base.ParseException, written from its callers in IFS Connect.
package ifs.fnd.base;

public class ParseException extends IfsException
{
   public ParseException(String msg, String... params)
   {
      super(msg, params);
   }
}
