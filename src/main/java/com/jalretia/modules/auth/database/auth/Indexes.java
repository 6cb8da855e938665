/*
 * Defines eight non-unique indexes over columns of AUDIT, TOKEN, TRUSTED_DEVICE and OTP; the final
 * false argument marks each as non-unique. Each index sits in a static field that table classes
 * return from getIndexes, as Audit does for its four.
 */
package com.jalretia.modules.auth.database.auth;

import com.jalretia.modules.auth.database.auth.tables.Audit;
import com.jalretia.modules.auth.database.auth.tables.Otp;
import com.jalretia.modules.auth.database.auth.tables.Token;
import com.jalretia.modules.auth.database.auth.tables.TrustedDevice;

import org.jooq.Index;
import org.jooq.OrderField;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling indexes of tables of the <code>AUTH</code> schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Indexes {

  // -------------------------------------------------------------------------
  // INDEX definitions
  // -------------------------------------------------------------------------

  public static final Index AUDIT_CREDENTIAL_ID = Internal.createIndex(DSL.name("AUDIT_CREDENTIAL_ID"), Audit.AUDIT, new OrderField[] { Audit.AUDIT.CREDENTIAL_ID }, false);
  public static final Index AUDIT_TIMESTAMP = Internal.createIndex(DSL.name("AUDIT_TIMESTAMP"), Audit.AUDIT, new OrderField[] { Audit.AUDIT.TIMESTAMP }, false);
  public static final Index AUDIT_TOKEN_ID = Internal.createIndex(DSL.name("AUDIT_TOKEN_ID"), Audit.AUDIT, new OrderField[] { Audit.AUDIT.TOKEN_ID }, false);
  public static final Index AUDIT_USER_ID = Internal.createIndex(DSL.name("AUDIT_USER_ID"), Audit.AUDIT, new OrderField[] { Audit.AUDIT.USER_ID }, false);
  public static final Index EXPIRATION_TIMESTAMP_INDEX = Internal.createIndex(DSL.name("EXPIRATION_TIMESTAMP_INDEX"), Token.TOKEN, new OrderField[] { Token.TOKEN.EXPIRATION_TIMESTAMP }, false);
  public static final Index IDX_TRUSTED_DEVICE_ACCOUNT_ID = Internal.createIndex(DSL.name("IDX_TRUSTED_DEVICE_ACCOUNT_ID"), TrustedDevice.TRUSTED_DEVICE, new OrderField[] { TrustedDevice.TRUSTED_DEVICE.ACCOUNT_ID }, false);
  // Indexes OTP by SECRET then ALGORITHM without USER_ID, so lookups by secret alone can use it;
  // the order of the array is the order of the index's columns.
  public static final Index OTP_SECRET_ALGORITHM = Internal.createIndex(DSL.name("OTP_SECRET_ALGORITHM"), Otp.OTP, new OrderField[] { Otp.OTP.SECRET, Otp.OTP.ALGORITHM }, false);
  // Leads with USER_ID, so it also serves lookups by user alone or by user and secret; it covers
  // the same three columns as the unique key CONSTRAINT_13 in Keys.
  public static final Index OTP_USER_SECRET_ALGORITHM = Internal.createIndex(DSL.name("OTP_USER_SECRET_ALGORITHM"), Otp.OTP, new OrderField[] { Otp.OTP.USER_ID, Otp.OTP.SECRET, Otp.OTP.ALGORITHM }, false);
}
