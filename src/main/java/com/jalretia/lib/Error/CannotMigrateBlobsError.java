/*
 * Blocking error with the CANNOT_MIGRATE_BLOBS_ERROR code. It always sets two details: "info",
 * which holds a file path or is empty, and "stacktrace", which holds the cause rendered as a
 * string by ZEUtils.exceptionToString.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.File;

import java.util.Objects;

public class CannotMigrateBlobsError extends OperationBlockingError
    {
        public CannotMigrateBlobsError(Throwable fileException)
        {
          super(ErrorCodes.CANNOT_MIGRATE_BLOBS_ERROR);
          // Without a file, "info" is still set to an empty string, so the detail exists in every
          // case.
          setDetail("info", "");
          setDetail("stacktrace", ZEUtils.exceptionToString(fileException));
        }

        public CannotMigrateBlobsError(File file, Throwable fileException)
        {
            super(ErrorCodes.CANNOT_MIGRATE_BLOBS_ERROR);
            // A null file gives an empty "info". Otherwise the path gets a leading space, for
            // example "/data/x" becomes " /data/x".
            if( Objects.isNull(file) ) {
              setDetail("info", "");
            } else {
              setDetail("info", " " + file.getPath());
            }
            setDetail("stacktrace", ZEUtils.exceptionToString(fileException));
        }
    }
