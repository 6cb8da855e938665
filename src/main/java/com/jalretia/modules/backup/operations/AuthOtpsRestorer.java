/*
 * Decodes each one-time password entry of a backed-up account state, bound to the id of the new
 * account. The records that decode are added to the repository in one call, and entries that fail
 * to decode are logged and left out.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;

/**
 * Gives the restored account the one-time passwords its backed-up state lists under "otp"; the
 * backup keeps them without their owner, which becomes the restored account.
 */
public class AuthOtpsRestorer
{
  public static final String OTP     = "otp";
  public static final String USER_ID = "user_id";

  private final IOtpRepository          mOtpRepository;
  private final OtpTableRecord.Decoder  mDecoder;

  @Inject
  public AuthOtpsRestorer(IOtpRepository otpRepository, OtpTableRecord.Decoder decoder)
  {
    mOtpRepository = otpRepository;
    mDecoder = decoder;
  }

  public void restoreAuthOtps(JSONObject state, Account newAccount)
  {
    JSONArray otps = state.optJSONArray(OTP);
    // Nothing is done when the key is absent or the array is empty.
    if (otps == null || otps.isEmpty())
    {
      return;
    }
    List<OtpTableRecord> restored = new ArrayList<>();
    for (int n = 0; n < otps.length(); n++)
    {
      JSONObject otp = otps.optJSONObject(n);
      if (otp != null)
      {
        Container container = ZEUtils.buildContainer(otp);
        // The owner is written into the container before decoding, so each decoded record belongs
        // to the new account.
        container.putString(USER_ID, newAccount.getId());
        // A decode failure is logged with the account name and skips just that entry.
        mDecoder.decode(container)
          .ifFailure(e -> ZELog.backup.warn("Unable to restore a one-time password of " + newAccount.getName() + ": " + e.getMessage()))
          .toOptional()
          .ifPresent(restored::add);
      }
    }
    // One batch insert for all decoded records, skipped when none decoded.
    if (!restored.isEmpty())
    {
      mOtpRepository.addOneTimePasswordList(restored);
    }
  }
}
