/*
 * Reads Swift connection settings from a generic key-value container so that the client factory
 * can pass them straight to SwiftClient. Username, password, URL and the bulk-delete limit are
 * read directly. Every other setting becomes an empty Optional when its key is absent, so the
 * client only configures what is present. Enum settings are looked up by exact constant name.
 */
package com.tordara.jalretia.lib.vfs.swift;

import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.client.factory.AuthenticationMethodScope;

public class SwiftStoreDescriptor extends StoreDescriptor<SwiftStoreDescriptor> {

  public SwiftStoreDescriptor(IContainer container) {
    super(container, StoreType.SWIFT);
  }

  public String getUsername() {
    return mContainer.get("username");
  }

  public String getPassword() {
    return mContainer.get("password");
  }

  public String getUrl() {
    return mContainer.get("url");
  }

  public Optional<String> getTenantId() {
    if (mContainer.has("tenantId")) {
      return Optional.of(mContainer.get("tenantId"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getTenantName() {
    if (mContainer.has("tenantName")) {
      return Optional.of(mContainer.get("tenantName"));
    } else {
      return Optional.empty();
    }
  }

  public AuthenticationMethod getAuthenticationMethod() {
    // Defaults to BASIC when the key is absent; a stored name that matches no constant makes
    // valueOf throw IllegalArgumentException.
    return AuthenticationMethod.valueOf(mContainer.getOrDefault("authenticationMethod", "BASIC"));
  }

  public Optional<AuthenticationMethodScope> getAuthenticationMethodScope() {
    // Unlike the method, the scope has no default and is only set on the client when the key is
    // present; an unknown name throws in valueOf.
    if (mContainer.has("authenticationMethodScope")) {
      return Optional.of(
        AuthenticationMethodScope.valueOf(mContainer.get("authenticationMethodScope"))
      );
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getDomain() {
    if (mContainer.has("domain")) {
      return Optional.of(mContainer.get("domain"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getProxyHost() {
    if (mContainer.has("proxyHost")) {
      return Optional.of(mContainer.get("proxyHost"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<Integer> getProxyPort() {
    // The port is returned as the container yields it, without any string parsing.
    if (mContainer.has("proxyPort")) {
      return Optional.of(mContainer.get("proxyPort"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getProxyUsername() {
    if (mContainer.has("proxyUsername")) {
      return Optional.of(mContainer.get("proxyUsername"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getProxyPassword() {
    if (mContainer.has("proxyPassword")) {
      return Optional.of(mContainer.get("proxyPassword"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getPublicHost() {
    if (mContainer.has("publicHost")) {
      return Optional.of(mContainer.get("publicHost"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getPrivateHost() {
    if (mContainer.has("privateHost")) {
      return Optional.of(mContainer.get("privateHost"));
    } else {
      return Optional.empty();
    }
  }

  public Optional<String> getRegion() {
    if (mContainer.has("region")) {
      return Optional.of(mContainer.get("region"));
    } else {
      return Optional.empty();
    }
  }

  public int getMaxDeleteObjectsCount() {
    // This value bounds each bulk-delete POST and has no default here, unlike the authentication
    // method.
    return mContainer.get("maxDeleteObjectsCount");
  }

  /**
   * Equivalent to the constructor, which tags the descriptor with the SWIFT store type.
   */
  public static SwiftStoreDescriptor fromContainer(IContainer container) {
    return new SwiftStoreDescriptor(container);
  }
}
