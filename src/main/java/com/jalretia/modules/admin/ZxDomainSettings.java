/*
 * Wraps a collection of domain setting rows. The no-argument constructor starts it empty, and the
 * other keeps the given collection itself.
 */
package com.jalretia.modules.admin;

import java.util.ArrayList;
import java.util.Collection;

public class ZxDomainSettings {

  public Collection<ZxDomainSettingRow> settingList;

  public ZxDomainSettings() {
    this.settingList = new ArrayList<ZxDomainSettingRow>();

  }

  public ZxDomainSettings(Collection<ZxDomainSettingRow> settingList) {
    this.settingList = settingList;
  }

}
