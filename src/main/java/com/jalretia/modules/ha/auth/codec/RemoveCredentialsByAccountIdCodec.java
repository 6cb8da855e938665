/*
 * Converts a RemoveCredentialsByAccountId command to and from a container keyed by SERVER_ID and
 * accountId; the encoder also adds an action entry holding HA_ACTION_NAME. The command's user id
 * is written under accountId and read back from that key as the second constructor argument. The
 * key layout matches DeleteAccountCredentialsCodec, so in encoded form only the action value
 * separates the two commands.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.RemoveCredentialsByAccountId;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

public class RemoveCredentialsByAccountIdCodec {

  public static final String HA_ACTION_NAME = "AuthRemoveCredentialsByAccountId";

  public static class Decoder implements JsonDecoder<RemoveCredentialsByAccountId> {

    @Override
    public Try<RemoveCredentialsByAccountId> decode(IContainer container) {
      return Try.of(
          () -> new RemoveCredentialsByAccountId(container.get("SERVER_ID"),
              container.get("accountId")));
    }
  }

  public static class Encoder implements JsonEncoder<RemoveCredentialsByAccountId> {

    @Override
    public IContainer encode(RemoveCredentialsByAccountId v) {
      IContainer container = new Container();
      container.put("SERVER_ID", Value.from(v.getServerId()));
      container.put("accountId", Value.from(v.getUserId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      return container;
    }
  }
}
