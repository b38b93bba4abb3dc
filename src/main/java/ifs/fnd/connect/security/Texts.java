/*
 * Holds the translatable texts for this package, each built with a lookup key, a default English
 * text and the package name; the signature-reason text uses the key CONNECTREASON.
 */
package ifs.fnd.connect.security;

import ifs.fnd.base.FndTranslatableText;

/**
 * Translatable texts.
 */
final class Texts
{
   private Texts()
   {}

   /**
    * Package name passed to each text below.
    */
   private static final String     pkg                             = Texts.class.getPackage().getName();

   static FndTranslatableText CONNECTDIGITALLYSIGNED        = new FndTranslatableText("CONNECTDIGITALLYSIGNED", "Digitally signed by:", pkg);
   static FndTranslatableText CONNECTDOCUMENTAPPROVED       = new FndTranslatableText("CONNECTDOCUMENTAPPROVED", "Document Approved.", pkg);
   static FndTranslatableText CONNECTSIGNATUREREASON        = new FndTranslatableText("CONNECTREASON", "Reason:", pkg);
}
