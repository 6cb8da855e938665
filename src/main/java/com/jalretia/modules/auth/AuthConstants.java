/*
 * Names the database schema, tables and columns the auth module uses, plus the keys for the
 * matching entity fields. Table names are qualified with the schema prefix, so each is a full
 * "auth.<table>" reference. Most FIELD_ constants alias their DB_ column constant, so a column
 * name and its field key are one string. Several tables reuse another table's column constant
 * (user id, label, algorithm, enabled, created, modified). Editing one of those constants
 * therefore renames the column in every table that reuses it.
 */
package com.jalretia.modules.auth;

@SuppressWarnings({"squid:MissingJavadocMethod"})
public final class AuthConstants {

  // The private constructor blocks instantiation, since the class only carries static constants.
  private AuthConstants() {
  }

  /**
   * Database tables and columns
   */
  public static final String DB_NAME = "auth";
  // Both operands are constants, so each table name is a compile-time constant: "auth" + ".token"
  // gives "auth.token".
  public static final String DB_TABLE_TOKEN = DB_NAME + ".token";
  public static final String DB_TABLE_CREDENTIAL = DB_NAME + ".credential";
  public static final String DB_TABLE_AUDIT = DB_NAME + ".audit";
  public static final String DB_TABLE_TRUSTED_DEVICE = DB_NAME + ".trusted_device";
  public static final String DB_TABLE_OTP = DB_NAME + ".otp";
  public static final String DB_TABLE_STATIC_OTP_CODE = DB_NAME + ".static_otp_code";
  // Column names of the token table; the FIELD_TOKEN_ aliases below take their values from these.
  public static final String DB_TOKEN_ID = "id";
  public static final String DB_TOKEN_USER_ID = "user_id";
  public static final String DB_TOKEN_CREDENTIAL_ID = "credential_id";
  public static final String DB_TOKEN_EXPIRATION_TIMESTAMP = "expiration_timestamp";
  public static final String DB_TOKEN_ACTIVE = "active";
  public static final String DB_TOKEN_ZIMBRA_TOKEN_ID = "zimbra_token_id";
  public static final String DB_TOKEN_LAST_USED = "last_used";
  public static final String DB_TOKEN_INITIAL_ADDRESS = "initial_address";
  public static final String DB_TOKEN_RETRY_COUNT = "retry_count";
  // Each token field key is the same string as its column, so a token's field map and its row
  // share key spellings.
  public static final String FIELD_TOKEN_ID = DB_TOKEN_ID;
  public static final String FIELD_TOKEN_USER_ID = DB_TOKEN_USER_ID;
  public static final String FIELD_TOKEN_CREDENTIAL_ID = DB_TOKEN_CREDENTIAL_ID;
  public static final String FIELD_TOKEN_EXPIRATION_TIMESTAMP = DB_TOKEN_EXPIRATION_TIMESTAMP;
  public static final String FIELD_TOKEN_ACTIVE = DB_TOKEN_ACTIVE;
  public static final String FIELD_TOKEN_ZIMBRA_TOKEN_ID = DB_TOKEN_ZIMBRA_TOKEN_ID;
  public static final String FIELD_TOKEN_LAST_USED = DB_TOKEN_LAST_USED;
  public static final String FIELD_TOKEN_RETRY_COUNT = DB_TOKEN_RETRY_COUNT;
  // Unlike the token columns, this string has the "db_" prefix and no FIELD_ alias.
  public static final String DB_TOKEN_EXISTS = "db_token_exists";

