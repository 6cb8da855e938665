/*
 * Error for a node whose value is already set, storing its name under "name".
 */
package com.jalretia.lib.Error;

public class ValueAlreadySetError extends ZxError {
    public ValueAlreadySetError(String nodeName) {
        super( ErrorCodes.VALUE_ALREADY_SET_ON_NODE );
        setDetail("name", nodeName);
    }
}
