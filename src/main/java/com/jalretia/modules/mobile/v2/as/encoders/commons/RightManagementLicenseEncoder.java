/*
 * Declares the contract for writing one RightManagementLicenseEvent to an AsWriter; SearchEncoder
 * hands its license events to an implementation.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.RightManagementLicenseEvent;

import java.io.IOException;

public interface RightManagementLicenseEncoder {

  void encode(AsWriter writer, RightManagementLicenseEvent event) throws IOException;
}
