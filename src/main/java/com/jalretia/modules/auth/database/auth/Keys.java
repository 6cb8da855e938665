/*
 * Declares the unique keys of CREDENTIAL, OTP, STATIC_OTP_CODE, TOKEN and TRUSTED_DEVICE, and the
 * two foreign keys that link STATIC_OTP_CODE to OTP and TOKEN to CREDENTIAL. Static fields
 * initialize top to bottom, so each foreign key must come after the unique key it references, or
 * it would receive null. Table classes return these keys from getPrimaryKey and getKeys.
 */
package com.jalretia.modules.auth.database.auth;

import com.jalretia.modules.auth.database.auth.tables.Credential;
import com.jalretia.modules.auth.database.auth.tables.Otp;
import com.jalretia.modules.auth.database.auth.tables.StaticOtpCode;
import com.jalretia.modules.auth.database.auth.tables.Token;
import com.jalretia.modules.auth.database.auth.tables.TrustedDevice;
import com.jalretia.modules.auth.database.auth.tables.records.CredentialRecord;
import com.jalretia.modules.auth.database.auth.tables.records.OtpRecord;
import com.jalretia.modules.auth.database.auth.tables.records.StaticOtpCodeRecord;
import com.jalretia.modules.auth.database.auth.tables.records.TokenRecord;
import com.jalretia.modules.auth.database.auth.tables.records.TrustedDeviceRecord;

import org.jooq.ForeignKey;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling foreign key relationships and constraints of tables of 
 * the <code>AUTH</code> schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {

  // -------------------------------------------------------------------------
  // UNIQUE and PRIMARY KEY definitions
  // -------------------------------------------------------------------------

  public static final UniqueKey<CredentialRecord> CONSTRAINT_F = Internal.createUniqueKey(Credential.CREDENTIAL, DSL.name("CONSTRAINT_F"), new TableField[] { Credential.CREDENTIAL.ID, Credential.CREDENTIAL.USER_ID }, true);
  // Allows one credential LABEL per USER_ID, so a second credential for the same user with an
  // existing label violates this key.
  public static final UniqueKey<CredentialRecord> CONSTRAINT_F4 = Internal.createUniqueKey(Credential.CREDENTIAL, DSL.name("CONSTRAINT_F4"), new TableField[] { Credential.CREDENTIAL.USER_ID, Credential.CREDENTIAL.LABEL }, true);
  public static final UniqueKey<OtpRecord> CONSTRAINT_1 = Internal.createUniqueKey(Otp.OTP, DSL.name("CONSTRAINT_1"), new TableField[] { Otp.OTP.ID }, true);
  // Forbids two OTP rows with the same USER_ID, SECRET and ALGORITHM; a different algorithm for
  // the same user and secret is allowed.
  public static final UniqueKey<OtpRecord> CONSTRAINT_13 = Internal.createUniqueKey(Otp.OTP, DSL.name("CONSTRAINT_13"), new TableField[] { Otp.OTP.USER_ID, Otp.OTP.SECRET, Otp.OTP.ALGORITHM }, true);
  public static final UniqueKey<StaticOtpCodeRecord> CONSTRAINT_B = Internal.createUniqueKey(StaticOtpCode.STATIC_OTP_CODE, DSL.name("CONSTRAINT_B"), new TableField[] { StaticOtpCode.STATIC_OTP_CODE.ID }, true);
  public static final UniqueKey<TokenRecord> CONSTRAINT_4 = Internal.createUniqueKey(Token.TOKEN, DSL.name("CONSTRAINT_4"), new TableField[] { Token.TOKEN.ID }, true);
  // Unique on the triple ACCOUNT_ID, IP, DEVICE_ID, so the same device at a new IP counts as a
  // separate row.
  public static final UniqueKey<TrustedDeviceRecord> CONSTRAINT_2 = Internal.createUniqueKey(TrustedDevice.TRUSTED_DEVICE, DSL.name("CONSTRAINT_2"), new TableField[] { TrustedDevice.TRUSTED_DEVICE.ACCOUNT_ID, TrustedDevice.TRUSTED_DEVICE.IP, TrustedDevice.TRUSTED_DEVICE.DEVICE_ID }, true);

  // -------------------------------------------------------------------------
  // FOREIGN KEY definitions
  // -------------------------------------------------------------------------

  public static final ForeignKey<StaticOtpCodeRecord, OtpRecord> CONSTRAINT_B6 = Internal.createForeignKey(StaticOtpCode.STATIC_OTP_CODE, DSL.name("CONSTRAINT_B6"), new TableField[] { StaticOtpCode.STATIC_OTP_CODE.OTP_ID }, CONSTRAINT_1, new TableField[] { Otp.OTP.ID }, true);
  // References CONSTRAINT_F, whose columns are ID then USER_ID, but lists the target fields as
  // USER_ID then ID so they pair by position with TOKEN.USER_ID and TOKEN.CREDENTIAL_ID. Swapping
  // either list would match a token's user against a credential id.
  public static final ForeignKey<TokenRecord, CredentialRecord> CONSTRAINT_4C = Internal.createForeignKey(Token.TOKEN, DSL.name("CONSTRAINT_4C"), new TableField[] { Token.TOKEN.USER_ID, Token.TOKEN.CREDENTIAL_ID }, Keys.CONSTRAINT_F, new TableField[] { Credential.CREDENTIAL.USER_ID, Credential.CREDENTIAL.ID }, true);
}
