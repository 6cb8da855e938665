/*
 * Holds the classpath paths of the English localization property files, the base name of the user
 * bundle, and bundle paths for the drive, team and auth modules.
 */
package com.jalretia;

public interface ResourceConstants {

  public static final String STRING_PROPERTIES_FILE = "localization/strings_en.properties";
  public static final String BUNDLE_PROPERTIES_EN = "localization/user_en.properties";
  /**
   * This is a dotted base name with no locale or extension, unlike the slash-separated file paths
   * around it.
   */
  public static final String BUNDLE_PROPERTIES = "localization.user";

  /**
   * External modules translations
   */
  public static final String BUNDLE_DRIVE_PROPERTIES="localization/drive.com_jalretia_module_drive";
  public static final String BUNDLE_TEAM_PROPERTIES="localization/team.com_jalretia_module_chat_v3";
  public static final String BUNDLE_AUTH_PROPERTIES="localization/auth.com_jalretia_module_auth";

}
