/*
 * Error with the BACKUP_LDAP_ERROR code; the accountId argument is stored as the "server" detail
 * and the cause's message as "error".
 */
package com.jalretia.lib.Error;

public class BackupLDAPException extends ZxError {
    public BackupLDAPException(Throwable e, String accountId) {
        super(ErrorCodes.BACKUP_LDAP_ERROR);
        this.setDetail("server", accountId);
        this.setDetail("error", e.getMessage());
    }
}
