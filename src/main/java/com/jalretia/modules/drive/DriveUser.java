/*
 * Extends share targets with a settable session uuid and a capabilities container.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;

public interface DriveUser extends DriveShareTarget {

  @Override
  DriveUserType getType();

  @Override
  String getUuid();

  void setSessionUuid(String sessionUuid);

  Container getCapabilities();

}
