package com.jalretia.modules.auth.entities.httpresponse.v1;

/**
 * A second-factor answer: the id of the chosen OTP, the code typed and whether the device is to be
 * trusted from now on.
 */
public class OTPValidateRequest {

  private final String  id;
  private final String  code;
  private final boolean secureDevice;

  public OTPValidateRequest(String id, String code, boolean secureDevice) {
    this.id = id;
    this.code = code;
    this.secureDevice = secureDevice;
  }

  public String getId() {
    return id;
  }

  public String getCode() {
    return code;
  }

  public boolean isSecureDevice() {
    return secureDevice;
  }
}
