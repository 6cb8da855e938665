/*
 * Carries an OTP record, the static code tables that go with it, a server id and a user id. All
 * fields are final. Unlike the credential commands, the constructor takes the record and the codes
 * first and the ids last. The list is kept as passed.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.ha.auth.command.OtpCommand;

import java.util.List;

/**
 * Adds a one-time password together with its static codes.
 */
public class AddOtpAndStaticCodesCommand implements OtpCommand {

  private final OtpTableRecord otpTableRecord;
  private final List<StaticOtpCodeTable> staticOtpCodeTables;
  private final String serverId;
  private final String userId;

  public AddOtpAndStaticCodesCommand(
      OtpTableRecord otpTableRecord,
      List<StaticOtpCodeTable> staticOtpCodeTables,
      String serverId,
      String userId) {
    this.otpTableRecord = otpTableRecord;
    this.staticOtpCodeTables = staticOtpCodeTables;
    this.serverId = serverId;
    this.userId = userId;
  }

  public OtpTableRecord getOtpTableRecord() {
    return otpTableRecord;
  }

  public List<StaticOtpCodeTable> getStaticOtpCodeTables() {
    return staticOtpCodeTables;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUserId() {
    return userId;
  }
}
