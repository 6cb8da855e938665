/*
 * Wraps the two static Mailbox.createFakeMailbox overloads in an instance class, building a fake
 * mailbox from an Account or from an id, account id and schema group id.
 */
package com.jalretia.lib.provisioning;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;

public class FakeMailboxFactory {
    public Mailbox create(@Nonnull Account account) {
        return Mailbox.createFakeMailbox(account);
    }

    public Mailbox create(long id, String accountId, int schemaGroupId) {
        return Mailbox.createFakeMailbox(id, accountId, schemaGroupId);
    }
}
