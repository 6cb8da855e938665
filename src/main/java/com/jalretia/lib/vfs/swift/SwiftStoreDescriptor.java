/*
 * Reads a Swift store's settings out of a Container by key. url, username, password and
 * maxDeleteObjectsCount are read directly, the two authentication enums are parsed by name, and
 * the other keys are wrapped in Optionals that stay empty when the key is absent. SwiftFSFactory
 * calls every getter here to build its client.
 */
package com.jalretia.lib.vfs.swift;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;

import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.client.factory.AuthenticationMethodScope;

/**
 * The settings of a Swift store. Each optional setting is empty when its key is absent, which
 * leaves it unset in the client.
 */
public class SwiftStoreDescriptor extends StoreDescriptor<SwiftStoreDescriptor>
{
  public SwiftStoreDescriptor(Container container)
  {
    super(container, StoreType.SWIFT);
  }

  /**
   * Checks has first, so an absent key yields an empty Optional and never reaches getString.
   */
  private Optional<String> optional(String key)
  {
    return mContainer.has(key) ? Optional.of(mContainer.getString(key)) : Optional.<String>empty();
  }

  public String getUsername()
  {
    return mContainer.getString("username");
  }

  public String getPassword()
  {
    return mContainer.getString("password");
  }

  public String getUrl()
  {
    return mContainer.getString("url");
  }

  public Optional<String> getTenantId()
  {
    return optional("tenantId");
  }

  public Optional<String> getTenantName()
  {
    return optional("tenantName");
  }

  /**
   * BASIC when absent; otherwise the exact name of an AuthenticationMethod.
   */
  public AuthenticationMethod getAuthenticationMethod()
  {
    // valueOf is case-sensitive and throws IllegalArgumentException on an unknown name, so "basic"
    // fails where "BASIC" works.
    return AuthenticationMethod.valueOf(mContainer.optString("authenticationMethod", "BASIC"));
  }

  public Optional<AuthenticationMethodScope> getAuthenticationMethodScope()
  {
    // Parsed like the method, but an absent key leaves the scope empty instead of taking a
    // default.
    return mContainer.has("authenticationMethodScope")
      ? Optional.of(AuthenticationMethodScope.valueOf(mContainer.getString("authenticationMethodScope")))
      : Optional.<AuthenticationMethodScope>empty();
  }

  public Optional<String> getDomain()
  {
    return optional("domain");
  }

  public Optional<String> getProxyHost()
  {
    return optional("proxyHost");
  }

  public Optional<Integer> getProxyPort()
  {
    // Same presence check as the string options, read as an int when the key is there.
    return mContainer.has("proxyPort") ? Optional.of(mContainer.getInt("proxyPort")) : Optional.<Integer>empty();
  }

  public Optional<String> getProxyUsername()
  {
    return optional("proxyUsername");
  }

  public Optional<String> getProxyPassword()
  {
    return optional("proxyPassword");
  }

  public Optional<String> getPublicHost()
  {
    return optional("publicHost");
  }

  public Optional<String> getPrivateHost()
  {
    return optional("privateHost");
  }

  public Optional<String> getRegion()
  {
    return optional("region");
  }

  /**
   * The most paths one bulk delete request carries; there is no default.
   */
  public int getMaxDeleteObjectsCount()
  {
    // Read without a has check, unlike the optional settings.
    return mContainer.getInt("maxDeleteObjectsCount");
  }

  public static SwiftStoreDescriptor fromContainer(Container container)
  {
    return new SwiftStoreDescriptor(container);
  }
}
