/*
 * Encodes and decodes an AuditLog entry. Eleven fields are optional: Encoder writes each one only
 * when its getter returns non-null, and Decoder reads each with getOrDefault(..., null), so an
 * absent key and a null field map onto each other. SUCCESSFUL and TIMESTAMP are always written and
 * are read with plain get. The "action" tag marks the container as an audit-log action.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.AuditLog;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.Optional;

public class AuditLogCodec {

  private static final String TOKEN_ID = "TOKEN_ID";
  private static final String CREDENTIAL_ID = "CREDENTIAL_ID";
  private static final String IP_ADDRESS = "IP_ADDRESS";
  private static final String DEVICE_ID = "DEVICE_ID";
  private static final String USER_AGENT = "USER_AGENT";
  private static final String PROTOCOL = "PROTOCOL";
  private static final String SERVICE_NAME = "SERVICE_NAME";
  private static final String HTTP_ORIGIN = "HTTP_ORIGIN";
  private static final String RAW_CONTEXT = "RAW_CONTEXT";
  private static final String SUCCESSFUL = "SUCCESSFUL";
  private static final String TIMESTAMP = "TIMESTAMP";
  public static final String HA_ACTION_NAME = "AuthAuditLog";

  public static class Encoder implements JsonEncoder<AuditLog> {

    @Override
    public IContainer encode(AuditLog v) {
      IContainer container = new Container();

      // Optional.ofNullable(...).map is used only to skip the put when the value is null, and the
      // mapped result is discarded. For example, a log with no token id produces a container with
      // no TOKEN_ID key at all.
      Optional
              .ofNullable(v.getTokenId())
              .map(tokenId -> container.put(TOKEN_ID, IContainer.Value.from(tokenId)));

      Optional
              .ofNullable(v.getUserId())
              .map(userId -> container.put("accountId", IContainer.Value.from(userId)));

      Optional
              .ofNullable(v.getCredentialId())
              .map(credentialId -> container.put(CREDENTIAL_ID, IContainer.Value.from(credentialId)));

      Optional
              .ofNullable(v.getServerId())
              .map(serverId -> container.put("SERVER_ID", IContainer.Value.from(serverId)));

      Optional
              .ofNullable(v.getIpAddress())
              .map(ipAddress -> container.put(IP_ADDRESS, IContainer.Value.from(ipAddress)));

      Optional
              .ofNullable(v.getDeviceId())
              .map(deviceId -> container.put(DEVICE_ID, IContainer.Value.from(deviceId)));

      Optional
              .ofNullable(v.getUserAgent())
              .map(userAgent -> container.put(USER_AGENT, IContainer.Value.from(userAgent)));

      Optional
              .ofNullable(v.getProtocol())
              .map(protocol -> container.put(PROTOCOL, IContainer.Value.from(protocol)));

      Optional
              .ofNullable(v.getServiceName())
              .map(serviceName -> container.put(SERVICE_NAME, IContainer.Value.from(serviceName)));

      Optional
              .ofNullable(v.getHttpOrigin())
              .map(httpOrigin -> container.put(HTTP_ORIGIN, IContainer.Value.from(httpOrigin)));

      Optional
              .ofNullable(v.getRawContext())
              .map(rawContext -> container.put(RAW_CONTEXT, IContainer.Value.from(rawContext)));

      // Unlike the fields above, these three entries are written unconditionally. Decoder reads
      // SUCCESSFUL and TIMESTAMP without a default.
      container.put(SUCCESSFUL, IContainer.Value.from(v.getSuccessful()));
      container.put(TIMESTAMP, IContainer.Value.from(v.getTimestamp()));
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      return container;
    }
  }

  public static class Decoder implements JsonDecoder<AuditLog> {

    public Decoder() {
    }

    @Override
    public Try<AuditLog> decode(IContainer container) {
      // The arguments are positional and start with the server id, not the token id as in Encoder,
      // so they must follow the AuditLog constructor. For example, a container holding only
      // SUCCESSFUL, TIMESTAMP and accountId decodes to an AuditLog whose ten other optional fields
      // are null.
      return Try.of(() -> new AuditLog(
          container.getOrDefault("SERVER_ID", null),
          container.getOrDefault(TOKEN_ID, null),
          container.getOrDefault("accountId", null),
          container.getOrDefault(CREDENTIAL_ID, null),
          container.getOrDefault(IP_ADDRESS, null),
          container.getOrDefault(DEVICE_ID, null),
          container.getOrDefault(USER_AGENT, null),
          container.getOrDefault(PROTOCOL, null),
          container.getOrDefault(SERVICE_NAME, null),
          container.getOrDefault(HTTP_ORIGIN, null),
          container.getOrDefault(RAW_CONTEXT, null),
          container.get(SUCCESSFUL),
          container.get(TIMESTAMP)
      ));
    }
  }
}
