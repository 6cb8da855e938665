/*
 * Blocking error for a distribution list that cannot be found; a null name is recorded as
 * "[null]".
 */
package com.jalretia.lib.Error;

public class UnableToFindDistributionListError extends OperationBlockingError {
    public UnableToFindDistributionListError(String distList) {
        super(ErrorCodes.UNABLE_TO_FIND_DISTRIBUTION_LIST);
        setDetail("distList", (distList == null) ? "[null]" : distList);
    }
}
