/*
 * Turns token parameters into signed compact JWTs and turns those back into claims, using
 * per-domain keys from the injected IKeyManager. encode fills the standard claims plus the custom
 * string claims, then signs. decode checks the signature with the domain's public key but skips
 * every claim validator. getUnverifiedPayload reads the claims with no checks at all. All three
 * wrap their work in Try.of, so key lookup, signing and parsing all happen inside it.
 */
package com.jalretia.modules.auth.entities.tokens;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.auth.services.contracts.IKeyManager;

import java.util.Map;

import javax.inject.Inject;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.openzal.zal.Domain;

/**
 * Signs tokens as RS256 JWTs with the domain's private key and verifies them with its public key.
 * Expiration is a claim like the others: verifying does not reject an expired token, the
 * authorization checks do.
 */
public class JwtEncoderDecoder {

  private final IKeyManager keyManager;

  @Inject
  public JwtEncoderDecoder(IKeyManager keyManager) {
    this.keyManager = keyManager;
  }

  public Try<String> encode(Domain domain, JwtParameter parameter) {
    return Try.of(() -> {
      final JwtClaims claims = new JwtClaims();
      claims.setJwtId(parameter.getJwtId());
      claims.setIssuer(parameter.getIssuer());
      claims.setSubject(parameter.getSubject());
      // The parameter is in milliseconds, while a NumericDate holds seconds, so 90500 ms is stored
      // as 90 s.
      claims.setExpirationTime(NumericDate.fromMilliseconds(parameter.getExpirationTimestamp()));
      claims.setIssuedAtToNow();
      // Custom claims are set after the standard ones, so a custom key such as sub or exp
      // overwrites the standard value.
      parameter.getClaims().forEach(claims::setClaim);

      final JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claims.toJson());
      // The private key is fetched per call for the given domain, inside the Try.
      jws.setKey(keyManager.getPrivateKey(domain));
      jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
      return jws.getCompactSerialization();
    });
  }

  public Try<JwtWrapper> decode(Domain domain, String token) {
    return Try.of(() -> {
      // Only the signature is checked, with the given domain's public key, so a token signed with
      // another domain's private key does not decode here.
      final JwtConsumer consumer = new JwtConsumerBuilder()
          .setVerificationKey(keyManager.getPublicKey(domain))
          .setSkipAllValidators()
          .build();
      return new JwtWrapper(consumer.processToClaims(token));
    });
  }

  /**
   * The claims as they are written, before the signature is checked; used only to find which key
   * verifies the token.
   */
  public Try<Container> getUnverifiedPayload(String token) {
    return Try.of(() -> {
      // The claims are rendered to JSON and parsed by ZEUtils.buildContainer, so callers read them
      // with the same Container accessors used elsewhere.
      final JwtConsumer consumer = new JwtConsumerBuilder()
          .setSkipSignatureVerification()
          .setSkipAllValidators()
          .build();
      return ZEUtils.buildContainer(consumer.processToClaims(token).toJson());
    });
  }

  /**
   * Inputs to encode. The expiration is in epoch milliseconds, and the claims map holds string
   * values only, which is why JwtWrapper reads booleans back from text.
   */
  public static class JwtParameter {

    private final String              jwtId;
    private final String              issuer;
    private final String              subject;
    private final long                expirationTimestamp;
    private final Map<String, String> claims;

    public JwtParameter(String jwtId, String issuer, String subject, long expirationTimestamp,
        Map<String, String> claims) {
      this.jwtId = jwtId;
      this.issuer = issuer;
      this.subject = subject;
      this.expirationTimestamp = expirationTimestamp;
      this.claims = claims;
    }

    public String getJwtId() {
      return jwtId;
    }

    public String getIssuer() {
      return issuer;
    }

    public String getSubject() {
      return subject;
    }

    public long getExpirationTimestamp() {
      return expirationTimestamp;
    }

    public Map<String, String> getClaims() {
      return claims;
    }
  }
}
