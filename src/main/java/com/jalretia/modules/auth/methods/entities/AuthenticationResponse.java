/*
 * Pairs a login outcome with an authorization result and serializes the pair as a Container
 * holding two nested sub-containers. The Encoder delegates each half to its own encoder under the
 * AUTHENTICATION and AUTHORIZATION keys. The Decoder decodes the authentication half first, then
 * the authorization half, and combines them into a new AuthenticationResponse.
 */
package com.jalretia.modules.auth.methods.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.AuthorizationResponse;

import javax.inject.Inject;

/**
 * Holds both halves in final fields that are set only in the constructor.
 */
public class AuthenticationResponse {
  /**
   * Keys of the two sub-containers; the Encoder and Decoder must use the same pair.
   */
  public static final String AUTHENTICATION = "authentication";
  public static final String AUTHORIZATION = "authorization";

  private final AuthManagerResponse authManagerResponse;
  private final AuthorizationResponse authorizationResponse;

  public AuthenticationResponse(
    final AuthManagerResponse authManagerResponse,
    final AuthorizationResponse authorizationResponse
  ){

    this.authManagerResponse = authManagerResponse;
    this.authorizationResponse = authorizationResponse;
  }

  public AuthManagerResponse getAuthManagerResponse() {
    return authManagerResponse;
  }

  public AuthorizationResponse getAuthorizationResponse() {
    return authorizationResponse;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<AuthenticationResponse> {
    private final AuthManagerResponse.Encoder authManagerResponseEncoder;
    private final AuthorizationResponse.Encoder authorizationResponseEncoder;

    @Inject
    public Encoder(
      AuthManagerResponse.Encoder authManagerResponseEncoder,
      AuthorizationResponse.Encoder authorizationResponseEncoder
    ) {
      this.authManagerResponseEncoder = authManagerResponseEncoder;
      this.authorizationResponseEncoder = authorizationResponseEncoder;
    }

    @Override
    public Container encode(AuthenticationResponse object) {
      final Container container = new ContainerImpl();

      // Each half is encoded on its own and nested, so the AuthManagerResponse TYPE discriminator
      // sits inside the AUTHENTICATION sub-container rather than at the top level.
      container.putContainer(AUTHENTICATION, authManagerResponseEncoder.encode(object.getAuthManagerResponse()));
      container.putContainer(AUTHORIZATION, authorizationResponseEncoder.encode(object.getAuthorizationResponse()));

      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<AuthenticationResponse> {
    private final AuthManagerResponse.Decoder authManagerResponseDecoder;
    private final AuthorizationResponse.Decoder authorizationResponseDecoder;

    @Inject
    public Decoder(
      AuthManagerResponse.Decoder authManagerResponseDecoder,
      AuthorizationResponse.Decoder authorizationResponseDecoder
    ) {
      this.authManagerResponseDecoder = authManagerResponseDecoder;
      this.authorizationResponseDecoder = authorizationResponseDecoder;
    }

    @Override
    public Try<AuthenticationResponse> decode(Container object) {
      // The flatMap chains the two decodes: the authorization half is decoded only after the
      // authentication half yields a value, and map combines both into the response, so a failure
      // in either half becomes the returned Try.
      return authManagerResponseDecoder
          .decode(object.getContainer(AUTHENTICATION))
          .flatMap(authentication ->
              authorizationResponseDecoder
                  .decode(object.getContainer(AUTHORIZATION))
                  .map(authorization ->
                      new AuthenticationResponse(
                        authentication,
                        authorization
                      ))
      );
    }
  }
}
