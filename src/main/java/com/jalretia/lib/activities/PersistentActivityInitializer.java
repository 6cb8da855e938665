/*
 * Guice singleton that bundles the injected MailboxManager and Provisioning so both can be passed
 * to PersistentActivity.init as one argument; they are fixed at construction and only read through
 * getters.
 */
package com.jalretia.lib.activities;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

@Singleton
public class PersistentActivityInitializer
{
    private final MailboxManager mMailboxManager;
    private final Provisioning mProvisioning;

    public MailboxManager getMailboxManager()
    {
        return mMailboxManager;
    }

    public Provisioning getProvisioning()
    {
        return mProvisioning;
    }

    @Inject
    public PersistentActivityInitializer(
        MailboxManager mailboxManager,
        Provisioning provisioning
    )
    {
        mMailboxManager = mailboxManager;
        mProvisioning = provisioning;
    }
}
