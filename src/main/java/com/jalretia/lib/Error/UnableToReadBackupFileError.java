/*
 * Error for a backup file that cannot be read. All three constructors put the file text under the
 * "file" detail. The typed fields also keep the path and, when given, the backup entry id, so
 * handlers can recover them through the getters without parsing the detail string.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.Optional;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.modules.backup.v2.BackupItemId;

public class UnableToReadBackupFileError extends ZxError {

   /**
    * Empty when the error was built from a plain string.
    */
   private final Optional<AbsolutePath> mFilePath;
   /**
    * Set only by the constructor that takes an entry id.
    */
   private final Optional<BackupItemId> mEntryId;

   /**
    * Only the text form is known here, so both typed fields are left empty.
    */
   public UnableToReadBackupFileError(String file) {
      super(ErrorCodes.UNABLE_TO_READ_BACKUP_FILE);
      this.setDetail("file", file);
      mFilePath = Optional.empty();
      mEntryId = Optional.empty();
   }

   public UnableToReadBackupFileError(AbsolutePath path) {
      super(ErrorCodes.UNABLE_TO_READ_BACKUP_FILE);
      this.setDetail("file", path.toString());
      mFilePath = Optional.of(path);
      mEntryId = Optional.empty();
   }

   public Optional<AbsolutePath> getFilePath() {
      return mFilePath;
   }

   public Optional<BackupItemId> getEntryId() {
      return mEntryId;
   }

   public UnableToReadBackupFileError(AbsolutePath file, BackupItemId entryId) {
      super(ErrorCodes.UNABLE_TO_READ_BACKUP_FILE);
      this.setDetail("file", file.toString());
      mEntryId = Optional.of(entryId);
      mFilePath = Optional.of(file);
   }
}
