package com.jalretia.modules.auth.services.handlers;

import com.jalretia.lib.http.routing.netty.ApiHandler;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.jalretia.modules.auth.AuthUtils;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.services.handlers.saml.ExposeSamlMetadataHandler;
import com.jalretia.modules.auth.services.handlers.saml.SsoIdpRequestHandler;
import com.jalretia.modules.auth.services.handlers.saml.StartSamlWorkflowHandler;

import io.netty.handler.codec.http.HttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Routes the paths under /zx/auth to their handlers by the first path element, after an optional
 * "v<n>" API version element: "saml" is the SAML assertion consumer and single logout service,
 * "samlMetadata" the service provider metadata, "startSamlWorkflow" the redirect to the identity
 * provider, "logout" the browser logout, "login" the password login and "validateOtp" the OTP that
 * a login's token still needs (see LoginAuthHandler).
 */
public class UserGatewayApiRouter implements ApiHandler {

  private final Map<String, ApiHandler> mHandlers = new HashMap<>();

  @Inject
  public UserGatewayApiRouter(
      SsoIdpRequestHandler ssoIdpRequestHandler,
      ExposeSamlMetadataHandler exposeSamlMetadataHandler,
      StartSamlWorkflowHandler startSamlWorkflowHandler,
      LogoutAuthHandler logoutAuthHandler,
      LoginAuthHandler loginAuthHandler
  ) {
    mHandlers.put("saml", ssoIdpRequestHandler);
    mHandlers.put("samlMetadata", exposeSamlMetadataHandler);
    mHandlers.put("startSamlWorkflow", startSamlWorkflowHandler);
    mHandlers.put("logout", logoutAuthHandler);
    mHandlers.put("login", loginAuthHandler::login);
    mHandlers.put("validateOtp", loginAuthHandler::validateOtp);
  }

  @Override
  public HttpResponse handle(ApiRequest request) {
    ApiRequest routed = request;
    List<String> path = routed.getPath();
    if (!path.isEmpty() && path.get(0).matches("v[0-9]+")) {
      final int version;
      try {
        version = Integer.parseInt(path.get(0).substring(1));
      } catch (NumberFormatException e) {
        AuthUtils.logUnknownPath(request);
        return HttpResponses.notFound();
      }
      routed = routed.withVersion(version)
          .withPath(path.subList(1, path.size()));
      path = routed.getPath();
    }
    final ApiHandler handler = path.isEmpty() ? null : mHandlers.get(path.get(0));
    if (handler == null) {
      AuthUtils.logUnknownPath(request);
      return HttpResponses.notFound();
    }
    return handler.handle(routed.withPath(path.subList(1, path.size())));
  }
}
