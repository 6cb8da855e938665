/*
 * Archives the previous day's rotated mailbox, sync and audit logs into one tar.gz per day under
 * the backup path's "logs/" directory. doOperation names today's archive, first prunes older
 * archives older than the server's retention, and skips the run when today's archive already
 * exists. It then collects the logs that are present, archives them and records counters in the
 * operation context. ntOperationCompleted reports those counters when "done" is true, and
 * otherwise reports the "message" attribute. The shared formatter df names the archives, parses
 * archive names when pruning and dates the rotated log names, so its pattern ties the three
 * together.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ZEBackupServer;
import com.jalretia.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * This operation allow the backup of the zimbra log files.
 *
 */
public class ZELogBackupOperation extends ZEBackupOperation {

    /**
     * Used for archive names such as "<today>.tar.gz" and for the date suffix of rotated logs.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private final ServerConfig mServerConfig;
    /**
     * Shared by archive naming, pruning and rotated-log lookup.
     */
    DateFormat df;

    public ZELogBackupOperation(
            Account requester,
            String origin,
            Provisioning provisioning,
            ChatBackupHelper chatBackupHelper,
            ConfigAccessor configAccessor,
            ServerConfig serverConfig
    ) {
        super(requester, origin, "LogBackup", "Log Backup", provisioning, chatBackupHelper, configAccessor);
        df = new SimpleDateFormat(DATE_FORMAT);
        mServerConfig = serverConfig;
    }

    @Override
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {

        String subject = getCommercialModuleName() + " Notification, " + getDescName() + " Completed.";
        String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n"
                + getDescName() + " Completed.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text += "\n";
        text += getOperationInfo();
        text += "\n";
        // "done" is set only after an archive has been written. Every other path leaves it unset,
        // and those paths record a "message" instead.
        if (getContext().getAttr("done", false).equals(true)) {
            text+= "Files saved: " + getContext().getAttr("filesFound") + "\n";
            text+= "Bytes read: " + getContext().getAttr("readBytes") + "\n";
            text+= "Bytes written: " + getContext().getAttr("writtenBytes") + "\n";
            text+= "Number of skipped files: " + getContext().getAttr("numSkippedFiles") + "\n";
            text+= "Files skipped:\n" + getContext().getAttr("skippedItemsExceptions") + "\n";
        } else {
            text += getContext().getAttr("message") +"\n";
        }
        if (debugInfo) {
            text += "- debug info -\n";
            text += "\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += "\n";
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }

        return new ZESimpleNotification(
                getNotificationGroup(),
                subject, text,
                getOperationCompletedNotificationLevel(),
                getUUId().toString(),
                additionalNotificationEmails()
        );
    }

