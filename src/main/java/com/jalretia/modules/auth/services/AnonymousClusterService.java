package com.jalretia.modules.auth.services;

import com.jalretia.lib.Try;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.entities.AccessResource;
import com.jalretia.modules.auth.entities.AnonymousAccess;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the access resources guests can be let into, and the anonymous tokens issued for them,
 * each token with the access it was issued for.
 */
@Singleton
public class AnonymousClusterService implements Service {

  private final Map<String, AccessResource>  mAccessResources = new ConcurrentHashMap<>();
  private final Map<String, AnonymousAccess> mTokens = new ConcurrentHashMap<>();

  @Inject
  public AnonymousClusterService() {
  }

  @Override
  public void start() throws ServiceStartException {
  }

  @Override
  public void stop() {
  }

  private static <T> Try<T> found(T value, String what, String id) {
    return Try.fromOptional(Optional.ofNullable(value))
        .mapError(err -> new NoSuchElementException(what + " " + id + " not found"));
  }

  public Try<AccessResource> getAccessResource(String resourceId) {
    return found(mAccessResources.get(resourceId), "Access resource", resourceId);
  }

  public Try<Void> addAccessResource(AccessResource accessResource) {
    return Try.of(() -> {
      mAccessResources.put(accessResource.getId(), accessResource);
      return null;
    });
  }

  /**
   * The tokens issued for the resource go with it.
   */
  public Try<Void> removeAccessResource(String resourceId) {
    return found(mAccessResources.remove(resourceId), "Access resource", resourceId)
        .map(removed -> {
          mTokens.values().removeIf(access -> access.getAccessResourceId().equals(resourceId));
          return null;
        });
  }

  public boolean addToken(TokenInformation tokenInformation, AnonymousAccess anonymousAccess) {
    mTokens.put(tokenInformation.tokenId(), anonymousAccess);
    return true;
  }

  public Try<AnonymousAccess> getToken(String tokenId) {
    return found(mTokens.get(tokenId), "Token", tokenId);
  }
}
