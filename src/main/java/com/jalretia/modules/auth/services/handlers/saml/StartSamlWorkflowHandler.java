/*
 * Starts a SAML login for the domain named by the host of the `redirectUrl` query parameter. The
 * code resolves that domain and loads its SAML properties. It then hands OneLogin settings built
 * from those properties to `SSOAuthProcessor.login`, together with the redirect target. Each
 * failing step returns early: a missing parameter gives 404, an unparsable URL 400, an unknown
 * domain 404, a property lookup failure 500, a missing sign-on URL 400, and a processor failure
 * 500.
 */
package com.jalretia.modules.auth.services.handlers.saml;

import com.onelogin.saml2.settings.SettingsBuilder;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.http.routing.netty.ApiHandler;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.handlers.saml.SamlPropertiesRepository;
import com.jalretia.modules.auth.services.saml.AuthProcessorRequest;
import com.jalretia.modules.auth.services.saml.SSOAuthProcessor;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.auth.services.saml.SamlProperty;
import com.jalretia.modules.auth.services.saml.SamlPropertyAdapter;

import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class StartSamlWorkflowHandler implements ApiHandler {

  /**
   * Name of the query parameter carrying the address the user should end up at after login.
   */
  public static final String GET_REDIRECT_URL = "redirectUrl";

  private final Provisioning provisioning;
  private final SamlPropertiesRepository samlPropertiesRepository;
  private final SamlPropertyAdapter samlPropertyAdapter;

  @Inject
  public StartSamlWorkflowHandler(
      Provisioning provisioning,
      SamlPropertiesRepository samlPropertiesRepository,
      SamlPropertyAdapter samlPropertyAdapter
  ) {
    this.provisioning = provisioning;
    this.samlPropertiesRepository = samlPropertiesRepository;
    this.samlPropertyAdapter = samlPropertyAdapter;
  }

  @Override
  public HttpResponse handle(ApiRequest request) {
    return startSamlWorkflow(request);
  }

  private HttpResponse startSamlWorkflow(ApiRequest request) {
    Map<String, List<String>> params = new QueryStringDecoder(
        request.getRequest().uri()
    ).parameters();
    // Only the first value is used when the parameter repeats.
    Optional<String> redirectUrl = params.getOrDefault(GET_REDIRECT_URL, Collections.emptyList())
                                         .stream().findFirst();

    if (!redirectUrl.isPresent()) {
      ZELog.auth.warn("Missing redirectUrl parameter.");
      return HttpResponses.withStatus(HttpResponseStatus.NOT_FOUND);
    }

    String urlGetParam = redirectUrl.get();
    if (!urlGetParam.startsWith("http")) {
      urlGetParam = String.format("http://%s", urlGetParam);
    }
    final String publicServiceHostname;
    try {
      // `URI.create` throws `IllegalArgumentException` on malformed syntax, which is answered with
      // 400 here.
      publicServiceHostname = URI.create(urlGetParam).getHost();
    } catch (IllegalArgumentException e) {
      ZELog.auth.warn("Invalid redirectUrl parameter.");
      return HttpResponses.withStatus(HttpResponseStatus.BAD_REQUEST);
    }
    Domain domain = ZEUtils.resolveDomainByNameOrVirtualHost(
        provisioning,
        publicServiceHostname
    );
    if (domain == null) {
      ZELog.auth.warn(String.format("Domain not found for host %s", publicServiceHostname));
      return HttpResponses.withStatus(HttpResponseStatus.NOT_FOUND);
    }
    Try<SamlProperties> samlProperties = samlPropertiesRepository.byDomain(domain.getName());
    if(samlProperties.isFailure()) {
      ZELog.auth.err(Utils.exceptionToString(samlProperties.getErrorOrThrow()));
      return HttpResponses.withStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
    }

    // Checked up front so a misconfigured domain gets a readable 400 explaining the problem,
    // instead of failing later inside the processor.
    Optional<String> signOnServiceUrl = samlProperties.getOrThrow().getProperty(SamlProperty.idpSingleSignOnServiceUrl);
    if (!signOnServiceUrl.isPresent()) {
      final String message = String.format(
          "SignOnServiceUrl not found for domain %s, please check your configuration",
          domain.getName());
      ZELog.auth.warn(message);
      return HttpResponses.withMessage(HttpResponseStatus.BAD_REQUEST, message, Optional.empty());
    }

    // A final copy is needed because `urlGetParam` may be reassigned above, and the lambda below
    // can only capture effectively final variables.
    final String finalUrlGetParam = urlGetParam;
    // Here the processor request is built with the resolved hostname as its third argument,
    // whereas the logout path passes the request URI. Any failure in building or logging in is
    // answered with 500 and is not logged.
    return samlProperties.flatMap(it -> new SSOAuthProcessor(
        new SettingsBuilder().fromProperties(it.toProperties(samlPropertyAdapter)).build(),
        AuthProcessorRequest.fromNettyPipeline(
            request.getRequest(),
            request.getChannelHandlerContext(),
            publicServiceHostname
        )
    ).login(finalUrlGetParam)).getOrElse(__ -> HttpResponses.withStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR));
  }
}
