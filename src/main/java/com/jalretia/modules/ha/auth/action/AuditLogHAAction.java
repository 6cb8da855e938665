/*
 * Replays an audit-log entry into one of two audit repositories, picked by comparing the message's
 * server id with this server's id. The entry's twelve fields are unpacked from the message and
 * passed individually, so the message model and both repository signatures have to stay aligned.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.AuditRepository;
import com.jalretia.modules.auth.repository.IAuditRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.AuditLogCodec;
import com.jalretia.modules.ha.auth.model.AuditLog;

import javax.inject.Inject;

public class AuditLogHAAction extends CodecHAAction<AuditLog> {

  private final ConfigAccessor configAccessor;
  private final IAuditRepository notifyRepo;
  private final AuditRepository dbRepo;

  @Inject
  public AuditLogHAAction(
      ConfigAccessor configAccessor,
      AuditLogCodec.Decoder decoder, AuditLogCodec.Encoder encoder,
      IAuditRepository notifyRepo, AuditRepository dbRepo) {
    super("AuthAuditLog", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, AuditLog v) {
    // Both branches pass the same twelve getters in the same order, from tokenId through
    // timestamp. Adding or reordering a field means editing both argument lists, since nothing
    // here checks that they match. The matching-server case goes to IAuditRepository, the rest to
    // AuditRepository.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.auditLog(v.getTokenId(), v.getUserId(), v.getCredentialId(),
            v.getIpAddress(), v.getDeviceId(), v.getUserAgent(), v.getProtocol(),
            v.getServiceName(), v.getHttpOrigin(), v.getRawContext(), v.getSuccessful(),
            v.getTimestamp())
            : dbRepo.auditLog(v.getTokenId(), v.getUserId(), v.getCredentialId(),
            v.getIpAddress(), v.getDeviceId(), v.getUserAgent(), v.getProtocol(),
            v.getServiceName(), v.getHttpOrigin(), v.getRawContext(), v.getSuccessful(),
            v.getTimestamp()));
  }
}
