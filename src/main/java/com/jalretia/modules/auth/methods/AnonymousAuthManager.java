/*
 * Grants guest access to a shared resource. The payload's user, optional password and resource id
 * are checked against the AccessResource from the cluster service. Success yields both a guest
 * token tied to the resource owner and an anonymous access object carrying the resource id, owner
 * and redirect URL.
 */
package com.jalretia.modules.auth.methods;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.AccessResource;
import com.jalretia.modules.auth.entities.AnonymousAccessFactory;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;
import com.jalretia.modules.auth.entities.httprequest.v1.AnonymousPayload;
import com.jalretia.modules.auth.entities.tokens.factories.JalretiaTokenFactory;
import com.jalretia.modules.auth.methods.entities.AuthManagerResponse;
import com.jalretia.modules.auth.services.AnonymousClusterService;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnonymousAuthManager extends AbsAuthManager {

  private static final AuthMethods METHOD = AuthMethods.anonymous();
  private final AnonymousClusterService anonymousClusterService;
  private final AnonymousAccessFactory anonymousAccessFactory;

  @Inject
  public AnonymousAuthManager(
      JalretiaTokenFactory jalretiaTokenFactory,
      AnonymousClusterService anonymousClusterService,
      AnonymousAccessFactory anonymousAccessFactory
  ) {
    super(jalretiaTokenFactory);
    this.anonymousClusterService = anonymousClusterService;
    this.anonymousAccessFactory = anonymousAccessFactory;
  }

  @Override
  public AuthMethods getMethod() {
    return METHOD;
  }

  @Nonnull
  @Override
  public Try<AuthManagerResponse> authenticate(AbstractAuthPayload authPayload, Context context, boolean createZimbraToken) {
    // The payload must be an AnonymousPayload; any other type throws ClassCastException here.
    AnonymousPayload anonymousPayload = (AnonymousPayload) authPayload;
    return this.performLoginForAccount(anonymousPayload.getUser(), anonymousPayload.getPassword(), anonymousPayload.getResourceId(), context);
  }

  private boolean checkPassword(final Password resourcePass, final Optional<String> requestPass) {
    // A resource whose password cannot be read is treated as having none, so any request passes,
    // with or without a password.
    if (Try.of(resourcePass::get).isFailure()) {
      return true;
    }
    if (!requestPass.isPresent()) {
      return false;
    }
    // An exception from the check counts as a mismatch.
    return Try.of(() -> resourcePass.check(requestPass.get())).getOrElse(() -> false);
  }

  @VisibleForTesting
  public Try<AuthManagerResponse> performLoginForAccount(String user, Optional<String> password, String resourceId, Context context) {
    // Any lookup failure is replaced by a generic message; the original cause is dropped.
    final Try<AccessResource> accessResource = anonymousClusterService.getAccessResource(resourceId);
    if(accessResource.isFailure()){
      return Try.failure(new RuntimeException("Resource doesn't exist."));
    }

    final AccessResource ar = accessResource.getOrThrow();
    if(this.checkPassword(ar.getPassword(), password)){
      // Token and access creation run inside Try.of, so an exception from
      // createTokenInformationForAnonymous or the access factory becomes a failed result rather
      // than propagating.
      return Try.of(() ->
          new AuthManagerResponse.AnonymousResponse(
              createTokenInformationForAnonymous(user,context,ar.getOwnerAccountId()),
              anonymousAccessFactory.create(ar.getId(),ar.getOwnerAccountId(),ar.getRedirectUrl()))
      );
    }
    return Try.failure(new RuntimeException("Wrong password."));
  }
}
