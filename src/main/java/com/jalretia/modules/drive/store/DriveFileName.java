/*
 * Parses and rebuilds store file names made of five dash-separated parts, a dash, then either a
 * numeric version or the preview marker "p". fromName splits the text, rejoins the first five
 * parts into the id through composeUuid and reads the sixth part. toString writes the same form
 * back, so a parsed name round-trips.
 */
package com.jalretia.modules.drive.store;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DriveFileName
{
  private final String mUuid;
  private final int     mVersion;
  private final boolean mPreview;

  private final static String VERSION_SEPARATOR = "-";
  private final static String PREVIEW_SUFFIX = "p";

  public static DriveFileName fromName( String filename )
  {
    String[] fileNameSplitted = filename.split(Pattern.quote(VERSION_SEPARATOR));

    DriveFileName driveFileName;

    // Called before the sixth part is read, so a name with the wrong number of parts fails with
    // IllegalArgumentException rather than an index error.
    String uuid = composeUuid(fileNameSplitted);

    if(PREVIEW_SUFFIX.equals(fileNameSplitted[5]))
    {
      driveFileName = new DriveFileName(uuid);
    }
    else
    {
      // Example: "a-b-c-d-e-3" gives id "a-b-c-d-e" and version 3; a non-numeric sixth part makes
      // parseInt throw NumberFormatException.
      driveFileName = new DriveFileName(uuid, Integer.parseInt(fileNameSplitted[5]));
    }
    return driveFileName;
  }

  public DriveFileName(String uuid, int version)
  {
    this(uuid, version, false);
  }

  public DriveFileName(String uuid)
  {
    // Preview names carry no version, so -1 fills the field.
    this(uuid, -1, true);
  }

  private static String composeUuid( String[] fileNameSplitted )
  {
    if(fileNameSplitted.length != 5 + 1)
      throw new IllegalArgumentException("Wrong file name " + StringUtils.join(fileNameSplitted, VERSION_SEPARATOR));
    StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < 5; i++ )
    {
      if ( i > 0 )
      {
        sb.append(VERSION_SEPARATOR);
      }
      sb.append(fileNameSplitted[i]);
    }
    String uuidFromName = sb.toString();
    return uuidFromName.trim();
  }

  private DriveFileName(String uuid, int version, boolean preview)
  {
    mUuid = uuid;
    mVersion = version;
    mPreview = preview;
  }

  public String getUuid()
  {
    return mUuid;
  }

  public int getVersion()
  {
    return mVersion;
  }

  public boolean isPreview()
  {
    return mPreview;
  }

  @Override
  public String toString()
  {
    String filename;
    if(!isPreview())
      filename = mUuid + VERSION_SEPARATOR + getVersion();
    else
      filename = mUuid + VERSION_SEPARATOR + PREVIEW_SUFFIX;
    return filename;
  }
}