  public static final String DB_CREDENTIAL_ID = "id";
  public static final String DB_CREDENTIAL_HASH = "hash";
  public static final String DB_CREDENTIAL_ALGORITHM = "algorithm";
  public static final String DB_CREDENTIAL_LABEL = "label";
  // The credential user column reuses the token constant, so both tables use "user_id" and change
  // together.
  public static final String DB_CREDENTIAL_USER_ID = DB_TOKEN_USER_ID;
  public static final String DB_CREDENTIAL_TYPE = "type";
  // The constant name mentions a password, but the column it names is just "generated".
  public static final String DB_CREDENTIAL_PASSWORD_GENERATED = "generated";
  public static final String DB_CREDENTIAL_SERVICES = "services";
  public static final String DB_CREDENTIAL_ENABLED = "enabled";
  public static final String DB_CREDENTIAL_CREATED = "created";
  public static final String DB_CREDENTIAL_MODIFIED = "modified";
  public static final String FIELD_CREDENTIAL_ID = DB_CREDENTIAL_ID;
  public static final String FIELD_CREDENTIAL_HASH = DB_CREDENTIAL_HASH;
  public static final String FIELD_CREDENTIAL_ALGORITHM = DB_CREDENTIAL_ALGORITHM;
  public static final String FIELD_CREDENTIAL_LABEL = DB_CREDENTIAL_LABEL;
  public static final String FIELD_CREDENTIAL_USER_ID = DB_CREDENTIAL_USER_ID;
  public static final String FIELD_CREDENTIAL_TYPE = DB_CREDENTIAL_TYPE;
  public static final String FIELD_CREDENTIAL_PASSWORD_GENERATED =
      DB_CREDENTIAL_PASSWORD_GENERATED;
  public static final String FIELD_CREDENTIAL_SERVICES = DB_CREDENTIAL_SERVICES;
  // The singular "service" key has no DB_ column behind it, unlike the plural services column it
  // sits beside.
  public static final String FIELD_CREDENTIAL_SERVICE = "service";
  public static final String FIELD_CREDENTIAL_ENABLED = DB_CREDENTIAL_ENABLED;
  public static final String FIELD_CREDENTIAL_CREATED = DB_CREDENTIAL_CREATED;
  public static final String FIELD_CREDENTIAL_MODIFIED = DB_CREDENTIAL_MODIFIED;

  // Audit rows reuse the token user and credential id column names; the audit's own link to a
  // token is the "token_id" column.
  public static final String DB_AUDIT_TOKEN_ID = "token_id";
  public static final String DB_AUDIT_USER_ID = DB_TOKEN_USER_ID;
  public static final String DB_AUDIT_CREDENTIAL_ID = DB_TOKEN_CREDENTIAL_ID;
  public static final String DB_AUDIT_IP_ADDRESS = "ip_address";
  public static final String DB_AUDIT_DEVICE_ID = "device_id";
  public static final String DB_AUDIT_USER_AGENT = "user_agent";
  public static final String DB_AUDIT_PROTOCOL = "protocol";
  public static final String DB_AUDIT_SERVICE_NAME = "service_name";
  public static final String DB_AUDIT_HTTP_ORIGIN = "http_origin";
  public static final String DB_AUDIT_RAW_CONTEXT = "raw_context";
  public static final String DB_AUDIT_SUCCESSFUL = "successful";
  public static final String DB_AUDIT_TIMESTAMP = "timestamp";
  // "audits" is a field key with no column constant of its own.
  public static final String FIELD_TOKEN_AUDITS = "audits";

  public static final String DB_TRUSTED_DEVICE_IP = "ip";
  public static final String DB_TRUSTED_DEVICE_DEVICE_ID = "device_id";
  public static final String DB_TRUSTED_DEVICE_ACCOUNT_ID = "account_id";
  // The constant is named for IPs but sits with the trusted-device columns, and its string equals
  // the token expiration column's.
  public static final String DB_TRUSTED_IP_EXPIRATION_TIMESTAMP = "expiration_timestamp";
  public static final String FIELD_TRUSTED_DEVICE_IP = DB_TRUSTED_DEVICE_IP;
  public static final String FIELD_TRUSTED_DEVICE_DEVICE_ID = DB_TRUSTED_DEVICE_DEVICE_ID;
  public static final String FIELD_TRUSTED_DEVICE_ACCOUNT_ID = DB_TRUSTED_DEVICE_ACCOUNT_ID;
  public static final String FIELD_TRUSTED_IP_EXPIRATION_TIMESTAMP =
      DB_TRUSTED_IP_EXPIRATION_TIMESTAMP;

