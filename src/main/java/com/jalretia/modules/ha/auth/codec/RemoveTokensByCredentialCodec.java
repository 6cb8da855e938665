/*
 * Converts a RemoveTokensByCredential command to and from a container holding the server id, the
 * account id and the credential id; the encoder also adds an action entry holding HA_ACTION_NAME.
 * All three ids are required on decode and are passed to the constructor in the order server,
 * account, credential.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.RemoveTokensByCredential;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

public class RemoveTokensByCredentialCodec {

  private static final String CREDENTIAL_ID = "CREDENTIAL_ID";
  public static final String HA_ACTION_NAME = "AuthRemoveTokensByCredential";

  public static class Decoder implements JsonDecoder<RemoveTokensByCredential> {

    @Override
    public Try<RemoveTokensByCredential> decode(IContainer container) {
      return Try.of(
          () -> new RemoveTokensByCredential(container.get("SERVER_ID"), container.get("accountId"),
              container.get(CREDENTIAL_ID)));
    }
  }

  public static class Encoder implements JsonEncoder<RemoveTokensByCredential> {

    @Override
    public IContainer encode(RemoveTokensByCredential v) {
      IContainer container = new Container();
      container.put("SERVER_ID", Value.from(v.getServerId()));
      container.put("accountId", Value.from(v.getUserId()));
      // The credential id is stored under its own key, separate from accountId, and is read back
      // as the third constructor argument.
      container.put(CREDENTIAL_ID, Value.from(v.getCredentialId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      return container;
    }
  }

}
