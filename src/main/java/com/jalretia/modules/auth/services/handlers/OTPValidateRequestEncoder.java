/*
 * Writes an OTPValidateRequest as a container with the keys id, code and secureDevice. The decoder
 * reads the same constants, so changing a key here changes what both sides expect.
 */
package com.jalretia.modules.auth.services.handlers;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Encoder;
import com.jalretia.modules.auth.entities.httpresponse.v1.OTPValidateRequest;

public class OTPValidateRequestEncoder implements Encoder<OTPValidateRequest> {

  public static final String ID = "id";
  public static final String CODE = "code";
  public static final String SECURE_DEVICE = "secureDevice";

  @Override
  public Container encode(OTPValidateRequest request) {
    Container container = new ContainerImpl();
    container.putString(ID, request.getId());
    container.putString(CODE, request.getCode());
    // secureDevice is always written, so a round trip never relies on the decoder's false default.
    container.putBoolean(SECURE_DEVICE, request.isSecureDevice());
    return container;
  }
}
