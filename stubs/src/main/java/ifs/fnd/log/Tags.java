// Stand-in for the IFS vendor framework class ifs.fnd.log.Tags, written from its callers in IFS Connect.
package ifs.fnd.log;

import java.util.Arrays;
import java.util.List;

/**
 * Comma separated tag names that mark debug output (e.g. "ROUTING"); the logger prints them in front
 * of the message and a tag can be switched off in the logging properties (tag.&lt;NAME&gt;=off).
 */
public final class Tags
{
   private final List<String> names;

   public Tags(String tags)
   {
      this.names = Arrays.asList(tags.trim().toUpperCase().split("\\s*,\\s*"));
   }

   List<String> getNames()
   {
      return names;
   }

   @Override
   public String toString()
   {
      return String.join(",", names);
   }
}
