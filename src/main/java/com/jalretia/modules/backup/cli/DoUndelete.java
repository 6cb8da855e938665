/*
 * Declares the doUndelete command, which works on one account over a date range. It uses a schema,
 * help text and a progress template whose six counter keys match those of the
 * restore-on-new-account command. Execution is inherited from ZxBackupCommand.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxAccountName;
import com.jalretia.zxcli.datatypes.ZxEmail;

import java.util.Date;

public class DoUndelete extends ZxBackupCommand {
    public static final String OPERATION_NAME = "Undelete";
    /**
     * String.format fills the six %s slots in order with the counter keys. This yields
     * ${0,numItemsRestored} on the first counter line and ${0,numDriveItemsUnrestorable} on the
     * last.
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

    public DoUndelete(ZxCommand parent) {
      super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
      // account, start_date and end_date are all required. Their examples show that a date accepts
      // either a quoted timestamp or a keyword, first for the start and last for the end; the
      // usage example uses last. target_original_folder defaults to true, while apply_hsm (sent as
      // obeyHSM) and notifications have no default.
      return new ZxCLIParameter[]{
        new ZxCLIParameter("account", "accountName", true, ZxAccountName.class),
        new ZxCLIParameter("start_date", "startDate", true, Date.class)
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|first"),
        new ZxCLIParameter("end_date", "endDate", true, Date.class)
          .setExample("\"dd/MM/yyyy HH:mm:ss\"|last"),
        new ZxCLIParameter("target_original_folder", "targetOriginalFolder", false, Boolean.class)
          .setDefaultValue("true"),
        new ZxCLIParameter("apply_hsm", "obeyHSM", false, Boolean.class),
        new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class)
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
        return "zxsuite backup doundelete john@example.com \"08/10/2012 10:15:00\" last\n" +
            "Performs an undelete on the john@example.com account of all items deleted between 08/10/2012 10:15:00 and the latest data available";
    }

    @Override
    public String getDescription() {
        return "Perform an Undelete Restore";
    }

    @Override
    public String getCommandName() {
        return "doUndelete";
    }

    @Override
    public boolean isProgressSupported() {
        return true;
    }
}
