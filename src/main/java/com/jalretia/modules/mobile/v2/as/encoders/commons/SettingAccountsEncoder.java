/*
 * Declares the contract for writing a SettingsUserInformationEvent to an AsWriter, allowing
 * IOException from the writer.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public interface SettingAccountsEncoder {

  void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException;

}
