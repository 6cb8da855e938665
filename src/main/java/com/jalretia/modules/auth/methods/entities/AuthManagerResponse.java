/*
 * Models the result of a login as one of four variants: token, SAML, proxy or anonymous. All
 * variants share token information and an optional credential, and each can be converted to and
 * from a Container. Callers branch with fold, which each variant implements by invoking only the
 * function for its own kind. The as...Response helpers are built on fold and return a filled
 * Optional only for a matching variant. The Encoder writes a TYPE discriminator, variant-specific
 * fields and the shared token information, and the Decoder reads TYPE back to choose which variant
 * to rebuild.
 */
package com.jalretia.modules.auth.methods.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.AnonymousAccess;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.services.saml.SamlParams;

import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

import org.openzal.zal.Account;

/**
 * Entity that wraps the response given after a login request.
 * It is one of token, SAML, proxy or anonymous response; use {@code fold} or the
 * {@code as...Response} methods to tell them apart.
 */
public abstract class AuthManagerResponse {
  /**
   * Key for the variant discriminator; its value is one of the *_TYPE constants below, and the
   * Decoder switches on it to pick a variant.
   */
  public static final String TYPE  = "type";
  public static final String SSO_URL = "ssoUrl";

  public static final String TOKEN_INFORMATION = "tokenInformation";
  public static final String CREDENTIAL = "credential";
  public static final String SAML_RESPONSE_TYPE = "samlResponse";
  public static final String TOKEN_RESPONSE_TYPE = "tokenResponse";
  public static final String ANONYMOUS_ACCESS_TYPE = "anonymousResponse";
  public static final String ANONYMOUS_ACCESS = "anonymousAccess";
  public static final String SAML_PARAMS = "samlParams";
  public static final String IS_LOCAL_LDAP_AUTH = "isLocalLDAPAuth";

  /**
   * Set by every variant's constructor; ProxyAuthResponse passes null, so getTokenInformation
   * returns null for it.
   */
  private final TokenInformation mTokenInformation;
  /**
   * Null for the proxy, SAML and anonymous variants, and for a TokenResponse built without one;
   * callers only see it through getCredential as an Optional.
   */
  private final Credential credential;

  /**
   * Private, so only the nested variants can extend this class, which keeps the four branches of
   * fold exhaustive.
   */
  private AuthManagerResponse(TokenInformation  tokenInformation, Credential credential) {
    this.mTokenInformation = tokenInformation;
    this.credential = credential;
  }

  /**
   * Remote proxy login response tends to be empty and doesn't contain tokens.
   */
  public static final class ProxyAuthResponse extends AuthManagerResponse {
    private final Account account;

    public ProxyAuthResponse(Account account) {
      // A proxy response carries neither token information nor a credential, only the account.
      super(null, null);
      this.account = account;
    }

    public Account getAccount() {
      return account;
    }

    @Override
    public <T> T fold (
      final Function<TokenResponse, T> onAccount,
      final Function<SamlResponse, T>  onSamlResponse,
      final Function<ProxyAuthResponse, T>  onProxyAuthResponse,
      final Function<AnonymousResponse, T> onAnonymousAccess
    ) {
      return onProxyAuthResponse.apply(this);
    }
  }

  /**
   * Response carrying token information and, optionally, a credential
   */
  public static final class TokenResponse extends AuthManagerResponse {
    /**
     * Reported through obeyToLocalLdapMustChange; false unless the boolean constructor or the
     * Decoder sets it.
     */
    private final boolean isLocalLdapAuth;

    /**
     * Only this constructor takes both a credential and the LDAP flag, and being private it is
     * reachable from outside this variant only by the Decoder nested in the same top-level class.
     */
    private TokenResponse(TokenInformation tokenInformation, Credential credential, boolean isLocalLdapAuth) {
      super(tokenInformation, credential);
      this.isLocalLdapAuth = isLocalLdapAuth;
    }

    public TokenResponse(TokenInformation tokenInformation, Credential credential) {
      this(tokenInformation, credential, false);
    }

    public TokenResponse(TokenInformation tokenInformation) {
      this(tokenInformation, null, false);
    }

    public TokenResponse(TokenInformation tokenInformation, boolean isLocalLdapAuth) {
      this(tokenInformation, null, isLocalLdapAuth);
    }

    /**
     * The only override of the base method, so every other variant reports false.
     */
    @Override
    public boolean obeyToLocalLdapMustChange() {
      return isLocalLdapAuth;
    }

