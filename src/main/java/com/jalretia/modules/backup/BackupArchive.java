package com.jalretia.modules.backup;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.AbsolutePath;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import org.openzal.zal.lib.Clock;

/**
 * An archive the backup makes besides the items (LDAP dump, server customizations, chat ...):
 * build writes it into its directory of the backup as <prefix><date><suffix>, and the cleaner of
 * that directory removes the old ones by the same name pattern.
 */
public interface BackupArchive
{
  String DIRECTORY = "server";
  String SUFFIX    = ".tar.gz";

  /**
   * The format of the date in the archive names, e.g. 28_09_12#10_15_10.
   */
  static DateTimeFormatter getDefaultFormatter()
  {
    return DateTimeFormatter.ofPattern("dd_MM_yy'#'HH_mm_ss").withZone(ZEUtils.SYSTEM_DEFAULT_ZONE_ID);
  }

  /**
   * Writes the archive and gives its path.
   */
  AbsolutePath build() throws Exception;

  String getName();

  String getDesc();

  String getPrefix();

  default String getSuffix()
  {
    return SUFFIX;
  }

  /**
   * Directory of the backup the archive goes to.
   */
  default String getDirectory()
  {
    return DIRECTORY;
  }

  /**
   * A problem met while building that did not stop it; empty when there was none.
   */
  String getWarning();

  default String formatTime(Clock clock)
  {
    return getDefaultFormatter().format(Instant.ofEpochMilli(clock.now()));
  }

  default String formatFilename(Clock clock)
  {
    return getPrefix() + formatTime(clock) + getSuffix();
  }
}
