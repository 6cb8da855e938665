/*
 * Stores server configuration snapshots as JSON files in the "server" subdirectory of a backup
 * directory. Each file is named "backup_" followed by its time in the dd_MM_yy#HH_mm_ss pattern.
 * Writing derives the name from a timestamp and delegates to LegacyBackupStoreWriter. Reading
 * either walks all snapshots, sending unreadable ones to an ExceptionReceiver, or picks the newest
 * snapshot not later than a given time. The name is the only record of a snapshot's time, so
 * writers and readers must share the pattern.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.UnableToReadConfigurationBackupFileError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterStartsWith;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.config.IteratorWrapper;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.Pair;
import org.openzal.zal.lib.Filter;

public class LegacyBackupStoreServerConfiguration
{

  private static final String DATE_FORMAT = "dd_MM_yy#HH_mm_ss";
  /**
   * This one formatter builds names in getFileName and parses them back in both read paths.
   */
  private static final DateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);

  private static final String CONFIGURATION_FILE = "backup_";

  private final Directory mBackupDir;

  public LegacyBackupStoreServerConfiguration(Directory backupDir)
  {
    mBackupDir = backupDir;
  }

  /**
   * Keeps names starting with "backup_", maps each to a future of (time in milliseconds,
   * container), then drops failed futures and unwraps the rest. The returned future fails only
   * when the directory listing fails; per-file problems go to exceptionReceiver.
   */
  public Future<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurationFiles(
      final ExceptionReceiver exceptionReceiver
  )
  {
    final Promise<Iterator<Pair<Long, Container>>, VfsError> future =
        new VfsPromise<Iterator<Pair<Long, Container>>>();

    final Iterator<File> configIterator;
    try {
      configIterator = new FilteredIterator<File>(
          new FilterStartsWith(CONFIGURATION_FILE),
          mBackupDir.resolveDirectory("server").fileIterator().syncAndGet()
      );
    } catch (VfsError vfsError) {
      return future.setFailure(vfsError);
    }

    final IteratorWrapper<File, Future<Pair<Long, Container>, Exception>> serverConfigIterator =
        new IteratorWrapper<File, Future<Pair<Long, Container>, Exception>>(
            configIterator,
            new IteratorWrapper.Mapper<File, Future<Pair<Long, Container>, Exception>>()
            {
              @Override
              public Future<Pair<Long, Container>, Exception> map(File configFile)
              {
                final Promise<Pair<Long, Container>, Exception> futureConfig =
                    new Promise<Pair<Long, Container>, Exception>(Exception.class);

                final String fileName = configFile.getName();

                try {
                  // replace strips every "backup_" in the name, not just the leading one.
                  final String datePart = fileName.replace(CONFIGURATION_FILE, "");
                  final ParsePosition position = new ParsePosition(0);
                  final Date date = sDateFormat.parse(datePart, position);
                  // parse with a ParsePosition returns null instead of throwing and stops early on
                  // trailing text. Both cases become a ParseException here, so a name with a
                  // suffix after the seconds field is rejected.
                  if (date == null || position.getIndex() != datePart.length()) {
                    throw new ParseException(datePart, position.getIndex());
                  }

                  final Future<Container, VfsError> futureRead = read(configFile);
                  // read(File) blocks until the file is read and parsed, so isSuccess() already
                  // reflects the real outcome.
                  if (futureRead.isSuccess()) {
                    futureConfig.setSuccess(new Pair<Long, Container>(
                        date.getTime(),
                        futureRead.awaitUninterruptibly().getNow()
                    ));
                  } else {
                    futureConfig.setFailure(futureRead.cause());
                  }
                } catch (ParseException e) {
                  // Configurations whose name does not match the date format
                  // [0-9]{2}_[0-9]{2}_[0-9]{2}#[0-9]{2}_[0-9]{2}_[0-9]{2} fail here
                  futureConfig.setFailure(e);
                }

                return futureConfig;
              }
            }
        );

    final FilteredIterator<Future<Pair<Long, Container>, Exception>> successfulFutureIterator =
        new FilteredIterator<Future<Pair<Long, Container>, Exception>>(
            new Filter<Future<Pair<Long, Container>, Exception>>()
            {
              @Override
              public boolean filterOut(Future<Pair<Long, Container>, Exception> itemInfo)
              {
                // A failed future has its cause handed to exceptionReceiver and is then filtered
                // out.
                if (itemInfo.isSuccess()) {
                  return false;
                }

                exceptionReceiver.continueAfterException(itemInfo.cause());
                return true;
              }

              @Override
              public void setChildFilter(Filter<Future<Pair<Long, Container>, Exception>> filter)
              {
              }
            },
            serverConfigIterator
        );

    return future.setSuccess(new IteratorWrapper<Future<Pair<Long, Container>, Exception>, Pair<Long, Container>>(
        successfulFutureIterator,
        new IteratorWrapper.Mapper<Future<Pair<Long, Container>, Exception>, Pair<Long, Container>>()
        {
          @Override
          public Pair<Long, Container> map(Future<Pair<Long, Container>, Exception> value)
              throws InterruptedException, ExecutionException
          {
            // Only successful futures, completed inside the mapper, reach this point, so get()
            // returns at once.
            return value.get();
          }
        }
    ));
  }

  /**
   * The formatter uses the JVM default time zone and stops at seconds. Two timestamps within the
   * same second therefore give the same name, and the second write targets the same file.
   */
  public static String getFileName(long timestamp)
  {
    return CONFIGURATION_FILE + sDateFormat.format(new Date(timestamp));
  }

  public Future<WriteInfo, VfsError> write(Container container, long timestamp)
  {
    final String fileName = this.getFileName(timestamp);

    final File configurationFile = mBackupDir.resolveDirectory("server").resolveFile(fileName);

    final LegacyBackupStoreWriter legacyBackupStoreWriter = new LegacyBackupStoreWriter(
        configurationFile);

    final byte[] bytes;
    try {
      bytes = new JSONObject(container).toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
      promise.setFailure(e);
      return promise;
    }

    return legacyBackupStoreWriter.write(bytes);
  }

  public Future<WriteInfo, VfsError> remove(String fileName)
  {
    final File configurationsFile = mBackupDir.resolveDirectory("server").resolveFile(fileName);
    final LegacyBackupStoreWriter legacyBackupStoreWriter = new LegacyBackupStoreWriter(
        configurationsFile
    );
    return
    legacyBackupStoreWriter.remove();
  }

  /**
   * Returns a successful empty ContainerImpl when no snapshot qualifies; only a directory listing
   * error fails it.
   */
  public Future<Container, VfsError> read(long timestamp)
  {
    try {
      // The second call lists and parses the directory again.
      if (getValidConfiguration(timestamp) != null) {
        return read(getValidConfiguration(timestamp));
      }
    } catch (VfsError vfsError) {
      return new VfsPromise<Container>().setFailure(vfsError);
    }
    VfsPromise<Container> future = new VfsPromise<Container>();
    future.setSuccess(new ContainerImpl());

    return future;
  }

  private Future<Container, VfsError> read(File configurationsFile)
  {
    final Promise<Container, VfsError> promise = new VfsPromise<Container>();
    try {
      final byte[] buffer = configurationsFile.readAll().get();
      final JSONObject jsonRoot = JsonUtils.readJSONObject(buffer);
      final Container rootContainer = ZEUtils.buildContainer(jsonRoot);

      promise.setSuccess(rootContainer);
    } catch (JSONException e) {
      // Malformed JSON is reported with the file's path; interruption and read errors pass through
      // unchanged.
      promise.setFailure(new UnableToReadConfigurationBackupFileError(configurationsFile.getPath()));
    } catch (InterruptedException e) {
      promise.setFailure(e);
    } catch (ExecutionException e) {
      promise.setFailure(e);
    }
    return promise;
  }

  /**
   * Keeps the file with the largest parsed time not above timestamp. With files at 100, 200 and
   * 300 and a timestamp of 250, 300 is skipped and 200 beats 100. Unparseable names are skipped,
   * and equal times keep the first file listed. Because selectedTime starts at 0, a time at or
   * before the epoch is never chosen. Returns null when nothing qualifies.
   */
  private File getValidConfiguration(long timestamp) throws VfsError
  {
    final Directory configurations = mBackupDir.resolveDirectory("server");
    Iterator<File> filesIterator =
        configurations.fileIterator().syncAndGet();
    long selectedTime = 0;
    File validFile = null;

    while (filesIterator.hasNext()) {
      File file = filesIterator.next();
      try {
        // replaceFirst takes a regex, but "backup_" has no special characters.
        final String datePart = file.getName().replaceFirst(CONFIGURATION_FILE, "");
        final ParsePosition position = new ParsePosition(0);
        final Date configDate = sDateFormat.parse(datePart, position);
        if (configDate == null || position.getIndex() != datePart.length()) {
          throw new ParseException(datePart, position.getIndex());
        }
        long configTime = configDate.getTime();
        if (configTime <= timestamp && configTime > selectedTime) {
          selectedTime = configTime;
          validFile = file;
        }
      } catch (ParseException e) {
        continue;
      }
    }
    return validFile;
  }

}
