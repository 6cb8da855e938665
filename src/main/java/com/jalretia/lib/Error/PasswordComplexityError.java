/*
 * Password complexity error that stores the given policy's description under the "policy" detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.auth.policies.PasswordPolicy;

public class PasswordComplexityError extends ZxError
{
  public PasswordComplexityError( PasswordPolicy passwordPolicy )
  {
    super( ErrorCodes.PASSWORD_COMPLEXITY_ERROR );
    setDetail( "policy", passwordPolicy.getDescription() );
  }
}
