/*
 * Stores guest access resources and the anonymous tokens issued for them as encoded containers in
 * two named stores of the cluster accessor. start registers both stores before anything else uses
 * them. Reads go through found, which turns any lookup failure into a NoSuchElementException that
 * names the item, and then through the matching decoder. Removing a resource also scans the token
 * store and deletes each token that is not flagged deleted and whose access names that resource.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.entities.AccessResource;
import com.jalretia.modules.auth.entities.AnonymousAccess;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.DataStoreFactory;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps the access resources guests can be let into, and the anonymous tokens issued for them,
 * each token with the access it was issued for: two stores of the config store, so that every
 * server of the config cluster reads them.
 */
@Singleton
public class AnonymousClusterService implements Service {

  /**
   * Store names that every server of the config cluster uses to find this data; a different name
   * would address a different store.
   */
  private static final String ACCESS_RESOURCES = "auth_access_resources";
  private static final String TOKENS = "auth_anonymous_tokens";

  private final ClusterServiceAccessor clusterServiceAccessor;
  private final DataStoreFactory dataStoreFactory;
  private final AccessResource.Encoder accessResourceEncoder;
  private final AccessResource.Decoder accessResourceDecoder;
  private final AnonymousAccess.Encoder anonymousAccessEncoder;
  private final AnonymousAccess.Decoder anonymousAccessDecoder;

  @Inject
  public AnonymousClusterService(
      ClusterServiceAccessor clusterServiceAccessor,
      DataStoreFactory dataStoreFactory,
      AccessResource.Encoder accessResourceEncoder,
      AccessResource.Decoder accessResourceDecoder,
      AnonymousAccess.Encoder anonymousAccessEncoder,
      AnonymousAccess.Decoder anonymousAccessDecoder) {
    this.clusterServiceAccessor = clusterServiceAccessor;
    this.dataStoreFactory = dataStoreFactory;
    this.accessResourceEncoder = accessResourceEncoder;
    this.accessResourceDecoder = accessResourceDecoder;
    this.anonymousAccessEncoder = anonymousAccessEncoder;
    this.anonymousAccessDecoder = anonymousAccessDecoder;
  }

  /**
   * The stores stay registered when the service stops, so the guest links outlive a restart of it.
   */
  @Override
  public void start() throws ServiceStartException {
    // Both stores are built by the same factory. The other methods address them by name, so this
    // must run first.
    clusterServiceAccessor.registerStore(ACCESS_RESOURCES, dataStoreFactory);
    clusterServiceAccessor.registerStore(TOKENS, dataStoreFactory);
  }

  @Override
  public void stop() {
  }

  /**
   * Any failure of the lookup, whatever its cause, becomes NoSuchElementException("<what> <id> not
   * found"), and the cause is not kept. For example, found(TOKENS, "Token", "t1") fails with
   * "Token t1 not found".
   */
  private Try<Container> found(String scope, String what, String id) {
    return Try.of(() -> clusterServiceAccessor.getContainerValue(scope, id))
        .mapError(err -> new NoSuchElementException(what + " " + id + " not found"));
  }

  public Try<AccessResource> getAccessResource(String resourceId) {
    // A decoding error surfaces as the decoder's own failure, not as not found.
    return found(ACCESS_RESOURCES, "Access resource", resourceId).flatMap(accessResourceDecoder::decode);
  }

  public Try<Void> addAccessResource(AccessResource accessResource) {
    return Try.of(() -> {
      // Keyed by the resource's id; any exception from encoding or storing becomes the returned
      // failure.
      clusterServiceAccessor.set(ACCESS_RESOURCES, accessResource.getId(), accessResourceEncoder.encode(accessResource));
      return null;
    });
  }

  /**
   * The tokens issued for the resource go with it.
   */
  public Try<Void> removeAccessResource(String resourceId) {
    // A missing resource fails here, before anything is deleted.
    return found(ACCESS_RESOURCES, "Access resource", resourceId)
        .map(removed -> {
          clusterServiceAccessor.delete(ACCESS_RESOURCES, resourceId);
          // The filter runs on each stored record: records flagged deleted are skipped, and a
          // record matches when its value container carries this resource id.
          Iterator<Pair<String, Container>> tokens = clusterServiceAccessor.query(TOKENS,
              record -> !record.optBoolean("deleted", false)
                  && resourceId.equals(record.getContainer("value").getString(AnonymousAccess.ACCESS_RESOURCE_ID)));
          while (tokens.hasNext()) {
            clusterServiceAccessor.delete(TOKENS, tokens.next().getKey());
          }
          return null;
        });
  }

  /**
   * A token that cannot be kept throws, as a failed storage does.
   */
  public boolean addToken(TokenInformation tokenInformation, AnonymousAccess anonymousAccess) {
    // getOrThrow rethrows the failure, so this returns true or throws and never returns false.
    return Try.of(() -> {
      clusterServiceAccessor.set(TOKENS, tokenInformation.tokenId(), anonymousAccessEncoder.encode(anonymousAccess));
      return true;
    }).getOrThrow();
  }

  public Try<AnonymousAccess> getToken(String tokenId) {
    // Looks the token up under its tokenId, the key addToken stores it with.
    return found(TOKENS, "Token", tokenId).flatMap(anonymousAccessDecoder::decode);
  }
}
