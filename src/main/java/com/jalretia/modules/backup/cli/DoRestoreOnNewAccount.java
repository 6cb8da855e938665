/*
 * Declares the doRestoreOnNewAccount command, which restores a source account's backup into a
 * destination account, through a schema, help text and a progress template built once at class
 * load. Execution is inherited from ZxBackupCommand. OPERATION_NAME and the template are public
 * constants, which getCommandOperationName and getProgressTemplate simply return.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccount;
import com.jalretia.zxcli.datatypes.ZxEmail;

import java.util.Date;

public class DoRestoreOnNewAccount extends ZxBackupCommand {
    /**
     * Public so other code can use the same operation name that getCommandOperationName returns.
     */
    public static final String OPERATION_NAME = "RestoreOnNew";
    /**
     * String.format runs once at class load and fills the six %s slots in order with the key
     * names. The first line therefore carries ${0,numItemsRestored} and the last carries
     * ${0,numDriveItemsUnrestorable}. DoUndelete builds a template with the same six keys.
     */
    public static final String sProgressTemplate = String.format(
            " -- \n" +
            " Restored     Zimbra Items : ${0,%s}\n" +
            " Skipped      Zimbra Items : ${0,%s}\n" +
            " Unrestorable Zimbra Items : ${0,%s}\n" +
            " Restored     Drive  Items : ${0,%s}\n" +
            " Skipped      Drive  Items : ${0,%s}\n" +
            " Unrestorable Drive  Items : ${0,%s}\n",
        "numItemsRestored", "numItemsSkipped", "numItemsUnrestorable",
        "numDriveItemsRestored", "numDriveItemsSkipped", "numDriveItemsUnrestorable");

    public DoRestoreOnNewAccount(ZxCommand parent) {
        super(parent);
    }

    /**
     * Returns the specific schema that specifies the parameters used in the command
     */
    @Override
    public ZxCLIParameter[] getSchema() {
      return new ZxCLIParameter[]{
        new ZxCLIParameter("source_account", "srcAccountName", true, String.class)
          .setExample("Account name or id")
          .setToLowerCase(true),
        new ZxCLIParameter("destination_account", "dstAccountName", true, ZxAccount.class),
        new ZxCLIParameter("date", "date", true, Date.class)
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|last")
          .setDefaultValue("last"),
        new ZxCLIParameter("restore_chat_buddies", "restoreChatBuddies", false, Boolean.class),
        new ZxCLIParameter("apply_hsm", "obeyHSM", false, Boolean.class),
        new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
        new ZxCLIParameter("restore_datasource", "restoreDatasource", false, Boolean.class)
          .setDefaultValue("true")
      };
    }

    @Override
    public String getCommandOperationName() {
        return OPERATION_NAME;
    }

    @Override
    public String getProgressTemplate() {
        return sProgressTemplate;
    }

    @Override
    public String getUsageExample() {
        return "zxsuite backup dorestoreonnewaccount john@example.com john_restored@example.com \"28/09/2012 10:15:10\"\n" +
                "Restores the john@example.com account in a new account named john_restored@example.com";
    }

    @Override
    public String getDescription() {
        return "Perform a Restore on New Account";
    }

    @Override
    public String getCommandName() {
        return "doRestoreOnNewAccount";
    }

    @Override
    public boolean isProgressSupported() {
        return true;
    }
}
