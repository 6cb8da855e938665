/*
 * Operation-blocking error for a remote host lacking free space; alongside the host, the required
 * and available byte counts are stored as strings built by TextUtils.bytesAsDisplayString.
 */
package com.jalretia.lib.Error;

import com.jalretia.utils.TextUtils;

public class UnavailableRemoteFreeSpaceError extends OperationBlockingError {

    public UnavailableRemoteFreeSpaceError(String host, long requiredSpace, long availableSpace) {
        super( ErrorCodes.REMOTE_FREE_SPACE_UNAVAILABLE );
        setDetail("host", host);
        setDetail("required", TextUtils.bytesAsDisplayString( requiredSpace ));
        setDetail("available", TextUtils.bytesAsDisplayString( availableSpace ));
    }
}
