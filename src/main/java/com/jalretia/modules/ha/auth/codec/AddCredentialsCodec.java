/*
 * Encodes and decodes AddCredentials, the list form of AddCredential: a server id, an account id
 * and a list of credentials under CREDENTIALS. Encoder maps each Credential through the injected
 * encoder into a ContainerList. Decoder casts that entry back to a ContainerList, decodes every
 * element and combines the results with Try.sequence.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.AddCredentials;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.stream.Collectors;

import javax.inject.Inject;

public class AddCredentialsCodec {

  private static final String CREDENTIALS = "CREDENTIALS";
  public static final String HA_ACTION_NAME = "AuthAddCredentials";


  public static class Encoder implements JsonEncoder<AddCredentials> {

    private final JsonEncoder<Credential> credentialEncoder;

    @Inject
    public Encoder(JsonEncoder<Credential> credentialEncoder) {
      this.credentialEncoder = credentialEncoder;
    }

    @Override
    public IContainer encode(AddCredentials v) {
      IContainer container = new Container();
      container.put("SERVER_ID", IContainer.Value.from(v.getServerId()));
      container.put("accountId", IContainer.Value.from(v.getUserId()));
      // Element order is kept because the stream is sequential and collected to a list, so the
      // decoded credentials come back in the order given here. An empty credentials collection is
      // written as an empty ContainerList.
      container.put(CREDENTIALS, IContainer.Value.from(new ContainerList(v.getCredentials().stream()
          .map(credentialEncoder::encode)
          .collect(Collectors.toList())))
      );
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      return container;
    }
  }

  public static class Decoder implements JsonDecoder<AddCredentials> {

    private final JsonDecoder<Credential> credentialDecoder;

    @Inject
    public Decoder(JsonDecoder<Credential> credentialDecoder) {
      this.credentialDecoder = credentialDecoder;
    }

    @Override
    public Try<AddCredentials> decode(IContainer container) {
      // A failing element makes the sequenced result fail, and getOrThrow then fails the whole
      // decode. The unchecked cast expects CREDENTIALS to hold a ContainerList, which is how
      // Encoder writes it.
      return Try.of(() -> new AddCredentials(
          container.get("SERVER_ID"),
          container.get("accountId"),
          Try.sequence(((ContainerList<IContainer>) container.get(CREDENTIALS)).stream()
              .map(credentialDecoder::decode)
              .collect(Collectors.toList())
          ).getOrThrow()
      ));
    }
  }
}
