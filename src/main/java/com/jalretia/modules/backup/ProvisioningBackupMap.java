/*
 * Maps account ids from a source server's backup to ids on this system. It is backed by a
 * ConcurrentHashMap and, with the file-based constructors, by a file under the backup path named
 * "map_" plus the source server id. Three fixed ids always count as known and map to themselves.
 * resolve never returns null, because unmapped ids fall back to themselves, so callers use has to
 * tell known accounts from unknown ones.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Error.OperationBlockingError;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ProvisioningBackupMap extends AbstractBackupMap<String>{
    public static final String ALL_AUTHENTICATED_USERS_UUID = "00000000-0000-0000-0000-000000000000";
    public static final String ALL_USERS_UUID = "99999999-9999-9999-9999-999999999999";

    private final String serverId;

    public ProvisioningBackupMap() {
        super(new ConcurrentHashMap<>());
        // The server id is empty when the map is not tied to a source server.
        this.serverId = "";
    }

    @Override
    public String getLoggerName() {
        return "Backup External Mapper";
    }

    public ProvisioningBackupMap(String srcServerId) throws OperationBlockingError {
        // Uses the backup module's configured backup path.
        this(BackupModule.getInstance().getBackupPath(), srcServerId);
    }

    public ProvisioningBackupMap(String path, String srcServerId) throws OperationBlockingError {
        super(new ConcurrentHashMap<>(), path + "/map_" + srcServerId);
        this.serverId = srcServerId;
    }

    public String getServerId() {
        return this.serverId;
    }

    public ProvisioningBackupMap(AbsolutePath mapFilePath) throws OperationBlockingError{
        super(new ConcurrentHashMap<>(), mapFilePath.toString());
        this.serverId = "";
    }

    @Override
    public boolean has(String oldZimbraId)
    {
        // The fixed ids count as present even when the file holds no entry for them.
        switch (oldZimbraId)
        {
            case "f27456a8-0c00-11d9-280a-286d93afea2g":
            case ALL_AUTHENTICATED_USERS_UUID:
            case ALL_USERS_UUID:
                return true;
            default:
                return super.has(oldZimbraId);
        }
    }

    @Override
    public String resolve(String oldZimbraId)
    {
        switch (oldZimbraId)
        {
            case "f27456a8-0c00-11d9-280a-286d93afea2g":
            case ALL_AUTHENTICATED_USERS_UUID:
            case ALL_USERS_UUID:
                return oldZimbraId;
            default:
                String res = super.resolve(oldZimbraId);
                // An unmapped id is logged at debug level and returned as is, unlike has, which
                // reports it as absent.
                if(Objects.isNull(res))
                {
                    ZELog.backup.debug(this, "cannot map oldZimbraId: " + oldZimbraId);
                    return oldZimbraId;
                }

                return res;
        }
    }

}
