/*
 * Sync-object error for a rule that could not be added. It stores the pattern text, device status,
 * order and domain as details. The protected constructor takes the code, so subclasses reuse the
 * same detail setup with a different code.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.mobile.abq.DeviceStatus;

import java.util.Optional;
import java.util.regex.Pattern;

public class UnableToAddAbqRuleError extends InvalidSyncObjectError
{
  protected UnableToAddAbqRuleError( ErrorCode errorCode, Pattern regex, DeviceStatus deviceStatus, long order, Optional<String> domainRef )
  {
    super( errorCode );
    setDetail( "regex", regex.pattern() );
    setDetail( "status", deviceStatus.toString() );
    setDetail( "order", order );
    // An absent domain is stored as an empty string, so the "domain" detail is always set.
    setDetail( "domain", domainRef.orElse( "" ) );
  }

  public UnableToAddAbqRuleError( Pattern regex, DeviceStatus deviceStatus, long order, Optional<String> domainRef )
  {
    this( ErrorCodes.UNABLE_TO_ADD_ABQ_FILTER_RULE, regex, deviceStatus, order, domainRef );
  }
}
