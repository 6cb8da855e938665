/*
 * Starts a chat restore from an optional backup map file and an optional chat backup file, then
 * queues the restore operation and reports its id, the current server and its log path. Each input
 * is validated only if it is given; an absent one becomes an empty Optional. The map is checked
 * before the file, so the first bad input ends the request with an error reply.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.BackupChatCleaner;
import com.jalretia.modules.backup.ProvisioningBackupMap;
import com.jalretia.modules.backup.operations.RestoreChatOperation;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.utils.FSProvider;

import java.util.Objects;

public class DoRestoreChatHandler extends ZEPAPIHandler
{
  private final ChatDbHandler      mChatDbHandler;
  private final DriveDbHandler     mDriveDbHandler;
  private final DriveStatements    mDriveStatements;
  private final FSProvider         mFsProvider;
  private final BackupChatCleaner  mBackupChatCleaner;
  private final OperationManager   mOperationManager;

  @Inject
  public DoRestoreChatHandler(
      final ChatDbHandler chatDbHandler,
      final DriveDbHandler driveDbHandler,
      final DriveStatements driveStatements,
      final FSProvider fsProvider,
      final BackupChatCleaner backupChatCleaner,
      final OperationManager operationManager)
  {
    mChatDbHandler = chatDbHandler;
    mDriveDbHandler = driveDbHandler;
    mDriveStatements = driveStatements;
    mFsProvider = fsProvider;
    mBackupChatCleaner = backupChatCleaner;
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    // One response object serves both the early error returns and the success reply.
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    // Both parameters default to null, which the code below treats as not supplied.
    final String chatBackupFilePath = context.getParameter("chatBackupFile", null);
    final String mapFile = context.getParameter("mapFile", null);

    Optional<ProvisioningBackupMap> provisioningBackupMap;

    if(Objects.isNull(mapFile)) {
      provisioningBackupMap = Optional.empty();
    } else {
      final AbsolutePath mapFilePath = new AbsolutePath(mapFile);
      try {
        // Any exception while reading the map turns into the same "Unable to read backup map"
        // error with ok set to false. The exception itself is not included in the reply.
        final ProvisioningBackupMap map = new ProvisioningBackupMap(mapFilePath);
        // An empty map is still accepted; only a warning is logged, and the restore then runs
        // without remapping account ids.
        if(map.getMap().isEmpty()) {
          ZELog.backup.warn("Backup map is empty. No account id update will be performed by the chat restore.");
        }
        provisioningBackupMap = Optional.of(map);
      } catch (final Exception e) {
        resp.setOk(false).json().put("error", "Unable to read backup map");
        return resp;
      }
    }

    Optional<File> chatBackupFile = Optional.empty();
    if (chatBackupFilePath != null ) {
      // The path is wrapped in an AbsolutePath before the file is looked up.
      chatBackupFile = Optional.of(mFsProvider.getFile(new AbsolutePath(chatBackupFilePath)));
      // Existence is checked synchronously through syncAndGet, so a missing file stops the request
      // here with an error naming the given path, before any operation is created.
      if (!chatBackupFile.get().exists().syncAndGet()) {
        resp.setOk(false).json().put("error", "File " + chatBackupFilePath + " does not exists");
        return resp;
      }
    }

    // Both Optionals are passed as they are, so the operation receives empty values for any input
    // the caller left out.
    final RestoreChatOperation restoreChatOperation =  new RestoreChatOperation(mChatDbHandler, mDriveDbHandler, mDriveStatements, mFsProvider, mBackupChatCleaner, chatBackupFile, provisioningBackupMap);

    mOperationManager.queueOperation(restoreChatOperation);

    final JSONObject response = new JSONObject();
    response.put("operationId"  , restoreChatOperation.getOperationInfo().getId().toString() );
    response.put("server"       , ZEConfig.getCurrentServer()                );
    // The key "log path" contains a space. It holds the path that ZELogWriterOperation derives
    // from this operation's info, given here in place of a monitor command.
    response.put("log path"     , ZELogWriterOperation.getLogPath(restoreChatOperation.getOperationInfo()) );

    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }

}
