/*
 * Maps a mailbox, or one of its items, to a blob path under the store root, and maps a blob path
 * back to the mailbox and item it names. Mail items take the mailbox directory from the
 * two-argument buildPath, then add an item group and a file name. Drive items, in both directions,
 * are handed to an account-id builder that shares this class's mailbox manager. fromPath rebuilds
 * the mail item from the path tokens alone, without touching the store.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidBlobPathError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RelativePath;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;

/**
 * Mail blobs go under the store root as <mailboxGroup>/<mailboxId>/msg/<itemGroup>/<itemId>-<revision>.msg,
 * where a group is the id shifted right by GROUP_BITS, so no directory holds more than 4096
 * entries. Drive blobs go under drive/<two-char prefix>/<id>-<version or p>, as in the centralized
 * layout.
 */
public class MailboxIdStorePathBuilder implements StorePathBuilder
{
  private static final int     GROUP_BITS = 12;
  /**
   * matches() must cover the whole file name: "5000-3.msg" gives item id 5000 and revision 3,
   * while "a-3.msg" or "5000-3.msg.tmp" fails.
   */
  private static final Pattern sBlobName  = Pattern.compile("(\\d+)-(\\d+)\\.msg");

  private final MailboxManager            mMailboxManager;
  private final AccountIdStorePathBuilder mDrivePathBuilder;

  @Inject
  public MailboxIdStorePathBuilder(MailboxManager mailboxManager)
  {
    mMailboxManager = mailboxManager;
    mDrivePathBuilder = new AccountIdStorePathBuilder(mailboxManager);
  }

  @Override
  public AbsolutePath buildPath(final StoreAccessor storeAccessor, final MailboxData mboxData, final ItemData itemData)
  {
    return itemData.interpret(new ItemData.Interpreter<AbsolutePath, RuntimeException>()
    {
      @Override
      public AbsolutePath interpret(ZimbraItemData mailItem)
      {
        // Example: item 5000, revision 3, in mailbox 10000 gives <root>/2/10000/msg/1/5000-3.msg,
        // since 10000 >> 12 is 2 and 5000 >> 12 is 1.
        int itemId = mailItem.getId();
        return buildPath(storeAccessor, mboxData)
          .addChild(String.valueOf(itemId >> GROUP_BITS))
          .addChild(itemId + "-" + mailItem.getRevision() + ".msg");
      }

      @Override
      public AbsolutePath interpret(DriveItemData driveItemData)
      {
        return mDrivePathBuilder.buildPath(storeAccessor, mboxData, driveItemData);
      }
    });
  }

  @Override
  public AbsolutePath buildPath(StoreAccessor storeAccessor, MailboxData mboxData)
  {
    // Mailboxes without content have no blob directory.
    if (!mboxData.hasContent()) {
      throw new UnsupportedOperationException();
    }
    int mailboxId = mboxData.getId();
    // Mailbox data known only by account is looked up through the mailbox manager.
    if (mailboxId <= 0) {
      // The looked-up id then goes through the same grouping as a stored one.
      mailboxId = mMailboxManager.getMailboxByAccountId(mboxData.getAccountId()).getId();
    }
    return storeAccessor.getVfs().getRoot().getPath()
      .addChild(String.valueOf(mailboxId >> GROUP_BITS))
      .addChild(String.valueOf(mailboxId))
      .addChild("msg");
  }

  @Override
  public BlobInfoFromPath fromPath(StoreAccessor storeAccessor, AbsolutePath path) throws ZxError
  {
    // Tokens are taken relative to the store root, so the first is either the mailbox group or
    // "drive".
    RelativePath relativePath = path.relativeTo(storeAccessor.getVfs().getRoot().getPath());
    Iterator<String> nameIterator = relativePath.iterator();
    String firstToken = nameIterator.next();
    if (firstToken.equals("drive")) {
      return mDrivePathBuilder.fromPath(storeAccessor, path);
    }
    // The two group tokens are skipped, not checked against the ids; a non-numeric id or a path
    // with too few tokens ends in the catch below.
    try {
      int mailboxId = Integer.parseInt(nameIterator.next());
      nameIterator.next(); // "msg"
      nameIterator.next(); // item group
      Matcher matcher = sBlobName.matcher(nameIterator.next());
      if (!matcher.matches()) {
        throw new InvalidBlobPathError(path.toString());
      }
      return new BlobInfoFromPath(
        new MailboxData(mailboxId),
        new ZimbraItemData(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))),
        storeAccessor
      );
    } catch (RuntimeException e) {
      // Any runtime failure while parsing is reported as an invalid blob path, with the original
      // exception kept as the cause.
      ZxError newEx = new InvalidBlobPathError(path.toString());
      newEx.initCause(e);
      throw newEx;
    }
  }

  @Override
  public boolean isCentralized()
  {
    return false;
  }
}
