/*
 * Serves the SAML metadata document for whichever domain an incoming request resolves to. `handle`
 * sends only GET requests to `exposeSamlMetadata`, and every other method gets a not-found
 * response. That method finds the domain from the request by name or virtual host. It then loads
 * the domain's SAML properties from the repository and has the metadata factory encode them into
 * the response body. An unknown domain yields 404, and a repository failure is logged and yields
 * 500.
 */
package com.jalretia.modules.auth.services.handlers.saml;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.http.routing.netty.ApiHandler;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.handlers.saml.SamlPropertiesRepository;
import com.jalretia.modules.auth.services.saml.SamlPropertiesMetadataFactory;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ExposeSamlMetadataHandler implements ApiHandler {

  private final Provisioning provisioning;
  private final SamlPropertiesRepository samlPropertiesRepository;
  private final SamlPropertiesMetadataFactory samlPropertiesMetadataFactory;

  @Inject
  public ExposeSamlMetadataHandler(
      Provisioning provisioning,
      SamlPropertiesRepository samlPropertiesRepository,
      SamlPropertiesMetadataFactory samlPropertiesMetadataFactory
  ) {
    this.provisioning = provisioning;
    this.samlPropertiesRepository = samlPropertiesRepository;
    this.samlPropertiesMetadataFactory = samlPropertiesMetadataFactory;
  }

  @Override
  public HttpResponse handle(ApiRequest request) {
    HttpRequest httpRequest = request.getRequest();
    HttpMethod httpRequestMethod = httpRequest.method();
    HttpResponse httpResponse;
    // Netty's `HttpMethod.compareTo` compares method names, so a result of 0 means exactly GET;
    // HEAD, POST and the rest fall to not found.
    if (httpRequestMethod.compareTo(HttpMethod.GET) == 0) {
      httpResponse = exposeSamlMetadata(httpRequest);
    } else {
      httpResponse = HttpResponses.notFound();
    }
    return httpResponse;
  }

  private HttpResponse exposeSamlMetadata(HttpRequest httpRequest) {
    // The lookup works from the HTTP request itself; null means nothing matched, and the request
    // URI is logged so the failed lookup can be traced.
    Domain domain = ZEUtils.resolveDomainByNameOrVirtualHost(provisioning, httpRequest);
    if (Objects.isNull(domain)) {
      ZELog.auth.err(String.format("Domain not found for saml metadata request: %s", httpRequest.uri()));
      return HttpResponses.withStatus(HttpResponseStatus.NOT_FOUND);
    }
    // `byDomain` yields a `Try`. On success, `fold` chooses between two outcomes: encoding the
    // properties, which gives 200 with the metadata bytes as body and no extra headers, or 500
    // when encoding produces nothing; or `HttpResponses::notFound`. On failure, `getOrElse` logs
    // the full exception and answers 500.
    return samlPropertiesRepository.byDomain(domain.getName()).map(it -> it.fold(
        properties -> samlPropertiesMetadataFactory.create(properties)
                                                   .encodeMetadata()
                                                   .map(metadata -> HttpResponses.withContent(
                                                       HttpResponseStatus.OK,
                                                       Unpooled.wrappedBuffer(metadata.getBytes()),
                                                       Optional.empty()
                                                   ))
                                                   .orElse(HttpResponses.internalError()),
        HttpResponses::notFound
    )).getOrElse(err -> {
      ZELog.auth.err(Utils.exceptionToString(err));
      return HttpResponses.withStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
    });
  }
}
