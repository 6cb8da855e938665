/*
 * Subtype of UnableToAddAbqRuleError that differs only in its code,
 * UNABLE_TO_ADD_ABQ_FILTER_RULE_DUPLICATE_ORDER. It goes through the protected constructor, so the
 * same four details are recorded.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.mobile.abq.DeviceStatus;

import java.util.Optional;
import java.util.regex.Pattern;

public class UnableToAddAbqRuleDuplicateOrderError extends UnableToAddAbqRuleError
{
  public UnableToAddAbqRuleDuplicateOrderError( Pattern regex, DeviceStatus deviceStatus, long order, Optional<String> domainRef )
  {
    super( ErrorCodes.UNABLE_TO_ADD_ABQ_FILTER_RULE_DUPLICATE_ORDER, regex, deviceStatus, order, domainRef );
  }
}
