/*
 * Reports an invalid search filter and keeps it as the "filter" detail.
 */
package com.jalretia.lib.Error;

public class InvalidSearchFilterError extends ZxError {
    public InvalidSearchFilterError(String filter) {
        super(ErrorCodes.INVALID_SEARCH_FILTER);
        setDetail("filter", filter);
    }
}
