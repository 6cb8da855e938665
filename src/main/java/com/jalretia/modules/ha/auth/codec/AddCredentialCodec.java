/*
 * Encodes and decodes the AddCredential command, which pairs a server id and an account id with
 * one Credential nested as its own container under CREDENTIALS. The nested credential goes to an
 * injected Credential encoder or decoder, so its field layout lives in that codec. Encoder and
 * Decoder here must be given a matching pair for a round trip to work.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.AddCredential;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

public class AddCredentialCodec {

  private static final String CREDENTIALS = "CREDENTIALS";
  public static final String HA_ACTION_NAME = "AuthAddCredential";

  public static class Decoder implements JsonDecoder<AddCredential> {

    private final JsonDecoder<Credential> credentialDecoder;

    @Inject
    public Decoder(JsonDecoder<Credential> credentialDecoder) {
      this.credentialDecoder = credentialDecoder;
    }

    @Override
    public Try<AddCredential> decode(IContainer container) {
      // getOrThrow turns a failed nested credential decode into an exception inside the Try.of
      // supplier, so the whole AddCredential decode fails with it. The "accountId" value lands in
      // the slot the encoder filled from getUserId.
      return Try.of(() -> new AddCredential(
          container.get("SERVER_ID"),
          container.get("accountId"),
          credentialDecoder.decode(container.get(CREDENTIALS)).getOrThrow()
      ));
    }
  }

  public static class Encoder implements JsonEncoder<AddCredential> {

    private final JsonEncoder<Credential> credentialEncoder;

    @Inject
    public Encoder(JsonEncoder<Credential> credentialEncoder) {
      this.credentialEncoder = credentialEncoder;
    }

    @Override
    public IContainer encode(AddCredential v) {
      IContainer container = new Container();
      container.put("SERVER_ID", IContainer.Value.from(v.getServerId()));
      // The user id is stored under the key "accountId", which is the key the Decoder reads back.
      container.put("accountId", IContainer.Value.from(v.getUserId()));
      container.put(CREDENTIALS, IContainer.Value.from(credentialEncoder.encode(v.getCredentials())));
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      return container;
    }
  }
}
