/*
 * Declares the AUTH schema as one shared instance, Auth.AUTH, which points at the seven table
 * singletons both through instance fields and through getTables, and reports
 * DefaultCatalog.DEFAULT_CATALOG as its catalog. Table classes such as Audit return Auth.AUTH from
 * getSchema, which ties each table back to this schema.
 */
package com.jalretia.modules.auth.database.auth;

import com.jalretia.modules.auth.database.DefaultCatalog;
import com.jalretia.modules.auth.database.auth.tables.Audit;
import com.jalretia.modules.auth.database.auth.tables.Credential;
import com.jalretia.modules.auth.database.auth.tables.Dbinfo;
import com.jalretia.modules.auth.database.auth.tables.Otp;
import com.jalretia.modules.auth.database.auth.tables.StaticOtpCode;
import com.jalretia.modules.auth.database.auth.tables.Token;
import com.jalretia.modules.auth.database.auth.tables.TrustedDevice;

import java.util.Arrays;
import java.util.List;

import org.jooq.Catalog;
import org.jooq.Table;
import org.jooq.impl.SchemaImpl;

public class Auth extends SchemaImpl {

  private static final long serialVersionUID = 1L;

  /**
   * The reference instance of <code>AUTH</code>
   */
  public static final Auth AUTH = new Auth();

  /**
   * Instance copies of the table singletons, so a schema-qualified path such as Auth.AUTH.TOKEN
   * yields the same object as Token.TOKEN.
   */
  public final Audit AUDIT = com.jalretia.modules.auth.database.auth.tables.Audit.AUDIT;
  public final Credential CREDENTIAL = com.jalretia.modules.auth.database.auth.tables.Credential.CREDENTIAL;
  public final Dbinfo DBINFO = com.jalretia.modules.auth.database.auth.tables.Dbinfo.DBINFO;
  public final Otp OTP = com.jalretia.modules.auth.database.auth.tables.Otp.OTP;
  public final StaticOtpCode STATIC_OTP_CODE = com.jalretia.modules.auth.database.auth.tables.StaticOtpCode.STATIC_OTP_CODE;
  public final Token TOKEN = com.jalretia.modules.auth.database.auth.tables.Token.TOKEN;
  public final TrustedDevice TRUSTED_DEVICE = com.jalretia.modules.auth.database.auth.tables.TrustedDevice.TRUSTED_DEVICE;

  /**
   * No further instances allowed
   */
  private Auth() {
    // The catalog argument is null, and getCatalog below supplies the catalog instead.
    super("AUTH", null);
  }


  @Override
  public Catalog getCatalog() {
    return DefaultCatalog.DEFAULT_CATALOG;
  }

  @Override
  public final List<Table<?>> getTables() {
    // Builds a new fixed-size list on each call, so callers can't add or remove tables through it,
    // and the tables always come back in this order.
    return Arrays.<Table<?>>asList(
      Audit.AUDIT,
      Credential.CREDENTIAL,
      Dbinfo.DBINFO,
      Otp.OTP,
      StaticOtpCode.STATIC_OTP_CODE,
      Token.TOKEN,
      TrustedDevice.TRUSTED_DEVICE);
  }
}
