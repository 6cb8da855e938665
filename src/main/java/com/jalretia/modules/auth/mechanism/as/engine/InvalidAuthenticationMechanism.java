/*
 * A terminal chain link that always throws its stored exception. That is either a credential error
 * built from an email or a supplied exception, such as a wrong-server error.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.jalretia.modules.auth.exceptions.InvalidAuthenticationCredentialException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.mobile.v2.as.Context;

public class InvalidAuthenticationMechanism implements AuthenticationMechanism
{

  private final InvalidAuthenticationException mException;

  public InvalidAuthenticationMechanism(String email)
  {
    // Wraps the email in an InvalidAuthenticationCredentialException.
    this(new InvalidAuthenticationCredentialException(email));
  }

  public InvalidAuthenticationMechanism(InvalidAuthenticationException exception)
  {
    mException = exception;
  }

  @Override
  public Context authenticate()
    throws InvalidAuthenticationException
  {
    // The same exception instance is thrown on every call.
    throw mException;
  }

  @Override
  public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism)
  {
    //this class is used as last authenticator, used to end a chain
  }

  @Override
  public AuthenticationMechanism getFallback()
  {
    // Null marks the end of the chain for anything that walks the fallbacks.
    return null;
  }
}
