/*
 * A timestamped account count source; by default each module's count equals the total.
 */
package com.jalretia.utils;

import com.jalretia.lib.ModuleName;

public interface GlobalAccountCount  {

  void update();
  int getTotalAccounts();
  default int getAccountsPerModule(ModuleName moduleName) {
    return getTotalAccounts();
  }
  long getTimestamp();

}
