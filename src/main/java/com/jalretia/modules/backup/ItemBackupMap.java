/*
 * Keeps, for one account's restore, a map from old item keys ("account/id" or "account/uuid") to
 * new mailbox ids or uuids. At construction it loads the LegacyMap file and then the id_mapper.log
 * text log from the account's backup directory. New pairs always go into the in-memory map. They
 * are appended to the log as "key value" lines only after appendMode opens a writer, and they
 * reach disk only on flush or close. Lookups treat system ids, ids of this same account (unless
 * the restore is forced as external) and the two local root uuids as mapping to themselves.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Utils;

public class ItemBackupMap implements AutoCloseable{
    private static final String ID_MAPPER_OLD = "id_mapper";
    public static final String ID_MAPPER = "id_mapper.log";
    /**
     * Holds only directories recorded through addDirectory on this instance. It is not rebuilt
     * from the log, so hasDirectory is false for directories added by an earlier instance.
     */
    private final Set<String>    mRestoredDirectories;
    private final boolean        mForceAsExternalRestore;
    /**
     * Values are Strings: LegacyMap entries are converted with String.valueOf on load, and the
     * casts in both resolve methods rely on that.
     */
    private final Map<String, Object> restoreMap;
    private final File               idMapperLog;
    /**
     * Null with the no-argument constructor, in which case skipExternalMap never treats an account
     * as this one.
     */
    private       String             mZimbraId;
    private       BufferedWriter     writer;

    public String getLoggerName() {
        return "Backup Internal Mapper";
    }

    /**
     * Opens the log for appending once, and later calls reuse the same writer. It needs the
     * path-based constructor; otherwise requireNonNull throws NullPointerException with "not
     * initialized". Parent directories are created first so that a fresh account directory does
     * not make the open fail.
     */
    public ItemBackupMap appendMode() throws OperationBlockingError{
        if (Objects.isNull(writer)) {
            Objects.requireNonNull(idMapperLog, "not initialized");
            try {
                idMapperLog.getParentFile().mkdirs();
                writer = new BufferedWriter(new FileWriter(idMapperLog, true));
            } catch (IOException e) {
                throw new OperationBlockingError(e);
            }
        }
        return this;
    }

    /**
     * In-memory map with no log file: appendMode throws here, and add never writes to disk.
     */
    public ItemBackupMap() {
        mRestoredDirectories = new HashSet<>();
        mForceAsExternalRestore = false;
        restoreMap = new HashMap<>();
        idMapperLog = null;
        writer = null;
    }

    public ItemBackupMap(String path, String zimbraId, boolean forceAsExternalRestore) throws OperationBlockingError {
        restoreMap = new HashMap<>();

        // LegacyMap entries load first so that log lines read below overwrite them for the same
        // key. Any failure here is only logged, and the map simply lacks those entries.
        try {
            LegacyMap legacyMap = new LegacyMap(path, zimbraId);

            this.restoreMap.putAll(legacyMap.getMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue()))));
        }
        catch (Exception e)
        {
            ZELog.backup.err(Utils.exceptionToString(e));
        }

        idMapperLog = new File(ZEBAccount.getPath(path, zimbraId) + "/" + ID_MAPPER);

        BufferedReader reader = null;
        if (idMapperLog.exists())
        {
            try
            {
                reader = new BufferedReader(new FileReader(idMapperLog));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    try
                    {
                        // Each line is "key value" as written by append. A line without a space
                        // throws ArrayIndexOutOfBoundsException, which is logged and the line
                        // skipped. A later line for the same key replaces the earlier one.
                        String[] lineArray = line.split(" ");
                        this.restoreMap.put(lineArray[0], lineArray[1]);
                    }
                    catch (Exception e)
                    {
                        ZELog.backup.err(Utils.exceptionToString(e));
                    }
                }
            }
            catch (Exception e)
            {
                // A failure to open or read the file as a whole stops construction.
                throw new OperationBlockingError(e);
            }
            finally {
                ZEUtils.closeQuietly(reader);
            }
        }

        mForceAsExternalRestore = forceAsExternalRestore;
        mZimbraId = zimbraId;
        mRestoredDirectories = new HashSet<>();
    }

    /**
     * Returns a shallow copy, so callers cannot change the lookup map through it.
     */
    public HashMap getMap()
    {
        return new HashMap<>(this.restoreMap);
    }

    /**
     * True when the id is at or below Mailbox.getHighestSystemId(), or when the item belongs to
     * this account and the restore is not forced as external. Such ids are never stored and
     * resolve to themselves. Example: own id "A", not forced, oldId 300 above the system range:
     * add("A", 300, 500) stores nothing, and resolve("A", 300) returns 300.
     */
    private boolean skipExternalMap(String oldAccountId, int oldId)
    {
        return (oldId <= Mailbox.getHighestSystemId()) ||
                (!mForceAsExternalRestore && oldAccountId.equals(mZimbraId));
    }

    public void add(String oldAccountId, int oldId, int newMailboxId) throws IOException{
        if(skipExternalMap(oldAccountId, oldId))
        {
            return;
        }

        // The "account/id" key format must match the one used by has and resolve.
        this.restoreMap.put(oldAccountId + "/" + oldId, String.valueOf(newMailboxId));
        this.append(oldAccountId+"/"+oldId + " " + newMailboxId);
    }

    /**
     * Lines are buffered; without a writer from appendMode the mapping lives only in memory.
     */
    private void append(String line) throws IOException {
        if (Objects.nonNull(writer)) {
            writer.append(line).append("\n");
        }
    }

    public void addDirectory(String oldAccountId, int oldId, int newMailboxId) throws IOException{
        // Recorded before add, so the directory counts for hasDirectory even when add skips the
        // mapping.
        mRestoredDirectories.add(oldAccountId+"/"+oldId);
        this.add(oldAccountId, oldId, newMailboxId);
    }

    public void addDirectory(String oldAccountId, String oldUuid, String newUuid) throws IOException{
        mRestoredDirectories.add(oldAccountId+"/"+oldUuid);
        this.add(oldAccountId, oldUuid, newUuid);
    }

    private void add(String oldAccountId, String oldUuid, String newUuid) throws IOException {
        // The two local root uuids are fixed points and are never stored; has and resolve answer
        // for them directly.
        if(oldUuid.equals("LOCAL_ROOT") || oldUuid.equals("LOCAL_CHAT_ROOT"))
        {
            return;
        }

        this.restoreMap.put(oldAccountId+"/"+oldUuid, newUuid);
        this.append(oldAccountId+"/"+oldUuid + " " + newUuid);
    }

    public boolean has(String oldAccountId, int oldId)
    {
        // Skipped ids count as present because resolve returns them unchanged.
        if(skipExternalMap(oldAccountId, oldId))
            return true;

        return this.restoreMap.containsKey(oldAccountId+"/"+oldId);
    }

    public boolean has(String oldAccountId, String uuid)
    {
        if(uuid.equals("LOCAL_ROOT") || uuid.equals("LOCAL_CHAT_ROOT"))
        {
            return true;
        }

        return this.restoreMap.containsKey(oldAccountId+"/"+uuid);
    }

    @Nullable
    public String resolve(String oldAccountId, String oldUuid)
    {
        if(oldUuid.equals("LOCAL_ROOT") || oldUuid.equals("LOCAL_CHAT_ROOT"))
        {
            return oldUuid;
        }
        // Null when no mapping was added or loaded for this key.
        return (String) this.restoreMap.get(oldAccountId+"/"+oldUuid);
    }

    public boolean hasDirectory(String oldAccountId, int oldId)
    {
        return mRestoredDirectories.contains(oldAccountId+"/"+oldId);
    }

    @Nullable
    public Integer resolve(String oldAccountId, int oldId)
    {
        // folder id 12 is always remapped to 16
        if(oldId == 12)
            return 16;

        // This check runs after the fixed remap above, so the 12 case wins even for ids in the
        // system range.
        if(skipExternalMap(oldAccountId, oldId))
            return oldId;

        Object res = this.restoreMap.get(oldAccountId + "/" + oldId);

        if(res==null)
        {
            ZELog.backup.debug("cannot map oldId:" + oldAccountId + "/" + oldId);
            return null;
        }


        // add stores values as decimal strings, so "500" becomes 500.
        return Integer.valueOf((String) res);
    }

    public void flush() throws OperationBlockingError {
        if (Objects.nonNull(writer)) {
            try {
                writer.flush();
            } catch (IOException e) {
                throw new OperationBlockingError(e);
            }
        }
    }

    @Override
    public void close() throws OperationBlockingError {
        try {
            flush();
        } finally {
            if (Objects.nonNull(writer)) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new OperationBlockingError(e);
                }
            }
        }
    }

    /**
     * Reads the id_mapper file (without the .log suffix) from the same account directory through
     * AbstractBackupMap. The path constructor turns its values into Strings.
     */
    private static class LegacyMap extends AbstractBackupMap<Object> {

        public LegacyMap(String path, String zimbraId) throws OperationBlockingError {
            super(new HashMap(), ZEBAccount.getPath(path, zimbraId) + "/" + ID_MAPPER_OLD);
        }

        @Override
        public String getLoggerName() {
            return "Backup Internal Mapper";
        }
    }
}
