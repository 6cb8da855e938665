/*
 * Encodes and decodes AddTrustedDevice as a flat container holding the server id, device id, IP,
 * account id and expiration, plus the "action" tag. No nested codecs are involved, so neither
 * class needs injected dependencies.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.AddTrustedDevice;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

public class AddTrustedDeviceCodec {

  private static final String DEVICE_ID = "DEVICE_ID";
  private static final String IP = "IP";
  private static final String EXPIRATION = "EXPIRATION";
  public static final String HA_ACTION_NAME = "AuthAddTrustedDevice";

  public static class Encoder implements JsonEncoder<AddTrustedDevice> {

    @Override
    public IContainer encode(AddTrustedDevice v) {
      IContainer container = new Container();
      container.put("SERVER_ID", IContainer.Value.from(v.getServerId()));
      container.put(DEVICE_ID, IContainer.Value.from(v.getDeviceId()));
      container.put(IP, IContainer.Value.from(v.getIp()));
      container.put("accountId", IContainer.Value.from(v.getUserId()));
      // Expiration is stored as whatever value getExpiration returns, and Decoder hands the stored
      // value straight back to the constructor with no conversion.
      container.put(EXPIRATION, IContainer.Value.from(v.getExpiration()));
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      return container;
    }
  }

  public static class Decoder implements JsonDecoder<AddTrustedDevice> {

    public Decoder() {
    }

    @Override
    public Try<AddTrustedDevice> decode(IContainer container) {
      // The arguments are positional in constructor order: server, device, IP, account,
      // expiration. Unlike AuditLogCodec, this decoder gives missing keys no default.
      return Try.of(() -> new AddTrustedDevice(
          container.get("SERVER_ID"),
          container.get(DEVICE_ID),
          container.get(IP),
          container.get("accountId"),
          container.get(EXPIRATION)
      ));
    }
  }
}
