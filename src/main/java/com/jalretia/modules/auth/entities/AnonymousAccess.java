/*
 * Represents anonymous access to a stored resource: the resource id, the owning account and the
 * redirect URL, plus injected helpers used to build a login link. Instances come from
 * AnonymousAccessFactory through Guice assisted injection, which fills the three @Assisted strings
 * and injects the aggregator and the domain lookup. getUrl combines the owner's domain URL, the
 * LOGIN module endpoint and a page path into a link that carries the destination and the resource
 * id as query parameters. The Encoder stores only the three strings, and the Decoder rebuilds
 * through the factory so the helpers are injected again.
 */
package com.jalretia.modules.auth.entities;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.endpoints.EndpointsAggregator;
import com.jalretia.modules.auth.services.handlers.AccountDomainUrl;

import io.netty.handler.codec.http.QueryStringEncoder;

import javax.inject.Inject;

public class AnonymousAccess {
  public static final String ACCESS_RESOURCE_ID = "accessResourceId";
  public static final String ACCOUNT_ID_OWNER = "accountIdOwner";
  public static final String REDIRECT_URL = "redirectUrl";
  public static final String PAGE_PATH = "/page/";

  private final String accessResourceId;
  private final String accountIdOwner;
  private final String redirectUrl;
  private final EndpointsAggregator endpointsAggregator;
  private final AccountDomainUrl accountDomainUrl;

  @Inject
  public AnonymousAccess(
    @Assisted("accessResourceId") String accessResourceId,
    @Assisted("accountIdOwner") String accountIdOwner,
    @Assisted(REDIRECT_URL) String redirectUrl,
    EndpointsAggregator endpointsAggregator,
    AccountDomainUrl accountDomainUrl
  ) {
    this.accessResourceId = accessResourceId;
    this.accountIdOwner = accountIdOwner;
    this.redirectUrl = redirectUrl;
    this.endpointsAggregator = endpointsAggregator;
    this.accountDomainUrl = accountDomainUrl;
  }


  public String getRedirectUrl() {
    return redirectUrl;
  }

  public String getAccessResourceId() {
    return accessResourceId;
  }

  public String getAccountIdOwner() {
    return accountIdOwner;
  }

  public String getUrl() {
    String url = endpointsAggregator
      .computeEndpointModuleName("LOGIN", accountDomainUrl.get(accountIdOwner));
    url += PAGE_PATH;
    final QueryStringEncoder queryStringEncoder = new QueryStringEncoder(url);
    queryStringEncoder.addParam("destinationUrl", getRedirectUrl());
    queryStringEncoder.addParam("resourceId", getAccessResourceId());
    return queryStringEncoder.toString();
  }

  public static class Encoder implements com.jalretia.lib.Encoder<AnonymousAccess> {
    @Override
    public Container encode(AnonymousAccess object) {
      final Container container = new ContainerImpl();
      container.putString(ACCESS_RESOURCE_ID, object.getAccessResourceId());
      container.putString(ACCOUNT_ID_OWNER, object.getAccountIdOwner());
      container.putString(REDIRECT_URL, object.getRedirectUrl());
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<AnonymousAccess> {
    private final AnonymousAccessFactory factory;

    @Inject
    public Decoder(AnonymousAccessFactory factory) {
      this.factory = factory;
    }

    @Override
    public Try<AnonymousAccess> decode(Container object) {
      return Try.of(
        () -> factory.create(object.getString(ACCESS_RESOURCE_ID),
        object.getString(ACCOUNT_ID_OWNER),
        object.getString(REDIRECT_URL))
      );
    }
  }
}
