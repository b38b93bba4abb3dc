// Stand-in for the IFS vendor framework class ifs.fnd.util.IoUtil, written from its callers in IFS Connect.
package ifs.fnd.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Static file utilities.
 */
public final class IoUtil
{
   private IoUtil()
   {
   }

   public static void createParentDirectory(File file) throws IOException
   {
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null && !parent.isDirectory())
         Files.createDirectories(parent.toPath());
   }

   public static void writeFile(File file, byte[] data) throws IOException
   {
      createParentDirectory(file);
      Files.write(file.toPath(), data == null ? new byte[0] : data);
   }

   public static BufferedWriter newBufferedWriter(File file) throws IOException
   {
      createParentDirectory(file);
      return Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
   }
}
