/*
 * Sync-object error for a filter rule that could not be deleted; it records the rule's regex
 * source and its domain.
 */
package com.jalretia.lib.Error;

import java.util.Optional;
import java.util.regex.Pattern;

public class UnableToDeleteAbqRuleError extends InvalidSyncObjectError {
    public UnableToDeleteAbqRuleError(Pattern regex, Optional<String> domainRef) {
        super(ErrorCodes.UNABLE_TO_DELETE_ABQ_FILTER_RULE);
        // pattern() returns the source text the regex was compiled from, so a rule compiled from
        // "a.*b" is recorded as "a.*b".
        setDetail("regex", regex.pattern());
        // domainRef must be a non-null Optional; when it is empty, an empty string is recorded so
        // the "domain" key is still set.
        setDetail("domain", domainRef.orElse(""));
    }
}
