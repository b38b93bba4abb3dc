package ifs.fnd.connect.security;

import java.awt.image.BufferedImage;

/**
 * Holds the properties for how the visible signature looks on screen
 */
class VisibleSignatureProperties
{

   /**
    * Fields are package-private with no validation, and they start at Java's zero or null until
    * set by the caller.
    */
   int            page;      // Page of the visible signature
   int            preferredSize;
   BufferedImage  image;
   BufferedImage  watermarkImage;
   float          x;
   float          y;
   int            zoomPercent;
   String         style;

}