    @Override
    public <T> T fold (
      final Function<TokenResponse, T> onAccount,
      final Function<SamlResponse, T>  onSamlResponse,
      final Function<ProxyAuthResponse, T>  onProxyAuthResponse,
      final Function<AnonymousResponse, T> onAnonymousAccess
    ) {
      return onAccount.apply(this);
    }
  }

  /**
   * Triggered by Saml authentication
   */
  public static final class SamlResponse extends AuthManagerResponse {

    private final SamlParams params;

    public SamlResponse (
      TokenInformation  tokenInformation,
      SamlParams   params
    ) {
      // SAML responses never hold a credential, so the Encoder writes no CREDENTIAL key for them.
      super (tokenInformation, null);
      this.params = params;
    }

    public SamlParams getParams() { return params; }

    @Override
    public <T> T fold (
      final Function<TokenResponse, T> onAccount,
      final Function<SamlResponse, T>  onSamlResponse,
      final Function<ProxyAuthResponse, T>  onProxyAuthResponse,
      final Function<AnonymousResponse, T> onAnonymousAccess
    ) {
      return onSamlResponse.apply(this);
    }
  }

  /**
   * Triggered by anonymous authentication
   */
  public static final class AnonymousResponse extends AuthManagerResponse {

    private final AnonymousAccess anonymousAccess;

    public AnonymousResponse (
      TokenInformation  tokenInformation,
      AnonymousAccess    anonymousAccess
    ) {
      // Like SAML responses, anonymous responses never hold a credential.
      super (tokenInformation, null);
      this.anonymousAccess = anonymousAccess;
    }

    public AnonymousAccess getAnonymousAccess() { return anonymousAccess; }

    @Override
    public <T> T fold (
      final Function<TokenResponse, T> onAccount,
      final Function<SamlResponse, T>  onSamlResponse,
      final Function<ProxyAuthResponse, T>  onProxyAuthResponse,
      final Function<AnonymousResponse, T> onAnonymousAccess
    ) {
      return onAnonymousAccess.apply(this);
    }
  }


  public TokenInformation getTokenInformation() {
    return mTokenInformation;
  }

  /**
   * Empty for every variant except a TokenResponse built with a non-null credential.
   */
  public Optional<Credential> getCredential() { return Optional.ofNullable(credential); }

  public boolean obeyToLocalLdapMustChange() {
    return false;
  }

  /**
   * Each variant implements this by applying exactly one of the four functions to itself and
   * returning its result, so callers must supply a handler for every kind; for example, fold on a
   * SamlResponse calls only onSamlResponse. Note that TokenResponse is routed to onAccount.
   */
  public abstract <T> T fold (
    final Function<TokenResponse, T> onAccount,
    final Function<SamlResponse, T>  onSamlResponse,
    final Function<ProxyAuthResponse, T>  onProxyAuthResponse,
    final Function<AnonymousResponse, T> onAnonymousAccess
  );

  /**
   * Passes Optional::of in the token position and empty results elsewhere, so the Optional is
   * present only when this is a TokenResponse.
   */
  public Optional<TokenResponse> asTokenResponse() {
    return fold(
      Optional::of,
          r -> Optional.empty(),
          r -> Optional.empty(),
          r -> Optional.empty()
    );
  }

  /**
   * Present only for a SamlResponse; Optional::of sits in the second, SAML position of fold.
   */
  public Optional<SamlResponse> asSamlResponse () {
    return fold(
        r -> Optional.empty(),
        Optional::of,
          r -> Optional.empty(),
          r -> Optional.empty()
    );
  }

  /**
   * The proxy variant is exposed under this name; present only for ProxyAuthResponse.
   */
  public Optional<ProxyAuthResponse> asRemoteResponse () {
    return fold(
        r -> Optional.empty(),
          r -> Optional.empty(),
          Optional::of,
          r -> Optional.empty()
    );
  }

  /**
   * Present only for an AnonymousResponse, via the fourth position of fold.
   */
  public Optional<AnonymousResponse> asAnonymousResponse () {
    return fold(
        r -> Optional.empty(),
        r -> Optional.empty(),
        r -> Optional.empty(),
        Optional::of
    );
  }

  /**
   * Builds one Container per response, delegating each nested value to its injected encoder and
   * storing the result as a sub-container.
   */
  public static class Encoder implements com.jalretia.lib.Encoder<AuthManagerResponse> {
    private final TokenInformation.Encoder tokenInformationEncoder;
    private final Credential.Encoder credentialEncoder;
    private final SamlParams.Encoder samlParamsEncoder;
    private final AnonymousAccess.Encoder anonymousAccessEncoder;

