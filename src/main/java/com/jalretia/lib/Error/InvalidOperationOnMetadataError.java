package com.jalretia.lib.Error;

/**
 * An error signalling an invalid operation on metadata.
 */
public class InvalidOperationOnMetadataError extends OperationBlockingError {
    /**
     * Initializes the error, setting the invalid path as detail.
     * @param path String representing the path that cannot be handled
     */
    public InvalidOperationOnMetadataError(String path) {
        super(ErrorCodes.INVALID_OPERATION_ON_METADATA);
        setDetail("path", path);
    }

    /**
     * Initializes the error, setting an empty path detail.
     */
    public InvalidOperationOnMetadataError() {
        super(ErrorCodes.INVALID_OPERATION_ON_METADATA);
        // The no-argument form still sets "path", to an empty string, so readers can rely on the
        // key being present.
        setDetail("path", "");
    }
}
