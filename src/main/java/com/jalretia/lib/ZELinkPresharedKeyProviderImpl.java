/*
 * Singleton whose preshared key is the LDAP password read from ConfigAccessor at every get(), so
 * both peers must hold the same password.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ZELinkPresharedKeyProviderImpl implements ZELinkPresharedKeyProvider
{
    private final ConfigAccessor mConfigAccessor;

    @Inject
    public ZELinkPresharedKeyProviderImpl(ConfigAccessor configAccessor)
    {
        mConfigAccessor = configAccessor;
    }

    public String get()
    {
        return mConfigAccessor.getLdapPassword();
    }
}
