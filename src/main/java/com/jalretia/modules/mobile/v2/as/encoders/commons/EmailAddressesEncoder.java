/*
 * Contract for writing email addresses taken from a SettingsUserInformationEvent through an
 * AsWriter. Implementations choose which addresses to write and which tags to use.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public interface EmailAddressesEncoder
{
  void encode(AsWriter writer, SettingsUserInformationEvent settingsUserInformationEvent)
    throws IOException;
}
