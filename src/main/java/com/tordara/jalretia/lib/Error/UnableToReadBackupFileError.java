/*
 * Error for an unreadable backup file that always records the file as a "file" detail. Depending
 * on the constructor, it also keeps the typed path and an entry id as Optionals that callers can
 * inspect.
 */
package com.tordara.jalretia.lib.Error;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.AbsolutePath;

import java.util.Optional;

public class UnableToReadBackupFileError extends ZxError {

  private final Optional<AbsolutePath> mFilePath;

  private final Optional<String> mEntryId;

  /**
   * Only a string path is known here, so both Optionals stay empty.
   */
  public UnableToReadBackupFileError(String filePath) {
    super(ErrorCodes.UNABLE_TO_READ_BACKUP_FILE);
    setDetail("file", filePath);
    mFilePath = Optional.empty();
    mEntryId = Optional.empty();
  }

  public UnableToReadBackupFileError(AbsolutePath filePath) {
    super(ErrorCodes.UNABLE_TO_READ_BACKUP_FILE);
    setDetail("file", filePath.toString());
    mFilePath = Optional.of(filePath);
    mEntryId = Optional.empty();
  }

  public Optional<AbsolutePath> getFilePath() {
    return mFilePath;
  }

  public Optional<String> getEntryId() {
    return mEntryId;
  }

  public UnableToReadBackupFileError(AbsolutePath filePath, String entryId) {
    super(ErrorCodes.UNABLE_TO_READ_BACKUP_FILE);
    setDetail("file", filePath.toString());
    // Optional.of throws NullPointerException on a null entryId.
    mEntryId = Optional.of(entryId);
    mFilePath = Optional.of(filePath);
  }

}
