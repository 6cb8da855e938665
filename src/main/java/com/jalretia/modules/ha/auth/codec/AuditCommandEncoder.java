/*
 * Encodes an AuditCommand according to its runtime type. An AuditLog is passed to AuditLogCodec's
 * Encoder, and any other AuditCommand is rejected.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.command.AuditCommand;
import com.jalretia.modules.ha.auth.model.AuditLog;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

public class AuditCommandEncoder implements JsonEncoder<AuditCommand> {

  private final AuditLogCodec.Encoder auditLogEncoder;

  @Inject
  public AuditCommandEncoder(AuditLogCodec.Encoder auditLogEncoder) {
    this.auditLogEncoder = auditLogEncoder;
  }


  @Override
  public IContainer encode(AuditCommand v) {
    // A new AuditCommand type needs its own branch here. Without one, encode throws
    // UnsupportedOperationException with the command's toString in the message.
    if (v instanceof AuditLog) {
      return auditLogEncoder.encode((AuditLog) v);
    } else {
      throw new UnsupportedOperationException("Cant encode " + v);
    }
  }
}
