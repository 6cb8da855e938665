/*
 * Error with the BLOBS_ARCHIVE_NOT_AVAILABLE_ERROR code, recording the given path under the
 * "value" detail.
 */
package com.jalretia.lib.Error;

public class BlobsArchiveNotAvailableError extends ZxError
{

    public BlobsArchiveNotAvailableError(String path)
    {
        super(ErrorCodes.BLOBS_ARCHIVE_NOT_AVAILABLE_ERROR);
        setDetail("value", path);
    }

}
