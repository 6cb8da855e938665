/*
 * Error with the fixed BACKUP_IS_NOT_USING_S3_VOLUME code and no details.
 */
package com.jalretia.lib.Error;

public class BackupIsNotUsingAnS3VolumeError extends ZxError {

    public BackupIsNotUsingAnS3VolumeError() {
        super(ErrorCodes.BACKUP_IS_NOT_USING_S3_VOLUME);
    }
}
