/*
 * Blocking error, tied to an operation, for a store volume that cannot be checked; it records the
 * volume's name.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

import org.openzal.zal.StoreVolume;

public class UnableToCheckVolumeError extends OperationBlockingError {
    public UnableToCheckVolumeError(ZEOperation mOp, StoreVolume volume) {
        super(mOp, ErrorCodes.UNABLE_TO_CHECK_VOLUME);
        // volume is dereferenced here, so it must be non-null.
        setDetail("volume",volume.getName());
    }
}
