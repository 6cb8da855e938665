/*
 * Maps a RemoveTokensByUser command to and from a key-value container, with the user id travelling
 * under the accountId key.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.RemoveTokensByUser;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class RemoveTokensByUserCodec {

  /**
   * The encoder stores this value under the action key, and the decoder does not read it.
   */
  public static final String HA_ACTION_NAME = "AuthRemoveTokensByUser";

  public static class Decoder implements JsonDecoder<RemoveTokensByUser> {

    @Override
    public Try<RemoveTokensByUser> decode(IContainer container) {
      // Both String casts run inside the supplier given to Try.of, so a value of another type
      // throws ClassCastException while that supplier runs.
      return Try.of(
          () -> new RemoveTokensByUser(
              (String) container.get("SERVER_ID"),
              (String) container.get("accountId")
          )
      );
    }
  }

  public static class Encoder implements JsonEncoder<RemoveTokensByUser> {

    @Override
    public IContainer encode(RemoveTokensByUser v) {
      IContainer container = new Container();
      container.put("SERVER_ID", from(v.getServerId()));
      container.put("accountId", from(v.getUserId()));
      container.put("action", from(HA_ACTION_NAME));
      return container;
    }
  }
}
