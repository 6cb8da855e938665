/*
 * Fallback strategy that accepts nothing: it reports no method, and every authentication attempt
 * yields a failed Try holding an AuthenticationError.
 */
package com.jalretia.modules.auth.methods;

import com.google.inject.Singleton;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;
import com.jalretia.modules.auth.entities.tokens.factories.JalretiaTokenFactory;
import com.jalretia.modules.auth.methods.entities.AuthManagerResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

@Singleton
public class NoAuthManager extends AbsAuthManager {

  @Inject
  public NoAuthManager(
      JalretiaTokenFactory jalretiaTokenFactory
  ) {
    super(jalretiaTokenFactory);
  }

  @Override
  @Nullable
  public AuthMethods getMethod() {
    // Null is the declared result, so callers matching on getMethod must handle it.
    return null;
  }

  @Override
  @Nonnull
  public Try<AuthManagerResponse> authenticate(AbstractAuthPayload authPayload, Context ctx, boolean loginWithAuthToken) {
    // The token factory passed to the base class is never used here.
    return Try.failure(new AuthenticationError());
  }
}
