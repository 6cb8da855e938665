package com.jalretia.modules.backup.operations;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * This class keeps the backup configuration for all the log files that should be backed up.
 *
 * <p>The configuration is reached through its static single instance and is stored on disk
 * at {@link #LOG_CONFIG_FILE}.</p>
 */
public class ZELogBackupConfig implements Serializable {

    /**
     * Configuration for a single file log backup.
     * @see ZELogBackupConfig
     */
    public static class SingleLogFileConfig implements Serializable {
        /**
         * These fields are part of the serialized configuration file. No serialVersionUID is
         * declared, so changing them stops existing files from deserializing, and the loader then
         * starts from an empty configuration.
         */
        private Integer hour;
        private Integer minute;
        private Boolean enabled;
        private Integer retention;
        private Boolean compressionEnabled;

        /**
         * Constructor for {@link SingleLogFileConfig}
         * @param hour the hour in which the backup should be run
         * @param minute the minute in which the log backup should be run
         * @param enabled true if the backup is enabled
         * @param retention the number of days after which backup log will be deleted
         * @param compressionEnabled true if compression is enabled
         */
        public SingleLogFileConfig(
                int hour,
                int minute,
                boolean enabled,
                int retention,
                boolean compressionEnabled) {
            this.hour = hour;
            this.minute = minute;
            this.enabled = enabled;
            this.retention = retention;
            this.compressionEnabled = compressionEnabled;
        }

        /**
         * Defaults: backup at 00:05, enabled, 60 days of retention, with compression.
         */
        public SingleLogFileConfig () {
            hour = 0;
            minute = 5;
            enabled = true;
            retention = 60;
            compressionEnabled = true;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getRetention() {
            return retention;
        }

        public boolean isCompressionEnabled() {
            return compressionEnabled;
        }
    }

    /**
     * File in which the log files configuration is stored.
     */
    public static final String LOG_CONFIG_FILE = "/opt/zimbra/conf/jalretia/logconfig";

    /**
     * The single instance of {@link ZELogBackupConfig}
     */
    private static ZELogBackupConfig instance = null;

    /**
     * Map from the log file name to its backup configuration.
     */
    private HashMap<String, SingleLogFileConfig> logBackupMap = null;

    /**
     * Loads the configuration from disk, starting with an empty one when it cannot be read.
     */
    private ZELogBackupConfig() {
        instance = this;
        try {
            FileInputStream fileIn = new FileInputStream(LOG_CONFIG_FILE);
            try {
                ObjectInputStream in = new ObjectInputStream(fileIn);
                // The file holds only the serialized map, not this object. The cast is unchecked, so a
                // map of another element type is not detected here.
                logBackupMap = (HashMap<String, SingleLogFileConfig>) in.readObject();
                in.close();
            } finally {
                fileIn.close();
            }
        } catch(FileNotFoundException e) {
            logBackupMap = new HashMap<String, SingleLogFileConfig>();
            ZELog.backup.info("No log backup configuration file found");
        } catch (ClassNotFoundException e) {
            logBackupMap = new HashMap<String, SingleLogFileConfig>();
            ZELog.backup.err("Corrupted log backup configuration file");
        } catch (IOException e) {
            logBackupMap = new HashMap<String, SingleLogFileConfig>();
            ZELog.backup.err("Error reading log backup configuration file");
        }
    }

    /**
     * Retrieves (or creates, when it does not exist) the single instance of
     * {@link ZELogBackupConfig}
     * @return the single istance of {@link ZELogBackupConfig}
     */
    public static ZELogBackupConfig getInstance() {
        // The file is read only when the instance is first created. Later changes on disk are not
        // seen by this instance.
        if (instance == null)
            instance = new ZELogBackupConfig();
        return instance;
    }

    /**
     * Modify the log backup configuration for a log file.
     * It add the given log file to the backuppable files if it was not present.
     * @param logFile the log file
     * @param hour the hour in which the backup should be run
     * @param minute the minute in which the log backup should be run
     * @param enabled true if the backup is enabled
     * @param retention the number of days after which backup log will be deleted
     * @param compressionEnabled true if compression is enabled
     * @return false if the configuration has replaced a previus version, true if this is the initial configuration
     * for this log file.
     */
    public boolean addOrModifyEntry(String logFile, int hour, int minute, boolean enabled, int retention, boolean compressionEnabled) {
        return addOrModifyEntry(logFile, new SingleLogFileConfig(hour, minute, enabled, retention, compressionEnabled));
    }

    /**
     * Modify the log backup configuration for a log file.
     * It add the given log file to the backuppable files if it was not present among this files.
     * @param logFile the log file
     * @param backConfig the configuration for the log file
     * @return false if the configuration has replaced a previus version, true if this is the initial configuration
     * for this log file.
     */
    public boolean addOrModifyEntry(String logFile, SingleLogFileConfig backConfig) {
        // The change stays in memory until saveLogBackupConfig is called. put returns null only
        // when the file had no previous entry.
        return logBackupMap.put(logFile, backConfig) == null;
    }

    /**
     * Returns the log files that have a backup configuration.
     * @return the log files to be backed up
     */
    public Set<String> getBackuppedLogFiles() {
        // This is the map's live key view, so removing a name from it also removes that file's
        // configuration.
        return logBackupMap.keySet();
    }

    /**
     * Returns the {@link com.jalretia.modules.backup.operations.ZELogBackupConfig.SingleLogFileConfig}
     * for a single log file.
     * @param file the log file
     * @return the configuration of the log backup
     */
    public SingleLogFileConfig getFileConfig(String file) {
        // Returns null for a file that has no configuration.
        return logBackupMap.get(file);
    }


    /**
     * Save the configuration on the disk at {@link #LOG_CONFIG_FILE}
     * @return true if the configuration has been saved on disk correctly
     */
    public boolean saveLogBackupConfig() {
        File logConfigFile = new File(LOG_CONFIG_FILE);
        try {
            // The whole file is overwritten with the current map.
            FileOutputStream fileOut = new FileOutputStream(logConfigFile);
            try {
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                out.writeObject(logBackupMap);
                out.close();
            } finally {
                fileOut.close();
            }
        } catch (NotSerializableException e) {
            ZELog.backup.err(ZEUtils.exceptionToString(e));
            return false;
        } catch (IOException e) {
            ZELog.backup.err(ZEUtils.exceptionToString(e));
            return false;
        }
        return true;
    }
}
