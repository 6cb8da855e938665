/*
 * Converts a stored container of a given relation between schema versions, one version step at a
 * time. Only DRIVE.LINK and DRIVE.REVISION have step rules, and other relations come back
 * unchanged.
 */
package com.jalretia.modules.drive.server;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.utils.DeepCopy;

public class DriveMigration
{
  public static Container migrate(Container object, String relation, int fromVersion, int toVersion)
  {
    if (fromVersion == toVersion)
    {
      return object;
    }

    switch (relation)
    {
      case "DRIVE.REVISION":
        object = fixRevision(object, fromVersion, toVersion);
        break;
      case "DRIVE.LINK":
        object = fixLink(object, fromVersion, toVersion);
        break;
    }

    // Recursion moves one version toward toVersion per call. For DRIVE.LINK from 1 to 3,
    // fixLink(1,3) adds public=false, then fixLink(2,3) changes nothing, then from==to returns.
    return migrate(object, relation, (fromVersion < toVersion ? fromVersion + 1 : fromVersion - 1), toVersion);
  }

  private static Container fixLink(Container object, int fromVersion, int toVersion)
  {
    // Rules compare the current step with the final target, not the next version. Going 3 to 1,
    // only the 2-to-1 step removes public.
    if (fromVersion == 2 && toVersion < 2)
    {
      Container result = DeepCopy.cloneContainer(object);
      result.remove("public");
      ZELog.drive.warn(String.format("Removed %s field while migrating from %s to %s", "public", fromVersion, toVersion));
      return result;
    }
    else if (fromVersion == 1 && toVersion > 1)
    {
      Container result = DeepCopy.cloneContainer(object);
      if (!result.has("public"))
      {
        result.putBoolean("public", false);
      }
      ZELog.drive.warn(String.format("Added field %s while migrating from %s to %s", "public", fromVersion, toVersion));
      return result;
    }

    return object;
  }

  private static Container fixRevision(Container object, int fromVersion, int toVersion)
  {
    if (fromVersion == 2 && toVersion > 2)
    {
      // A revision with a version field and size -1 is dropped. The remaining steps then run on
      // the empty container.
      if (object.has("version") && object.getLong("size") == -1)
      {
        ZELog.drive.warn(String.format("Removed node revision while migrating from %s to %s", fromVersion, toVersion));
        return new ContainerImpl();
      }
    }

    return object;
  }
}
