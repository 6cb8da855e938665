/*
 * Holds an attribute value that failed validation, both in final fields read through the getters
 * and as details.
 */
package com.jalretia.lib.Error;

public class InvalidValueForAttributeError extends ZxError {
    private final String mAttributeName;
    private final String mValue;
    private final String mError;

    public String getAttribute() {
        return mAttributeName;
    }

    public String getValue() {
        return mValue;
    }

    public String getError() {
        return mError;
    }

    /**
     * Stores the attribute name under the "key" detail; the matching getter is getAttribute, and
     * the value and error text go to "value" and "error".
     */
    public InvalidValueForAttributeError(String attributeName, String value, String error) {
        super(ErrorCodes.INVALID_VALUE_FOR_ATTRIBUTE);
        this.mAttributeName = attributeName;
        this.mValue = value;
        this.mError = error;
        setDetail("value", value);
        setDetail("key", attributeName);
        setDetail("error", error);
    }
}
