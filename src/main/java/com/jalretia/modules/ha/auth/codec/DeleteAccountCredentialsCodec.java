/*
 * Converts a DeleteAccountCredentials command to and from a container keyed by SERVER_ID and
 * accountId, plus an action entry holding HA_ACTION_NAME. The encoder writes the command's user id
 * under accountId, and the decoder passes accountId back as the second constructor argument, so a
 * round trip keeps the same value.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.DeleteAccountCredentials;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

public class DeleteAccountCredentialsCodec {

  public static class Decoder implements JsonDecoder<DeleteAccountCredentials> {

    @Override
    public Try<DeleteAccountCredentials> decode(IContainer container) {
      return Try.of(() -> new DeleteAccountCredentials(container.get("SERVER_ID"),
          container.get("accountId")));
    }
  }

  public static class Encoder implements JsonEncoder<DeleteAccountCredentials> {

    @Override
    public IContainer encode(DeleteAccountCredentials v) {
      IContainer container = new Container();
      container.put("SERVER_ID", Value.from(v.getServerId()));
      container.put("accountId", Value.from(v.getUserId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      return container;
    }
  }

  /**
   * Declared after the nested classes, but as a static constant it is still usable by the Encoder
   * regardless of where it appears.
   */
  public static final String HA_ACTION_NAME = "AuthDeleteAccountCredentials";

}
