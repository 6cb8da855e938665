/*
 * Encodes any OTP command into a container by choosing one of four injected per-type encoders from
 * the command's runtime type. The encoders are fixed at construction and no other state is held.
 * encode only dispatches and returns the chosen encoder's container unchanged.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.command.OtpCommand;
import com.jalretia.modules.ha.auth.model.AddOtpAndStaticCodesCommand;
import com.jalretia.modules.ha.auth.model.DeleteOtpCommand;
import com.jalretia.modules.ha.auth.model.DeleteStaticCodesCommand;
import com.jalretia.modules.ha.auth.model.UpdateOtpCommand;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

public class OtpCommandEncoder implements JsonEncoder<OtpCommand> {

  private final AddOtpAndStaticCodesCodec.Encoder addOtpAndStaticCodesCodecEncoder;
  private final DeleteOtpCodec.Encoder deleteOtpCodecEncoder;
  private final UpdateOtpCodec.Encoder updateOtpCodecEncoder;
  private final DeleteStaticCodesCodec.Encoder deleteStaticCodesCodecEncoder;

  @Inject
  public OtpCommandEncoder(
      AddOtpAndStaticCodesCodec.Encoder addOtpAndStaticCodesCodecEncoder,
      DeleteOtpCodec.Encoder deleteOtpCodecEncoder,
      UpdateOtpCodec.Encoder updateOtpCodecEncoder,
      DeleteStaticCodesCodec.Encoder deleteStaticCodesCodecEncoder) {
    this.addOtpAndStaticCodesCodecEncoder = addOtpAndStaticCodesCodecEncoder;
    this.deleteOtpCodecEncoder = deleteOtpCodecEncoder;
    this.updateOtpCodecEncoder = updateOtpCodecEncoder;
    this.deleteStaticCodesCodecEncoder = deleteStaticCodesCodecEncoder;
  }

  @Override
  public IContainer encode(OtpCommand otpCommand) {
    // Checks run in this order and the first matching type returns at once, so each command
    // reaches exactly one encoder. The order here differs from the constructor's parameter order.
    if (otpCommand instanceof AddOtpAndStaticCodesCommand) {
      return addOtpAndStaticCodesCodecEncoder.encode((AddOtpAndStaticCodesCommand) otpCommand);
    }
    if (otpCommand instanceof DeleteOtpCommand) {
      return deleteOtpCodecEncoder.encode((DeleteOtpCommand) otpCommand);
    }
    if (otpCommand instanceof DeleteStaticCodesCommand) {
      return deleteStaticCodesCodecEncoder.encode((DeleteStaticCodesCommand) otpCommand);
    }
    if (otpCommand instanceof UpdateOtpCommand) {
      return updateOtpCodecEncoder.encode((UpdateOtpCommand) otpCommand);
    }
    // Reached for an unlisted subtype and for null, since instanceof is false for null. A new OTP
    // command type needs its own field, constructor parameter and branch here.
    throw new UnsupportedOperationException("Can't encode " + otpCommand);
  }
}
