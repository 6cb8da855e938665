/*
 * Coherency-check failure recording a backup item's account id and its account-less id as separate
 * "account" and "id" details.
 */
package com.jalretia.lib.Error;

import com.jalretia.modules.backup.v2.BackupItemId;

public class BackupItemTypeIsNotFolderError extends CoherencyCheckException {
    public BackupItemTypeIsNotFolderError(BackupItemId backupItemId) {
        super(ErrorCodes.BACKUP_ITEM_TYPE_IS_NOT_FOLDER);
        this.setDetail("account", backupItemId.getAccountId().getId());
        // The account part is stripped here because it is already recorded under "account".
        this.setDetail("id", backupItemId.onlyIdWithoutAccount());
    }
}
