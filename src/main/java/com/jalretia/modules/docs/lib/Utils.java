package com.jalretia.modules.docs.lib;

/**
 * Helpers on document file names.
 */
public class Utils
{
  /**
   * The text after the last dot of a file name, or null when the name has none: "report.final.odt"
   * gives "odt", "README" and "notes." give null.
   */
  public static String getExtensionFromName(String fileName)
  {
    if (fileName == null)
    {
      return null;
    }
    int idx = fileName.lastIndexOf('.');
    if (idx == -1 || idx == fileName.length() - 1)
    {
      return null;
    }
    return fileName.substring(idx + 1);
  }
}