    @Override
    public OperationGroupSet getOperationGroups() {
        return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.LOG);
    }

    @Override
    protected void doOperation() throws OperationBlockingError {
        // The path is concatenated directly, so getBackupPath() must end with a separator.
        String logBackupDirectory = getBackupPath() + "logs/";
        File dir = new File(logBackupDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String targetTarFileName = logBackupDirectory + df.format(new Date()) + ".tar.gz";
        File targetTarFile = new File(targetTarFileName);

        // Recorded as a parameter, so the target path appears in the debug parameter dump.
        setParameter("target file", targetTarFileName);
        // Pruning runs before the existence check, so it still happens on a day whose archive
        // already exists.
        deleteOldBackuppedLogs(dir);

        // This limits the operation to one archive per day: a second run on the same day returns
        // with only a message, and "done" stays unset.
        if (targetTarFile.exists()) {
            ZELog.backup.info("LogBackupOperation not performed: file " + targetTarFile.getAbsolutePath() + " already exists.");
            getContext().setAttr("message", "LogBackupOperation not performed: file " + targetTarFile.getAbsolutePath() + " already exists.");
            return;
        }

        List<String> filesToTar = new ArrayList<String>();

        // Each call adds at most one file, so at most three files are archived.
        addZimbraBackuppedLogs("mailbox.log", filesToTar);
        addZimbraBackuppedLogs("sync.log", filesToTar);
        addZimbraBackuppedLogs("audit.log", filesToTar);

        try {
            Map<String, String> fileMap = new HashMap<String, String>();
            // Each absolute path is mapped to "/" for gzipDirectories. readBytes accumulates the
            // original size of every file found.
            for ( String s : filesToTar ) {
                fileMap.put(s,"/");
                getContext().add("readBytes", new File(s).length());
            }
            getContext().setAttr("filesFound", filesToTar.size());

            if(!fileMap.isEmpty()) {

                List<File> skipped = new ArrayList<File>();

                // gzipDirectories appends to skipped any file it did not archive.
                ZEUtils.gzipDirectories(fileMap, targetTarFileName, skipped);

                String str = ZEBackupServer.getSkippedFilesString(skipped);

                getContext().setAttr("numSkippedFiles", skipped.size());
                // A null summary is stored as an empty string, so the notification does not print
                // "null".
                if(str != null) {
                    getContext().setAttr("skippedItemsExceptions", str);
                } else {
                    getContext().setAttr("skippedItemsExceptions", "");
                }

                // The size is measured on the finished archive.
                getContext().setAttr("writtenBytes", new File(targetTarFileName).length());
                getContext().setAttr("done", true);

                ZELog.backup.info("Logs in /opt/zimbra/log/ backed up.");
            }
            else {
                ZELog.backup.info("LogBackupOperation not performed: no file to backup found in /opt/zimbra/log/");
                getContext().setAttr("message", "LogBackupOperation not performed: no file to backup found in /opt/zimbra/log/");
            }
        }
        catch (IOException e) {
            // On an I/O error the exception text becomes the message shown in the notification,
            // and "done" stays false.
            ZELog.backup.info("I/O error backing up logs in " + targetTarFileName + ". Do you have access right to that folder?");
            ZELog.backup.info(ZEUtils.exceptionToString(e));
            getContext().setAttr("message", ZEUtils.exceptionToString(e));
        }
    }

    private void deleteOldBackuppedLogs(File logdir) {
        File[] files = logdir.listFiles();
        // The retention comes from the local server's item retention setting, measured in days.
        int retention = mServerConfig.getItemsRetentionDays(mProvisioning.getLocalServer()).intValue();
        if (files != null) {
            for(File f: files) {
                try {
                    // DateFormat.parse reads only the leading date, so "<date>.tar.gz" parses to
                    // midnight of that day. Names that do not start with a date are logged and
                    // kept.
                    long fileDate = df.parse(f.getName()).getTime();
                    long now = System.currentTimeMillis();
                    // Age in whole days, rounded down by integer division. With a retention of 30,
                    // a file 31.2 days old (diff 31) is deleted, while one 30.9 days old (diff 30)
                    // is kept.
                    long diffDays = ( now - fileDate )/( 24 * 3600 * 1000);
                    if (diffDays > retention) {
                        if (f.delete()) {
                            ZELog.backup.info("File '" + f.getAbsolutePath() + "' deleted.");
                        } else {
                            ZELog.backup.info("Couldn't delete file '" + f.getAbsolutePath() + "'.");
                        }
                    }
                } catch (ParseException e) {
                    ZELog.backup.warn("File '" + f.getAbsolutePath() + "' ignored.");
                }
            }
        }
    }

    private void addZimbraBackuppedLogs(String baseFile, List<String> filesToTar) {
        // Yesterday is computed by calendar arithmetic, so month and year boundaries roll over
        // correctly.
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, -1);
        Date dateDay = new Date();
        dateDay.setTime(day.getTimeInMillis());

        // The compressed rotation "<base>.<yesterday>.gz" is preferred, with the uncompressed name
        // as fallback. When neither exists, nothing is added for this log.
        File logFile = new File("/opt/zimbra/log/" + baseFile + "." + df.format(dateDay) + ".gz");
        if (logFile.exists()) {
            filesToTar.add(logFile.getAbsolutePath());
        }
        else {
            logFile = new File("/opt/zimbra/log/" + baseFile + "." + df.format(dateDay));
            if (logFile.exists()) {
                filesToTar.add(logFile.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes a tree depth-first, so each directory is already empty when its own delete runs.
     * Failed deletes are ignored.
     */
    private void delete(File file){
        if(file.isDirectory()) {
            File[] list = file.listFiles();
            if (list !=  null) {
                for (File c : list) {
                    delete(c);
                }
            }
        }
        file.delete();
    }

}
