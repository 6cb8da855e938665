/*
 * Carries a guest login for one access resource and converts between it and a Container with the
 * keys user, password and resourceId. fromContainer and toContainer mirror each other, and the
 * password key is optional on both sides.
 */
package com.jalretia.modules.auth.entities.httprequest.v1;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;

import java.util.Optional;

/**
 * A login of a guest to an access resource, with the resource password when it has one.
 */
public class AnonymousPayload extends AbstractAuthPayload {

  public static final String USER = "user";
  public static final String PASSWORD = "password";
  public static final String RESOURCE_ID = "resourceId";

  private final Optional<String> password;
  private final String resourceId;

  public AnonymousPayload(String user, Optional<String> password, String resourceId) {
    super(user);
    this.password = password;
    this.resourceId = resourceId;
  }

  public static AnonymousPayload fromContainer(Container container) {
    // user and resourceId are read with getString. The password is read with optString defaulting
    // to null, so a missing password becomes an empty Optional.
    return new AnonymousPayload(
        container.getString(USER),
        Optional.ofNullable(container.optString(PASSWORD, null)),
        container.getString(RESOURCE_ID));
  }

  public Optional<String> getPassword() {
    return password;
  }

  public String getResourceId() {
    return resourceId;
  }

  @Override
  public AuthMethods getAuthMethod() {
    return AuthMethods.anonymous();
  }

  @Override
  public Container toContainer() {
    Container container = new ContainerImpl();
    container.putString(USER, getUser());
    // An absent password leaves the key out, which fromContainer reads back as empty.
    password.ifPresent(it -> container.putString(PASSWORD, it));
    container.putString(RESOURCE_ID, resourceId);
    return container;
  }
}
