/*
 * Declares the contract for writing a RightManagementInformationEvent to an AsWriter through a
 * method named encoder, which may throw IOException.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.RightManagementInformationEvent;

import java.io.IOException;

public interface RightManagementInformationEncoder {

  void encoder(AsWriter writer, RightManagementInformationEvent event)  throws IOException;
}
