package com.jalretia.modules.auth.database.auth;

import com.jalretia.modules.auth.database.auth.tables.Audit;
import com.jalretia.modules.auth.database.auth.tables.Credential;
import com.jalretia.modules.auth.database.auth.tables.Dbinfo;
import com.jalretia.modules.auth.database.auth.tables.Otp;
import com.jalretia.modules.auth.database.auth.tables.StaticOtpCode;
import com.jalretia.modules.auth.database.auth.tables.Token;
import com.jalretia.modules.auth.database.auth.tables.TrustedDevice;

/**
 * Convenience access to all tables in AUTH
 */
public class Tables {

  /**
   * The table AUTH.AUDIT
   */
  public static final Audit AUDIT = Audit.AUDIT;

  /**
   * The table AUTH.CREDENTIAL
   */
  public static final Credential CREDENTIAL = Credential.CREDENTIAL;

  /**
   * The table AUTH.DBINFO
   */
  public static final Dbinfo DBINFO = Dbinfo.DBINFO;

  /**
   * The table AUTH.OTP
   */
  public static final Otp OTP = Otp.OTP;

  /**
   * The table AUTH.STATIC_OTP_CODE
   */
  public static final StaticOtpCode STATIC_OTP_CODE = StaticOtpCode.STATIC_OTP_CODE;

  /**
   * The table AUTH.TOKEN
   */
  public static final Token TOKEN = Token.TOKEN;

  /**
   * The table AUTH.TRUSTED_DEVICE
   */
  public static final TrustedDevice TRUSTED_DEVICE = TrustedDevice.TRUSTED_DEVICE;
}
