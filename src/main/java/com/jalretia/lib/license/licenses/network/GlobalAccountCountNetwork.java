/*
 * Reports the account total straight from the Zimbra LicenseManager's account count, cast to int;
 * update does nothing and the timestamp is always the current time.
 */
package com.jalretia.lib.license.licenses.network;

import com.jalretia.utils.GlobalAccountCount;
import com.zimbra.cs.license.LicenseManager;

public class GlobalAccountCountNetwork implements GlobalAccountCount {
    @Override
    public void update() {

    }

    @Override
    public int getTotalAccounts() {
        return (int) LicenseManager.getInstance().getAccountCount();
    }

    @Override
    public long getTimestamp() {
        return System.currentTimeMillis();
    }
}
