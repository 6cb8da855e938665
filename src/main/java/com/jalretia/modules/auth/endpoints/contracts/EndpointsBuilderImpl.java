/*
 * A plain EndpointsBuilder whose URL logic is a function supplied at construction. The static
 * create helpers cover the common case, where the endpoint is the domain URL followed directly by
 * a fixed path. One helper takes the names from a ModuleName, the other takes them explicitly.
 */
package com.jalretia.modules.auth.endpoints.contracts;

import com.jalretia.lib.ModuleName;
import com.jalretia.modules.core.services.versions.ServiceApiVersionRange;

import java.util.function.Function;

import javax.annotation.Nonnull;

public class EndpointsBuilderImpl implements EndpointsBuilder {
  private final String mName;
  private final String mCommercialName;
  private final ServiceApiVersionRange mMinMaxVersion;
  private final Function<String, String> mBuildEndpoint;


  public static EndpointsBuilder create(ModuleName moduleName, String path, ServiceApiVersionRange versions) {
    return create(moduleName.getModuleName(), moduleName.getCommercialName(), path, versions);
  }
  public static EndpointsBuilder create(String name, String commercialName, String path, ServiceApiVersionRange versions) {
    return new EndpointsBuilderImpl(
      name,
      commercialName,
      versions,
      (domainUrl) -> String.format("%s%s", domainUrl, path)
    );
  }

  public EndpointsBuilderImpl(
    String name,
    String commercialName,
    ServiceApiVersionRange minMaxVersion,
    Function<String, String> buildEndpoint
  ) {
    mName = name;
    mCommercialName = commercialName;
    mMinMaxVersion = minMaxVersion;
    mBuildEndpoint = buildEndpoint;
  }

  @Override
  public String buildEndpoint(@Nonnull String domainUrl) {
    // The stored function decides the whole URL; no validation or normalisation happens here.
    return mBuildEndpoint.apply(domainUrl);
  }

  @Nonnull
  @Override
  public String getName() {
    return mName;
  }

  @Nonnull
  @Override
  public String getCommercialName() {
    return mCommercialName;
  }

  @Override
  public ServiceApiVersionRange getMinMaxVersion() {
    return mMinMaxVersion;
  }
}
