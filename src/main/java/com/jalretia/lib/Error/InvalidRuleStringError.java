/*
 * Reports a bad rule string, recording the rule and the error text under "rule" and "error".
 */
package com.jalretia.lib.Error;

public class InvalidRuleStringError extends ZxError {
    public InvalidRuleStringError(String rule, String error) {
        super(ErrorCodes.INVALID_RULE_STRING);
        setDetail("rule", rule);
        setDetail("error", error);
    }
}
