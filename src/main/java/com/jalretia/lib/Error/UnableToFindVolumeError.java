/*
 * Blocking error for a volume that cannot be found, with three constructors that all store the
 * identifier under "volumeID". A string or an int id records the value as given, without an
 * operation. The third form passes an operation to the parent and stores a volume name in the same
 * "volumeID" key.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToFindVolumeError extends OperationBlockingError{
    public UnableToFindVolumeError(String volumeID) {
        super(ErrorCodes.UNABLE_TO_FIND_VOLUME);
        setDetail("volumeID", volumeID);
    }
    public UnableToFindVolumeError(int volumeID) {
        super(ErrorCodes.UNABLE_TO_FIND_VOLUME);
        setDetail("volumeID", volumeID);
    }
    public UnableToFindVolumeError(ZEOperation op, String name) {
        super(op, ErrorCodes.UNABLE_TO_FIND_VOLUME);
        setDetail("volumeID", name);
    }
}
