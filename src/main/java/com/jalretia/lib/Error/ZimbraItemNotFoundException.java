/*
 * Coherency-check exception for missing items, built either from one backup item id or from an
 * account plus a list of item ids; getStrippedMessage returns the message without the real
 * account.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.backup.v2.BackupItemId;

public class ZimbraItemNotFoundException extends CoherencyCheckException
{
    private String mAccount;
    private BackupItemId mItemId;

    public ZimbraItemNotFoundException(BackupItemId itemId) {
        mItemId = itemId;
    }

    public ZimbraItemNotFoundException(String account, String ids) {
        super(ErrorCodes.ZIMBRA_ITEM_NOT_FOUND);
        mAccount = account;
        setDetail("account", account);
        setDetail("itemIds", ids);
    }

    public BackupItemId getItemId() {
        return mItemId;
    }

    @Override
    public String getStrippedMessage() {
        // Swaps in a placeholder before building the message and restores mAccount afterwards, so
        // the stored detail is unchanged once this returns.
        setDetail("account", "'Information not available'");
        String ret = getMessage();
        setDetail("account", mAccount);
        return ret;
    }
}