    @Inject
    public Encoder(
      TokenInformation.Encoder tokenInformationencoder,
      Credential.Encoder credentialEncoder,
      SamlParams.Encoder samlParamsEncoder,
      AnonymousAccess.Encoder anonymousAccessEncoder
    ) {
      this.tokenInformationEncoder = tokenInformationencoder;
      this.credentialEncoder = credentialEncoder;
      this.samlParamsEncoder = samlParamsEncoder;
      this.anonymousAccessEncoder = anonymousAccessEncoder;
    }

    @Override
    public Container encode(AuthManagerResponse object) {
      final Container container = new ContainerImpl();
      // The checks run in SAML, token, anonymous order and set TYPE only on a match; a
      // ProxyAuthResponse matches none, so no TYPE or variant fields are written for it.
      if(object.asSamlResponse().isPresent()) {
        final SamlResponse samlResponse = object.asSamlResponse().get();
        container.putString(TYPE, SAML_RESPONSE_TYPE);
        container.putContainer(SAML_PARAMS, samlParamsEncoder.encode(samlResponse.getParams()));
      } else if (object.asTokenResponse().isPresent()) {
        container.putString(TYPE, TOKEN_RESPONSE_TYPE);
        // The flag is written for every token response, even when false; the Decoder also reads a
        // missing flag as false.
        container.putBoolean(IS_LOCAL_LDAP_AUTH, object.obeyToLocalLdapMustChange());
      }  else if (object.asAnonymousResponse().isPresent()) {
        container.putString(TYPE, ANONYMOUS_ACCESS_TYPE);
        container.putContainer(ANONYMOUS_ACCESS, anonymousAccessEncoder.encode(object.asAnonymousResponse().get().getAnonymousAccess()));
      }

      // Written after the variant branch for every response, whichever branch matched.
      container.putContainer(TOKEN_INFORMATION, tokenInformationEncoder.encode(object.getTokenInformation()));
      // Added only when a credential is present; the Decoder reads CREDENTIAL back only in the
      // token case.
      object.getCredential().ifPresent(credential -> container.putContainer(CREDENTIAL, credentialEncoder.encode(credential)));

      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<AuthManagerResponse> {
    private final TokenInformation.Decoder tokenInformationDecoder;
    private final SamlParams.Decoder samlDecoder;
    private final Credential.Decoder credentialDecoder;
    private final AnonymousAccess.Decoder anonymousAccessDecoder;

    @Inject
    public Decoder(
      TokenInformation.Decoder tokenInformationDecoder,
      SamlParams.Decoder samlDecoder,
      Credential.Decoder credentialDecoder,
      AnonymousAccess.Decoder anonymousAccessDecoder
    ) {
      this.tokenInformationDecoder = tokenInformationDecoder;
      this.samlDecoder = samlDecoder;
      this.credentialDecoder = credentialDecoder;
      this.anonymousAccessDecoder = anonymousAccessDecoder;
    }

    @Override
    public Try<AuthManagerResponse> decode(Container object) {
      // Each nested decoder's result is unwrapped with getOrThrow inside this block, so any
      // failing piece stops construction of the variant and the outcome is returned as a Try.
      return Try.of(() -> {
        // The TYPE string written by the Encoder chooses the variant and which extra keys are
        // read.
        switch (object.getString(TYPE)) {
          case SAML_RESPONSE_TYPE:
            return new SamlResponse(
              tokenInformationDecoder.decode(object.getContainer(TOKEN_INFORMATION)).getOrThrow(),
              samlDecoder.decode(object.getContainer(SAML_PARAMS)).getOrThrow()
            );
          // Uses the private three-argument constructor. Null is passed when the CREDENTIAL key is
          // absent, and a missing IS_LOCAL_LDAP_AUTH reads as false.
          case TOKEN_RESPONSE_TYPE:
            return new TokenResponse(
              tokenInformationDecoder.decode(object.getContainer(TOKEN_INFORMATION)).getOrThrow(),
              object.has(CREDENTIAL) ? credentialDecoder.decode(object.getContainer(CREDENTIAL)).getOrThrow() : null,
              object.optBoolean(IS_LOCAL_LDAP_AUTH, false)
            );
          case ANONYMOUS_ACCESS_TYPE:
            return new AnonymousResponse(
              tokenInformationDecoder.decode(object.getContainer(TOKEN_INFORMATION)).getOrThrow(),
              anonymousAccessDecoder.decode(object.getContainer(ANONYMOUS_ACCESS)).getOrThrow()
            );
          default:
            // Reached for any TYPE value other than the three known constants.
            throw new UnsupportedOperationException(String.format("Unsupported type %s", object.getString(TYPE)));
        }
      });

    }
  }
}
