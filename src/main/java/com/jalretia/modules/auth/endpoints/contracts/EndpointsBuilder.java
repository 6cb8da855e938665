package com.jalretia.modules.auth.endpoints.contracts;

import com.jalretia.modules.core.services.versions.ServiceApiVersionRange;

import javax.annotation.Nonnull;

/**
 * Each module should define its own EndpointsBuilder and register it on the aggregator.
 */
public interface EndpointsBuilder {
  /**
   * Build module's endpoint url.
   *
   * @param domainUrl Base url of the server (eg: https://mail.example/)
   * @return Endpoint url (eg: https://mail.example/bulk)
   */
  String buildEndpoint(@Nonnull String domainUrl);

  /**
   * Get module simple name
   *
   * @return The module name
   */
  @Nonnull String getName();

  /**
   * Exposed by the aggregator under the commercial_name key.
   */
  @Nonnull String getCommercialName();

  /**
   * The aggregator does not read this when it builds endpoints.
   */
  ServiceApiVersionRange getMinMaxVersion();
}
