/*
 * Converts a DeleteCredential command to and from a container with three ids: server, account and
 * credential. When encoding, an action entry holding HA_ACTION_NAME is added as well. The decoder
 * reads the three keys in constructor order: SERVER_ID, accountId, then ID.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.DeleteCredential;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

public class DeleteCredentialCodec {

  private static final String ID = "ID";
  public static final String HA_ACTION_NAME = "AuthDeleteCredential";

  public static class Decoder implements JsonDecoder<DeleteCredential> {

    @Override
    public Try<DeleteCredential> decode(IContainer container) {
      return Try.of(() -> new DeleteCredential(container.get("SERVER_ID"), container.get("accountId"),
          container.get(ID)));
    }
  }

  public static class Encoder implements JsonEncoder<DeleteCredential> {

    @Override
    public IContainer encode(DeleteCredential v) {

      IContainer container = new Container();
      container.put("SERVER_ID", Value.from(v.getServerId()));
      container.put("accountId", Value.from(v.getUserId()));
      // ID holds the credential's own id, distinct from the accountId entry above; the decoder
      // reads it back as the third constructor argument.
      container.put(ID, Value.from(v.getId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      return container;
    }
  }

}
