package com.jalretia.modules.drive;

/**
 * Where the drive web client (zimlet) is deployed, under which names, and the client views a
 * public link opens for a file or a folder.
 */
public class DriveZimletConstants
{
  private static final String sZIMLET_PATH          = "/opt/zimbra/zimlets-deployed/";
  private static final String sZIMLET_NAME          = "com_jalretia_drive";
  private static final String sNG_ZIMLET_NAME       = "com_jalretia_drive_modern";
  private static final String sSTAGING_ZIMLET_NAME  = "com_jalretia_drive_staging";
  private static final String sREDIRECT_ITEM        = "/item/";
  private static final String sREDIRECT_FOLDER      = "/folder/";

  public String getDriveZimletPath()
  {
    return sZIMLET_PATH;
  }

  public String getDriveZimletName()
  {
    return sZIMLET_NAME;
  }

  public String getDriveNGZimletName()
  {
    return sNG_ZIMLET_NAME;
  }

  public String getDriveStagingZimletName()
  {
    return sSTAGING_ZIMLET_NAME;
  }

  public String getDriveZimletRedirectItem()
  {
    return sREDIRECT_ITEM;
  }

  public String getDriveZimletRedirectFolder()
  {
    return sREDIRECT_FOLDER;
  }
}
