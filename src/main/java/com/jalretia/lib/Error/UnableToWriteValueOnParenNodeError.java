/*
 * Error with the UNABLE_TO_WRITE_VALUE_ON_PARENT_NODE code, storing the node name under detail
 * "name".
 */
package com.jalretia.lib.Error;

public class UnableToWriteValueOnParenNodeError extends ZxError {
    public UnableToWriteValueOnParenNodeError(String nodeName) {
        super( ErrorCodes.UNABLE_TO_WRITE_VALUE_ON_PARENT_NODE );
        setDetail("name", nodeName);
    }
}
