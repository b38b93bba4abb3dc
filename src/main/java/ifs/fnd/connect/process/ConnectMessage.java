/*
 * Holds one message's id, name, content type and raw bytes, and classifies those bytes into a
 * Type. Detection runs the bytes through Tika's default detector and maps the media type onto
 * Type, then promotes plain TEXT to XML when XMLUtil.isXML accepts the bytes. The instance
 * detectType keeps a caller's BIN when the bytes merely look textual. The two convertType methods
 * translate between Type and BodyTypesEnumeration, where several binary types collapse into
 * BINARY, so a round trip loses detail, and an XML body is split into HTML or XML by sniffing its
 * leading bytes.
 */
package ifs.fnd.connect.process;

import ifs.enumeration.BodyTypesEnumeration;
import ifs.fnd.connect.xml.XMLUtil;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public abstract class ConnectMessage
{
   /**
    * Only HTML, TEXT, XML and JSON count as text (see isText), and UNKNOWN maps to no body type at
    * all.
    */
   public enum Type
   {
      BIN,
      PDF,
      ZIP,
      BMP,
      JPEG,
      MSDOC,
      XLS,
      XML,
      HTML,
      TEXT,
      UNKNOWN,
      JSON,
      TIFF,
      GZIP
   }
   protected final String id;
   protected String name;
   protected Type type;
   protected String contentType;
   protected byte[] data;

   /**
    * getParameter yields an empty string for an absent key rather than null.
    */
   protected HashMap<String, String> parameterMap = new HashMap<>();

   protected ConnectMessage(String id)
   {
      this.id = id;
   }

   public String getId() { return id; }
   public String getName()
   {
      return name;
   }

   public Type getType()
   {
      return type;
   }

   public BodyTypesEnumeration.Enum getBodyType()
   {
      return convertType(type);
   }

   public boolean isText()
   {
      return isText(type);
   }

   public String getContentType()
   {
      return contentType;
   }

   public byte[] getData()
   {
      return data;
   }

   @Override
   public String toString()
   {
      // The payload passes through MessageProcessor.replaceInvalidCharacters first, and the
      // literal NULL marks a message without bytes.
      return "[T:" + type + ",CT:" + contentType + ",F:" + name + "]:" + (data == null? "NULL": "\n" + MessageProcessor.replaceInvalidCharacters(data));
   }

   /**
    * A null payload counts as zero bytes.
    */
   int getSize() { return data == null ? 0: data.length; }
   public String getParameter(String key)
   {
      if(parameterMap.containsKey(key))
         return parameterMap.get(key).toString();
      else
         return "";
   }
   /**
    * Returns the live map, not a copy, so a caller's changes are seen by getParameter.
    */
   public Map getParameters() { return this.parameterMap; }

   /**
    * Re-detects from the current data. A caller that declared BIN keeps BIN when the bytes only
    * look like HTML, TEXT or XML, so a declared binary payload is not reclassified as text. Any
    * other detected result replaces the given type, including null.
    */
   protected Type detectType(Type type, final Logger log)
   {
      Type newType = detectType(data, log);
      if (type == Type.BIN && (newType == Type.HTML || newType == Type.TEXT || newType == Type.XML))
         return type;
      return newType;
   }

   protected Type detectType(final byte[] bytes, final Logger log)
   {
      return detectType(bytes, id, name, log);
   }

   protected final void debugData(final Logger log)
   {
      if (log.debug) {
         if (data != null) {
            // Shows at most the first 100 bytes, both as a string in the platform charset and as a
            // comma list of unsigned values, with "..." marking truncation.
            byte[] toShow = data.length < 100 ? data : Arrays.copyOf(data, 100);
            StringBuilder buf = new StringBuilder();
            buf.append("\nCreating data for: '").append(new String(toShow));
            if (data.length > 100)
               buf.append("...");
            buf.append("'\n");
            boolean first = true;
            for (byte b : toShow) {
               if (!first)
                  buf.append(',');
               // Masking with 255 prints the unsigned value, e.g. byte -1 appears as 255.
               buf.append(b & 255);
               first = false;
            }
            if (data.length > 100)
               buf.append("...");
            log.debug(buf.toString(), new Object[0]);
         }
         else {
            log.debug("Data is null!", new Object[0]);
         }
      }
   }

   public static boolean isText(Type type)
   {
      // Detection never produces JSON, so a JSON type only arrives through convertType from a JSON
      // body type.
      return type == Type.HTML || type == Type.TEXT || type == Type.XML || type == Type.JSON;
   }

   /**
    * Every image, archive, Office and BIN type becomes BINARY, so converting back with the other
    * overload yields BIN, not the original type; UNKNOWN and null both give null.
    */
   static BodyTypesEnumeration.Enum convertType(Type type)
   {
      if (type == null)
         return null;
      switch (type) {
         case ZIP:
         case BMP:
         case JPEG:
         case TIFF:
         case MSDOC:
         case XLS:
         case GZIP:
         case BIN:
            return BodyTypesEnumeration.BINARY;
         case PDF:
            return BodyTypesEnumeration.PDF;
         case XML:
            return BodyTypesEnumeration.XML;
         case HTML:
         case TEXT:
            return BodyTypesEnumeration.TEXT;
         case JSON:
            return BodyTypesEnumeration.JSON;
         case UNKNOWN:
            return null;
         default:
            throw new AssertionError("Unrecognized body type " + type);
      }
   }

   /**
    * A null body type gives UNKNOWN. An XML body becomes HTML when its leading bytes open an html
    * tag, otherwise XML.
    */
   static Type convertType(BodyTypesEnumeration.Enum bodyType, byte[] data)
   {
      if (bodyType == null)
         return Type.UNKNOWN;
      switch (bodyType) {
         case BINARY:
            return Type.BIN;
         case TEXT:
            return Type.TEXT;
         case PDF:
            return Type.PDF;
         case XML:
            return isHtml(data) ? Type.HTML : Type.XML;
         case JSON:
            return Type.JSON;
         default:
            throw new AssertionError("Unrecognized body type " + bodyType);
      }
   }

   /**
    * Skips up to 100 leading bytes valued 1 to 32, then needs at least 11 remaining bytes starting
    * with a case-insensitive "<html". Example: two spaces then "<HTML><body>" is 14 bytes; the
    * skip stops at index 2, 2 < 4 holds, so it matches. A zero byte ends the skip early.
    */
   private static boolean isHtml(final byte[] bytes)
   {
      if (bytes == null)
         return false;
      int i;
      for (i = 0; i < 100 && i < bytes.length && bytes[i] <= 32 && bytes[i] > 0; ++i) { }
      return i < bytes.length - 10 && (char) bytes[i] == '<' && isChar(bytes[i + 1], 'h') && isChar(bytes[i + 2], 't') && isChar(bytes[i + 3], 'm') && isChar(bytes[i + 4], 'l');
   }

   /**
    * Case-insensitive match of one byte against ch.
    */
   private static boolean isChar(byte b, char ch)
   {
      char lower = Character.toLowerCase(ch);
      char upper = Character.toUpperCase(ch);
      return (char) b == lower || (char) b == upper;
   }

   /**
    * TEXT from doDetectType is promoted to XML when XMLUtil.isXML accepts the bytes; every other
    * result, including null, passes through unchanged.
    */
   static Type detectType(final byte[] bytes, final String id, final String name, final Logger log)
   {
      Type detType = doDetectType(bytes, id, name, log);
      return detType == Type.TEXT && XMLUtil.isXML(bytes) ? Type.XML : detType;
   }
   
   private static Type doDetectType(final byte[] bytes, final String id, final String name, final Logger log)
   {
      if (log.debug)
         log.debug("Trying to detect media type of Message [&1/&2]:\n&3\n", new Object[]{id, name, MessageProcessor.replaceInvalidCharacters(bytes)});
      if (bytes == null)
         return null;
      try (InputStream is = TikaInputStream.get(bytes)) {
         Detector detector = TikaConfig.getDefaultConfig().getDetector();
         MediaType mediaType = detector.detect(is, new Metadata());
         if (log.debug)
            log.debug("Detected Media Type of Message [&1/&2] is [&3]:\n&4\n", new Object[]{id, name, mediaType, MessageProcessor.replaceInvalidCharacters(bytes)});
         MediaType baseType = mediaType.getBaseType();
         String mainType = mediaType.getType();
         String subType = mediaType.getSubtype();
         if (log.debug)
            log.debug("Base type [&1], Type [&2], Sub-Type [&3]", new Object[]{debugMediaType(baseType), mainType, subType});
         // Each check returns, so earlier checks win. Base types are compared by identity with
         // Tika's constants, with the type and subtype strings as the fallback.
         if (baseType == MediaType.TEXT_PLAIN || "text".equals(mainType) && "plain".equals(subType))
            return Type.TEXT;
         // Any subtype xml, e.g. text/xml, becomes XML here, before the HTML and generic text
         // checks.
         if (baseType == MediaType.APPLICATION_XML || "xml".equals(subType))
            return Type.XML;
         if (baseType == MediaType.TEXT_HTML || "text".equals(mainType) && "html".equals(subType))
            return Type.HTML;
         if ("application".equals(mainType) && "pdf".equals(subType)) // Maybe APPLICATION_PDF ?
            return Type.PDF;
         if ("application".equals(mainType) && "gzip".equals(subType))
            return Type.GZIP;
         if ("jpeg".equals(subType)) // Maybe IMAGE_JPEG ?
            return Type.JPEG;
         if ("tiff".equals(subType))
            return Type.TIFF;
         if ("image".equals(mainType) && ("bmp".equals(subType) || "x-bmp".equals(subType) || "x-ms-bmp".equals(subType)))
            return Type.BMP;
         if ("msword".equals(subType) // Word
             || "vnd.openxmlformats-officedocument.wordprocessingml.document".equals(subType) // Word 2007
         )
            return Type.MSDOC;
         if ("vnd.ms-excel".equals(subType) // Excel
             || "vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(subType) // Excel 2007
         )
            return Type.XLS;
         if (baseType == MediaType.APPLICATION_ZIP || "application".equals(mainType) && "zip".equals(subType))
            return Type.ZIP;
         // application/octet-stream, Tika's fallback for unrecognized bytes, maps to BIN.
         if (baseType == MediaType.OCTET_STREAM) {
            return Type.BIN;
         }
         // Any other text type, e.g. text/csv, falls back to TEXT only after the XML and HTML
         // checks above.
         if ("text".equals(mainType)) {
            return Type.TEXT;
         }
         if (Str.isEmpty(mainType)) {
            return Type.BIN;
         }

         if ("application".equals(mainType) && ("x-tika-ooxml".equals(subType) || "x-tika-msoffice".equals(subType))) {
            // Generic Office container: detect again with the file name to tell Word and Excel apart
            TikaConfig tika = new TikaConfig();
            Metadata metadata = new Metadata();
            // Without a file name there is no hint, so the container stays BIN. With a name, any
            // result other than Word or Excel gives null.
            if (name != null) {
               metadata.set("resourceName", name);  // hint for the detector
               MediaType newMediaType = tika.getDetector().detect(is, metadata);  
               String newSubType = newMediaType.getSubtype();
               if ("msword".equals(newSubType) || "vnd.openxmlformats-officedocument.wordprocessingml.document".equals(newSubType)) {
                  return Type.MSDOC;
               }
               if ("vnd.ms-excel".equals(newSubType) || "vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(newSubType)) {
                  return Type.XLS;
               }
               return null;
            }
            else {
               return Type.BIN;
            }
         }
         // Unmatched media types yield null, as do null bytes and the failures caught below, so
         // callers must handle a null Type.
         return null;
      } catch (RuntimeException | IOException | TikaException e) {
         // Errors from the detector or the stream are logged and turned into null rather than
         // propagated.
         log.error(e, "Error while trying to detect media type of message [&1]", new Object[]{id});
         return null;
      }
   }

   /**
    * Names the MediaType constants for the debug line and uses toString for any other value.
    */
   private static String debugMediaType(MediaType type)
   {
      if (type == MediaType.APPLICATION_XML)
         return "APPLICATION_XML";
      if (type == MediaType.APPLICATION_ZIP)
         return "APPLICATION_ZIP";
      if (type == MediaType.OCTET_STREAM)
         return "OCTET_STREAM";
      if (type == MediaType.TEXT_HTML)
         return "TEXT_HTML";
      if (type == MediaType.TEXT_PLAIN)
         return "TEXT_PLAIN";
      return type.toString();
   }
}
