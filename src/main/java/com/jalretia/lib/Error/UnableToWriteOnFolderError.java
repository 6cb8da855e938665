/*
 * Operation-critical error for a folder that cannot be written, storing the folder under detail
 * "folder"; the second constructor also passes the ZEOperation to the superclass.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToWriteOnFolderError extends OperationCriticalError
{
    public UnableToWriteOnFolderError(String folder) {
        super( ErrorCodes.UNABLE_TO_WRITE_ON_FOLDER );
        setDetail("folder", folder );
    }

    public UnableToWriteOnFolderError(ZEOperation zeOperation, String folder) {
        super( zeOperation, ErrorCodes.UNABLE_TO_WRITE_ON_FOLDER );
        setDetail("folder", folder );
    }
}
