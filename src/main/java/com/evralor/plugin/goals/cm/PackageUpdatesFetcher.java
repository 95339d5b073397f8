package com.evralor.plugin.goals.cm;

import com.evralor.plugin.helpers.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Fetch Update Files from Packager and Apply locally.
 */
@Mojo(name = "CMPull")
public class PackageUpdatesFetcher extends CMBase {

  /** The mapping count. */
  static final int MAPPINGS_COUNT = 7;

  /** The date format. */
  static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

  /** The name prefix. */
  static final String PACKAGE_PREFIX = "exportedPackage_";

  /** The log extension. */
  static final String PACKAGE_LOG_EXTENSION = ".log";

  /** The package extension. */
  static final String PACKAGE_ZIP_EXTENSION = ".zip";

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.maven.plugin.Mojo#execute()
   */
  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {
    getLog().info("[INFO] Initiating Package Pull");
    FileOutputStream fileOutputStream = null;
    try {
      final String basicAuthToken =
          HttpUtils.getBasicAuthToken(getUser(), getPassword());
      // start packager
      final DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
      final Calendar cal = Calendar.getInstance();
      final String dateTime = dateFormat.format(cal.getTime());

      fileOutputStream =
          new FileOutputStream(getWorkFolder() + File.separator
              + PACKAGE_PREFIX + dateTime + PACKAGE_LOG_EXTENSION);
      HttpUtils.httpRequest(getBuildUrl(), basicAuthToken, "POST",
          fileOutputStream);
      fileOutputStream.close();

      // Fetch the packaged update
      final String filenameString =
          getWorkFolder() + File.separator + PACKAGE_PREFIX + dateTime
              + PACKAGE_ZIP_EXTENSION;
      fileOutputStream = new FileOutputStream(filenameString);

      HttpUtils.httpRequest(getFetchUrl(), basicAuthToken, "GET",
          fileOutputStream);
      getLog().info(
          "[INFO] Package Written to disk: [" + filenameString + "].");

      // process the file
      // Prepare Folders
      getLog().info("[INFO] Exporting package to disk: [" + filenameString + "].");
      final String folderDestination =
          filenameString.substring(0, filenameString.lastIndexOf("."));

      // Extract the file.
      extractZip(filenameString, folderDestination);
      getLog().info(
          "[INFO] Package Exported to disk: [" + filenameString + "].");

      // Replace the mapped source files and folders.
      getLog().info("[INFO] Replacing Source Files in: [" + getDestFolder() + "].");
      replaceContents(folderDestination, getDestFolder(), getFolderMappings());
      getLog().info("[INFO] Replaced Source Files");

      getLog().info(
          "[INFO] ------------------------------------------------------------------------");
      getLog().info("[INFO] EXPORT SUCCESS");
      getLog().info(
          "[INFO] ------------------------------------------------------------------------");
    } catch (final IOException e) {
      e.printStackTrace();
      throw new MojoExecutionException(
          "Caught an IO Exception during execution of CM packaging "
              + e.getMessage());
    } catch (final Exception e) {
      e.printStackTrace();
      throw new MojoFailureException(
          "An unexpected operation has failed during the CM packaging please check the logs "
              + e.getMessage());
    } finally {
      if (null != fileOutputStream) {
        try {
          fileOutputStream.close();
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Extract or unzip package file.
   * 
   * @param zipFile the zip file
   * @param outputFolder the output folder
   * @throws IOException Extract or unzip raises the I/O exception
   */
  private void extractZip(String zipFile, String outputFolder) throws IOException {
    final byte[] buffer = new byte[1024];
    // create output directory is not exists
    final File folder = new File(outputFolder);
    if (!folder.exists()) {
      folder.mkdir();
    }

    // get the zip file content
    try (ZipInputStream zis =
        new ZipInputStream(new FileInputStream(zipFile))) {
      // get the zipped file list entry
      ZipEntry ze = zis.getNextEntry();

      while (ze != null) {

        final String fileName = ze.getName();
        if (ze.isDirectory()) {
          final File directory =
              checkInsideFolder(folder, new File(outputFolder + File.separator + fileName), fileName);
          if (!directory.exists()) {
            directory.mkdir();
          }
        } else {

          final File newFile =
              checkInsideFolder(folder, new File(outputFolder + File.separator + fileName), fileName);

          getLog().info("[INFO] Unzipping: " + newFile.getAbsoluteFile());

          // create all non exists folders
          // else you will hit FileNotFoundException for compressed folder
          new File(newFile.getParent()).mkdirs();
          try (FileOutputStream fos = new FileOutputStream(newFile)) {
            int len;
            while ((len = zis.read(buffer)) > 0) {
              fos.write(buffer, 0, len);
            }
          }
        }
        ze = zis.getNextEntry();
      }
      zis.closeEntry();
    }
    getLog().info("[INFO] Completed Unzip");
  }

  /**
   * Ensures that a file resolved from a zip entry lies within the output folder.
   * 
   * @param folder the output folder
   * @param target the file resolved for the entry
   * @param entryName the name of the zip entry
   * @return the target file
   * @throws IOException if the entry resolves to a location outside the output folder
   */
  private static File checkInsideFolder(File folder, File target, String entryName)
      throws IOException {
    String base = folder.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    final String path = target.getCanonicalPath();
    if (!(path + File.separator).equals(base) && !path.startsWith(base)) {
      throw new IOException("Zip entry is outside of the target folder: " + entryName);
    }
    return target;
  }

  /**
   * Replace contents.
   * 
   * @param sourceFolder the source folder
   * @param destFolder the dest folder
   * @param folderMappings the folders to copy mapping
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void replaceContents(String sourceFolder, String destFolder, String folderMappings) throws IOException {
      String[] mappingStrings = folderMappings.split(";");
      for(int i = 0; i < mappingStrings.length; i++) {
          File destFile = new File(destFolder + File.separator + mappingStrings[i]);
          File sourceFile = new File(sourceFolder + File.separator + mappingStrings[i]);
          if( destFile.isDirectory() || sourceFile.isDirectory() ) {
              FileUtils.deleteDirectory(destFile);
              FileUtils.copyDirectory(sourceFile, destFile);
          } else {
              destFile.delete();
              FileUtils.copyFile(sourceFile, destFile);
          }
      }
  }
}
