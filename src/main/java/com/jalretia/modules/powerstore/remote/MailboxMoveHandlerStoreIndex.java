/*
 * Handles the MailboxMoveStoreIndex link request by writing one received file into a mailbox's
 * index directory. exec resolves the account and local mailbox, takes the StoreAccessor for the
 * mailbox's index volume, rejects a filename with a ".." segment and maps the index-directory path
 * into that store's VFS before creating the file. It then copies the data stream, gunzipping it
 * when compressed is set. Its finally block closes the streams, drains the link, writes the JSON
 * reply and ends the log context.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.powerstore.MailboxIdStorePathBuilder;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperation;
import com.jalretia.utils.FSProvider;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;

public class MailboxMoveHandlerStoreIndex implements ZxLinkRequestHandler
{

  private final MailboxManager            mMailboxManager;
  private final Provisioning              mProvisioning;
  private final StoreAccessorProvider     mStoreAccessorProvider;
  private final MailboxMoveHandlerHelper  mHandlerHelper;
  private final MailboxIdStorePathBuilder mZimbraStorePathBuilder;
  private final VolumeManager             mVolumeManager;
  private final FSProvider                mFsProvider;
  public static final String NAME = "MailboxMoveStoreIndex";

  @Inject
  public MailboxMoveHandlerStoreIndex(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      MailboxMoveHandlerHelper handlerHelper,
      MailboxIdStorePathBuilder zimbraStorePathBuilder,
      VolumeManager volumeManager,
      FSProvider fsProvider
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mHandlerHelper = handlerHelper;
    mZimbraStorePathBuilder = zimbraStorePathBuilder;
    mVolumeManager = volumeManager;
    mFsProvider = fsProvider;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    JSONObject response = new JSONObject();
    InputStream is = null;
    OutputStream os = null;
    String filename = "";
    // Set just before the copy so the EOF handler can tell an empty compressed payload from a
    // stream cut off during the copy.
    boolean copying = false;
    try
    {
      String accountId = request.getString("accountId");
      filename = request.optString("filename", "");
      boolean compressed = request.getBoolean("compressed");

      Account account = mProvisioning.assertAccountById(accountId);
      mHandlerHelper.beginLogContext(account, stream.getSourceHost(), NAME);

      Mailbox mailbox = mMailboxManager.getMailboxByAccountId(account.getId(), true);

      //get index short

      short indexVolume = mailbox.getIndexVolume();

      // The store is looked up by the index volume number as text, e.g. volume 3 gives "3".
      StoreAccessor storeAccessor = mStoreAccessorProvider.get(Short.toString(indexVolume));
      // Rejects names with a ".." segment, e.g. "x/../y" or "x\\..\\y", before they are resolved
      // against the index directory.
      if (containsParentReference(filename))
      {
        throw new IllegalArgumentException("Invalid index file name: " + filename);
      }
      AbsolutePath path = MailboxMoveOperation.getIndexDirectory(
          mVolumeManager,
          mFsProvider,
          mailbox
      )
          .resolveFile(new RelativePath(filename))
          .getPath();

      ZxVFS vfs = storeAccessor.getVfs();
      Directory root = vfs.getRoot();
      // The index path built for the mailbox is made relative to the VFS root, so the file lands
      // at that relative location inside the store accessor's VFS.
      File file = root.resolveFile(root.getPath().getSubdirectoryRelativePath(path));
      Directory directory = file.getParent();
      // Directories and the file are created before the output stream opens, so the file exists
      // even if the data stream then turns out to be missing.
      directory.createRecursive().sync();
      file.create().sync();

      os = file.openOutputStreamWrapper();


      is = stream.nextDataStream();
      if (is == null)
      {
        throw new PAPIStreamConnectionError();
      }
      is = new BufferedInputStream(is);
      if (compressed)
      {
        is = new GZIPInputStream(is);
      }

      copying = true;
      IOUtils.copy(is, os);

      // Closed before replying so the written data is flushed; the second close in finally is
      // quiet.
      ZEUtils.closeQuietly(os);

      ZELog.powerstore.debug("Moved file " + filename);
      response.put("ok", true);
    }
    catch (ZxError ex)
    {
      ZELog.powerstore.err("Error moving file " + filename + " : " + ZEUtils.exceptionToString(ex));
      response.put("ok", false);
      response.put("error", ex.toJSON());
    }
    catch (EOFException ex)
    {
      // An empty compressed payload makes GZIPInputStream throw EOFException before the copy
      // starts; only that case is counted as success.
      if (copying)
      {
        ZELog.powerstore.err("Error moving file " + filename + " : " + ZEUtils.exceptionToString(ex));
        response.put("ok", false);
        response.put("error", new GenericError(ex.getMessage()).toJSON());
      }
      else
      {
        response.put("ok", true);
      }
    }
    catch (Exception ex)
    {
      ZELog.powerstore.err("Error moving file " + filename + " : " + ZEUtils.exceptionToString(ex));
      response.put("ok", false);
      response.put("error", new GenericError(ex.getMessage()).toJSON());
    }
    finally
    {
      ZEUtils.closeQuietly(is);
      ZEUtils.closeQuietly(os);

      // Nested so endLogContext runs even when draining the link or writing the reply throws.
      try
      {
        stream.consumeStreams();
        stream.writeHeader(response);
      }
      finally
      {
        mHandlerHelper.endLogContext();
      }
    }
  }

  private static boolean containsParentReference(String filename)
  {
    // Splits on both / and \ so either separator is checked; e.g. "a\\..\\b" yields a, .., b and
    // returns true, while "a..b" stays one part and passes.
    for (String part : filename.split("[/\\\\]"))
    {
      if ("..".equals(part))
      {
        return true;
      }
    }
    return false;
  }
}