  public static final String DB_OTP_ID = "id";
  // OTP columns reuse the user, label, algorithm, enabled, created and modified constants from the
  // token and credential sections.
  public static final String DB_OTP_USER_ID = DB_TOKEN_USER_ID;
  public static final String DB_OTP_SECRET = "secret";
  public static final String DB_OTP_LABEL = DB_CREDENTIAL_LABEL;
  public static final String DB_OTP_ISSUER = "issuer";
  public static final String DB_OTP_ALGORITHM = DB_CREDENTIAL_ALGORITHM;
  public static final String DB_OTP_DIGITS_LENGTH = "digits_length";
  public static final String DB_OTP_PERIOD = "period";
  public static final String DB_OTP_PIN = "pin";
  public static final String DB_OTP_PIN_PREPEND = "pin_prepend";
  public static final String DB_OTP_ENABLED = DB_CREDENTIAL_ENABLED;
  public static final String DB_OTP_CREATED = DB_CREDENTIAL_CREATED;
  public static final String DB_OTP_MODIFIED = DB_CREDENTIAL_MODIFIED;
  public static final String DB_OTP_FAILED_ATTEMPTS = "failed_attempts";
  public static final String FIELD_OTP_ID = DB_OTP_ID;
  public static final String FIELD_OTP_USER_ID = DB_OTP_USER_ID;
  public static final String FIELD_OTP_SECRET = DB_OTP_SECRET;
  public static final String FIELD_OTP_LABEL = DB_OTP_LABEL;
  public static final String FIELD_OTP_ISSUER = DB_OTP_ISSUER;
  public static final String FIELD_OTP_ALGORITHM = DB_OTP_ALGORITHM;
  public static final String FIELD_OTP_DIGITS_LENGTH = DB_OTP_DIGITS_LENGTH;
  public static final String FIELD_OTP_PERIOD = DB_OTP_PERIOD;
  public static final String FIELD_OTP_PIN = DB_OTP_PIN;
  public static final String FIELD_OTP_PIN_PREPEND = DB_OTP_PIN_PREPEND;
  public static final String FIELD_OTP_ENABLED = DB_OTP_ENABLED;
  public static final String FIELD_OTP_CREATED = DB_OTP_CREATED;
  public static final String FIELD_OTP_MODIFIED = DB_OTP_MODIFIED;
  public static final String FIELD_OTP_FAILED_ATTEMPTS = DB_OTP_FAILED_ATTEMPTS;
  // "static_otp_codes" is a field key only; the codes themselves live in the static OTP code
  // table.
  public static final String FIELD_STATIC_OTP_CODES = "static_otp_codes";

  public static final String DB_STATIC_OTP_CODE_ID = "id";
  public static final String DB_STATIC_OTP_CODE_OTP_ID = "otp_id";
  public static final String DB_STATIC_OTP_CODE_CODE = "code";
  // These static OTP code columns are plain literals rather than reused constants, so editing the
  // credential constants does not rename them, even where the strings match.
  public static final String DB_STATIC_OTP_CODE_ENABLED = "enabled";
  public static final String DB_STATIC_OTP_CODE_CREATED = "created";
  public static final String DB_STATIC_OTP_CODE_LAST_USED = "last_used";
  public static final String DB_STATIC_OTP_CODE_USED = "used";
  public static final String FIELD_STATIC_OTP_CODE_ID = DB_STATIC_OTP_CODE_ID;
  public static final String FIELD_STATIC_OTP_CODE_OTP_ID = DB_STATIC_OTP_CODE_OTP_ID;
  public static final String FIELD_STATIC_OTP_CODE_CODE = DB_STATIC_OTP_CODE_CODE;
  public static final String FIELD_STATIC_OTP_CODE_ENABLED = DB_STATIC_OTP_CODE_ENABLED;
  public static final String FIELD_STATIC_OTP_CODE_CREATED = DB_STATIC_OTP_CODE_CREATED;
  public static final String FIELD_STATIC_OTP_CODE_LAST_USED = DB_STATIC_OTP_CODE_LAST_USED;
  public static final String FIELD_STATIC_OTP_CODE_USED = DB_STATIC_OTP_CODE_USED;

  /**
   * Reusable Database tables and columns names
   */
  public static final String DB_USER_ID = "user_id";
  // These generic names hold the same strings as the table-specific user, expiration and enabled
  // columns.
  public static final String DB_EXPIRATION_TIMESTAMP = "expiration_timestamp";
  public static final String DB_ENABLED = "enabled";
  // This is the only upper-case name here; DB_NOT_INITIALIZED below is the only int constant.
  public static final String DB_VERSION = "VERSION";
  public static final int DB_NOT_INITIALIZED = 0;

  // These context field keys take their values from the audit column constants, so each key
  // matches the spelling of its audit column.
  public static final String FIELD_IP_ADDRESS = DB_AUDIT_IP_ADDRESS;
  public static final String FIELD_DEVICE_ID = DB_AUDIT_DEVICE_ID;
  public static final String FIELD_USER_AGENT = DB_AUDIT_USER_AGENT;
  public static final String FIELD_PROTOCOL = DB_AUDIT_PROTOCOL;
  public static final String FIELD_SERVICE_NAME = DB_AUDIT_SERVICE_NAME;
  public static final String FIELD_HTTP_ORIGIN = DB_AUDIT_HTTP_ORIGIN;
  public static final String FIELD_RAW_CONTEXT = DB_AUDIT_RAW_CONTEXT;
  // "raw_request" and "auth_method" have no column constant behind them.
  public static final String FIELD_RAW_REQUEST = "raw_request";
  public static final String FIELD_AUTH_METHOD = "auth_method";
}
