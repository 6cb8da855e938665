/*
 * Validates and applies a change to the admin log directory property. onPreSet rejects a new path
 * that equals, contains or lies inside the old one. It then requires either an existing, writable,
 * listable, empty directory or one it can create, and shifts the numbered log files in the old
 * directory up by one. Any failure not already an InvalidValueForPropertyError is wrapped in one
 * naming the property. onPostSet takes property.get() as the new path and its argument as the old
 * one, and moves every entry of the old directory into the new one.
 */
package com.jalretia.modules.admin.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.DirectoryNotEmptyError;
import com.jalretia.lib.Error.InvalidAdminLogPathIsNotDirectoryError;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Error.PathDoesNotExistsAndCannotCreateError;
import com.jalretia.lib.Error.PathsMustDifferError;
import com.jalretia.lib.Error.UnableToAccessDirectoryError;
import com.jalretia.lib.Error.UnableToCompleteOperationPathMustBeRadableError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.admin.ZxAdminActivityLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

@Singleton
public class AdminLogPathListener implements PropertySetListener {
  private final ZxAdminActivityLogger mAdminActivityLogger;

  @Inject
  public AdminLogPathListener(ZxAdminActivityLogger adminActivityLogger) {
    mAdminActivityLogger = adminActivityLogger;
  }

  public String onPreSet(final Property property, final String newValue) throws
                                                                         InvalidValueForPropertyError {

  File path = new File(newValue, "x");
    path = path.getParentFile();
    try {
      final String oldPath = property.get();
      // Compared as whole path components, so equal paths and nested ones are both rejected, e.g.
      // old "/opt/log" with new "/opt/log/admin".
      if (isSameOrNested(oldPath, newValue)) {
        throw new PathsMustDifferError();
      }
      if (path.exists()) {
        if (!path.isDirectory()) {
          throw new InvalidAdminLogPathIsNotDirectoryError(path.getAbsolutePath());
        }
        if (!path.canWrite()) {
          throw new UnableToCompleteOperationPathMustBeRadableError();
        }
        // list() returns null when the directory cannot be read, which is reported separately from
        // a non-empty directory.
        String[] contents = path.list();
        if (contents == null) {
          throw new UnableToAccessDirectoryError(path.getAbsolutePath());
        }
        if (contents.length != 0) {
          throw new DirectoryNotEmptyError(path.getAbsolutePath());
        }
        // Renaming happens in the old directory, so onPostSet later moves the already shifted
        // files.
        renameOldLogFiles(oldPath);
      } else {
        // A missing directory is created; the emptiness check applies only to an existing one.
        if (!path.mkdirs()) {
          throw new PathDoesNotExistsAndCannotCreateError(path.getAbsolutePath());
        }
        renameOldLogFiles(oldPath);
      }
    }
    catch (InvalidValueForPropertyError e) {
      throw e;
    }
    catch (Exception e) {
      // Anything else, such as a SecurityException from the file checks, becomes the declared
      // error, with the original kept as its cause.
      InvalidValueForPropertyError newEx = new InvalidValueForPropertyError(property.info().name(), newValue);
      newEx.initCause(e);
      throw newEx;
    }

    return newValue;
  }

  /**
   * createDestDir is false, so each move needs the new directory to exist already, as onPreSet
   * ensures. A failed move is logged and the loop continues, so some files may stay behind in the
   * old directory.
   */
  public void onPostSet(final Property property, final String oldPath) {
    final File oldDir = new File(oldPath);
    final String newPath = property.get();
    final File newDir = new File(newPath);

    File[] fileArray = oldDir.listFiles();
    if (fileArray != null && fileArray.length > 0) {
      for (final File file : fileArray) {
        try {
          FileUtils.moveFileToDirectory(file, newDir, false);
          ZELog.admin.info("Moved " + file.getName() + " in " + newDir.getName());
        } catch (IOException e) {
          ZELog.admin.err(ZEUtils.exceptionToString(e));
          ZELog.admin.err("Couldn't move " + file.getName() + " in " + newDir.getName());
        }
      }
    }
  }

  private void renameOldLogFiles(String path) {
    final File dir = new File(path);
    if (!dir.isDirectory()) {
      return;
    }
    File[] fileArray = dir.listFiles();
    if (fileArray == null) {
      return;
    }

    final String currentLogFileName = mAdminActivityLogger.getCurrentLogFile().getName();

    // The selector matches entries whose names neither start with the current log file name nor
    // end in "report".
    fileArray = ZEArrayUtils.removeFromArray(fileArray, new ZEArrayUtils.Selector<File>() {
      @Override
      public boolean select(File o) {
        return !o.getName().startsWith(currentLogFileName)
                && !o.getName().endsWith("report");
      }
    });

    // Descending by numeric suffix, so ".10" is moved to ".11" before ".9" takes ".10".
    Arrays.sort(fileArray, new Comparator<File>() {
      @Override
      public int compare(File file, File file1) {
        // Arguments are swapped to sort in descending order. Names with no numeric suffix count as
        // 0 and so come last.
        return Integer.compare(suffixNumber(file1.getName()), suffixNumber(file.getName()));
      }
    });

    // Each rotated file gets the next number. With current name "admin.log", "admin.log.3" becomes
    // "admin.log.4", and a name with no dot or ending in "." becomes "admin.log.1". A non-numeric
    // suffix is logged and the file keeps its name.
    for (File file : fileArray) {
      final String oldFileName = file.getName();
      String newFileName = null;
      int index = oldFileName.lastIndexOf('.');
      if (index >= 0 && !oldFileName.endsWith(".")) {
        String suff = oldFileName.substring(index + 1);
        try {
          Integer n = Integer.parseInt(suff);
          newFileName = currentLogFileName + "." + (n + 1);
        } catch (NumberFormatException e) {
          ZELog.admin.err("File " + file.getAbsolutePath() + " not renamed. Bad suffix: " + suff);
        }
      } else {
        newFileName = currentLogFileName + ".1";
      }
      if (newFileName != null) {
        try {
          // Commons IO moveFile fails when the target already exists, which is why the descending
          // order matters.
          FileUtils.moveFile(file, new File(file.getParentFile(), newFileName));
          ZELog.admin.info("Renamed " + file.getName() + " in " + newFileName);
        } catch (IOException e) {
          ZELog.admin.err(ZEUtils.exceptionToString(e));
          ZELog.admin.err("Couldn't rename " + file.getName() + " in " + newFileName);
        }
      }
    }
  }

  private static int suffixNumber(String name) {
    try {
      // A name without a dot makes lastIndexOf return -1, so the whole name is parsed.
      return Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String dirPrefix(String p) {
    // The result always ends in a separator, so "/opt/log" and "/opt/logs" become "/opt/log/" and
    // "/opt/logs/", and neither is a prefix of the other.
    String abs = new File(p, "x").getParentFile().getAbsolutePath();
    return abs.endsWith(File.separator) ? abs : abs + File.separator;
  }

  private static boolean isSameOrNested(String a, String b) {
    String pa = dirPrefix(a);
    String pb = dirPrefix(b);
    // This is true when the paths are equal or when either directory lies inside the other.
    return pa.startsWith(pb) || pb.startsWith(pa);
  }
}
