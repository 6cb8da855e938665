/*
 * Wraps one authentication payload with a needs-token flag and converts it to and from a
 * Container. The Encoder writes the method name, the payload's own container under payload, and
 * the flag. The Decoder reads the method name, picks the payload class for password, SAML or
 * anonymous, and builds the request inside Try.of.
 */
package com.jalretia.modules.auth.entities.httprequest.v1;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;

import static com.jalretia.modules.auth.AuthConstants.FIELD_AUTH_METHOD;

/**
 * A login: the payload of one authentication method and whether a token is to be issued and
 * stored for it.
 */
public class LoginRequest {

  public static final String PAYLOAD = "payload";
  public static final String NEEDS_TOKEN = "needsToken";

  private final AbstractAuthPayload authPayload;
  private final boolean needsToken;

  /**
   * Defaults to requesting a token, the same default the Decoder uses when the flag is absent.
   */
  public LoginRequest(AbstractAuthPayload authPayload) {
    this(authPayload, true);
  }

  public LoginRequest(AbstractAuthPayload authPayload, boolean needsToken) {
    this.authPayload = authPayload;
    this.needsToken = needsToken;
  }

  public AbstractAuthPayload getAuthPayload() {
    return authPayload;
  }

  public boolean needsToken() {
    return needsToken;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<LoginRequest> {

    @Override
    public Container encode(LoginRequest request) {
      Container container = new ContainerImpl();
      // This name is what the Decoder's AuthMethods.fromString reads back to choose the payload
      // class.
      container.putString(FIELD_AUTH_METHOD, request.getAuthPayload().getAuthMethod().getName());
      container.putContainer(PAYLOAD, request.getAuthPayload().toContainer());
      container.putBoolean(NEEDS_TOKEN, request.needsToken());
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<LoginRequest> {

    @Override
    public Try<LoginRequest> decode(Container container) {
      return Try.of(() -> {
        final AuthMethods method = AuthMethods.fromString(container.getString(FIELD_AUTH_METHOD));
        final Container payload = container.getContainer(PAYLOAD);
        final AbstractAuthPayload authPayload;
        // The method is compared against each known method in turn. Any other method throws
        // UnsupportedOperationException naming it, inside the lambda given to Try.of.
        if (AuthMethods.password().equals(method)) {
          authPayload = PasswordPayload.fromContainer(payload);
        } else if (AuthMethods.saml().equals(method)) {
          authPayload = SamlPayload.fromContainer(payload);
        } else if (AuthMethods.anonymous().equals(method)) {
          authPayload = AnonymousPayload.fromContainer(payload);
        } else {
          throw new UnsupportedOperationException("Unsupported auth method " + method.getName());
        }
        // A container without needsToken decodes with needsToken set to true.
        return new LoginRequest(authPayload, container.optBoolean(NEEDS_TOKEN, true));
      });
    }
  }
}
