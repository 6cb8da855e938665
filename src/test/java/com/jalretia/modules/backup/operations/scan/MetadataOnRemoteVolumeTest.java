/*
 * Checks that updating an account's archive list with a limit of 2 removes the archive with the
 * earliest time, even when that archive is listed last.
 */
package com.jalretia.modules.backup.operations.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class MetadataOnRemoteVolumeTest
{
  private static String archive(int year, int month, int day)
  {
    // Every time is 10:00 in the system zone, so the archives differ only by day.
    return MetadataOnRemoteVolume.formatFileName("acc",
      LocalDateTime.of(year, month, day, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  @Test
  void theOldestArchiveByTimeIsTheOneRemoved()
  {
    Container backupFile = new ContainerImpl();
    backupFile.putListString("acc", Arrays.asList(archive(2024, 3, 5), archive(2024, 2, 20)));

    // Two archives are listed and a third is added under a limit of 2, so one must go: the
    // earlier-dated one, not the first in the list.
    assertEquals(Collections.singletonList(archive(2024, 2, 20)),
      MetadataOnRemoteVolume.updateBackupFile(backupFile, "acc", archive(2024, 3, 6), 2));
  }
}
