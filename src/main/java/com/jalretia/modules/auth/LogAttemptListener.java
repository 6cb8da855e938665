/*
 * Callbacks for the outcomes of authentication and authorization attempts. Every method has an
 * empty default, so an implementation overrides only the events it cares about. Each call receives
 * the request context, a timestamp and, except for failed authentication, a non-null token.
 */
package com.jalretia.modules.auth;

import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;

import javax.annotation.Nonnull;

public interface LogAttemptListener {

  /**
   * A successful authentication also passes the method that was used.
   */
  default void logSuccessfulAuthentication(
      @Nonnull final TokenInformation token,
      final Context context,
      final long timestamp,
      final AuthMethods method
  ) {
  }

  /**
   * A failed authentication gets no token parameter, only the context, time and method.
   */
  default void logUnsuccessfulAuthentication(
      final Context context,
      final long timestamp,
      final AuthMethods method
  ) {

  }

  default void logSuccessfulAuthorization(
      @Nonnull final TokenInformation token,
      final Context context,
      final long timestamp
  ) {

  }

  /**
   * A failed authorization still receives the token whose use was refused.
   */
  default void logUnsuccessfulAuthorization(
      @Nonnull final TokenInformation token,
      final Context context,
      final long timestamp
  ) {
  }
}
