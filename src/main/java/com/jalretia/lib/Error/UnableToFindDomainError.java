/*
 * Error for a domain that cannot be found; it keeps the raw name for callers and also records it
 * as a detail.
 */
package com.jalretia.lib.Error;

public class UnableToFindDomainError extends ZxError {
    /**
     * Holds the argument exactly as given, including null.
     */
    private final String mDomain;

    /**
     * Returns null when the error was built with null, even though the detail shows "[null]".
     */
    public String getDomain() {
        return mDomain;
    }

    public UnableToFindDomainError(String domain) {
        super(ErrorCodes.UNABLE_TO_FIND_DOMAIN);
        mDomain = domain;
        setDetail("domain", (domain == null) ? "[null]" : domain);
    }

}
