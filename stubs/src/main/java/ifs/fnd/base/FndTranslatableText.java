// Stand-in for the IFS vendor framework class ifs.fnd.base.FndTranslatableText, written from its callers in IFS Connect.
package ifs.fnd.base;

/**
 * A text with a translation key; without a translation database the default text is the text.
 */
public class FndTranslatableText
{
   private final String key;
   private final String defaultText;
   private final String module;

   public FndTranslatableText(String key, String defaultText, String module)
   {
      this.key = key;
      this.defaultText = defaultText;
      this.module = module;
   }

   @Override
   public String toString()
   {
      return defaultText != null ? defaultText : module + "." + key;
   }
}
