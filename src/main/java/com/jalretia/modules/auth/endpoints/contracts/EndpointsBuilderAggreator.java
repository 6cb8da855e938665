package com.jalretia.modules.auth.endpoints.contracts;

import com.jalretia.lib.Container;

import javax.annotation.Nonnull;

/**
 * Aggregator of the endpoint builder. Each module should create and register its own EndpointsBuilder.
 */
public interface EndpointsBuilderAggreator {
  void register(String module, EndpointsBuilder builder);

  void unregister(String module);

  Container buildEndpoints(@Nonnull String domainUrl);

  /**
   * Throws NoSuchElementException if no builder is registered for module.
   */
  String computeEndpointModuleName(String module, String url);
}
