/*
 * Keeps a thread-safe registry of one EndpointsBuilder per module name; register adds or replaces
 * an entry and unregister removes it. computeEndpointModuleName resolves the URL of a single
 * module for a given base URL. buildEndpoints walks every registered builder and returns one
 * nested container per module, holding its name, commercial name and URL. Registering the same
 * module again replaces the previous builder.
 */
package com.jalretia.modules.auth.endpoints;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilder;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilderAggreator;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

@Singleton
public class EndpointsAggregator implements EndpointsBuilderAggreator {
  private static final String KEY_NAME = "name";
  private static final String KEY_COMMERCIAL_NAME = "commercial_name";
  private static final String KEY_URLS = "urls";
  private final Map<String, EndpointsBuilder> mModuleEndpointsBuilders;

  @Inject
  public EndpointsAggregator() {
    // ConcurrentHashMap lets modules register or unregister while buildEndpoints iterates; that
    // iteration may or may not see those concurrent changes. It also rejects null module names and
    // null builders.
    mModuleEndpointsBuilders = new ConcurrentHashMap<>();
  }

  @Override
  public void register(String module, EndpointsBuilder builder) {
    mModuleEndpointsBuilders.put(module, builder);
  }

  @Override
  public void unregister(String module) {
    mModuleEndpointsBuilders.remove(module);
  }

  @Override
  public String computeEndpointModuleName(String module, String url) {
    final EndpointsBuilder endpointsBuilder = mModuleEndpointsBuilders.get(module);
    // An unregistered module name throws NoSuchElementException instead of returning null.
    if (Objects.isNull(endpointsBuilder)) {
      throw new NoSuchElementException("Cannot find any EndpointsBuilder for module " + module);
    }
    return endpointsBuilder.buildEndpoint(url);
  }

  @Override
  public Container buildEndpoints(@Nonnull String domainUrl) {
    final Container container = new ContainerImpl();
    mModuleEndpointsBuilders.forEach(
      (key, value) -> {
        final Container moduleContainer = new ContainerImpl();
        moduleContainer.putString(KEY_COMMERCIAL_NAME, value.getCommercialName());
        moduleContainer.putString(KEY_NAME, value.getName());
        moduleContainer.putString(KEY_URLS, value.buildEndpoint(domainUrl));
        container.putContainer(key, moduleContainer);
      }
    );
    return container;
  }
}
