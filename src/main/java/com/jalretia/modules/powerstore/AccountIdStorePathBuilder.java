/*
 * Maps blobs to paths under the accessor's VFS root, and paths back to blobs. Mail items sit in a
 * directory named after the account id, as "<itemId>-<revision>.msg", or "<itemId>.msg" when the
 * revision is negative. Drive items sit under "drive/<two-character prefix>/<id>-<version or p>".
 * fromPath reverses both layouts by walking the path's components relative to the root, and
 * isCentralized reports true.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidBlobPathError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RelativePath;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;

public class AccountIdStorePathBuilder implements StorePathBuilder
{
  private final MailboxManager mMailboxManager;

  @Inject
  public AccountIdStorePathBuilder(MailboxManager mailboxManager)
  {
    mMailboxManager = mailboxManager;
  }

  @Override
  public AbsolutePath buildPath(final StoreAccessor storeAccessor, final MailboxData mboxData, final ItemData itemData)
  {
    return itemData.interpret(new ItemData.Interpreter<AbsolutePath, RuntimeException>()
    {
      @Override
      public AbsolutePath interpret(ZimbraItemData zimbraItemData)
      {
        AbsolutePath path = buildPath(storeAccessor, mboxData);
        StringBuilder fileNameStringBuilder = new StringBuilder();
        fileNameStringBuilder.append(itemData.getStringId());
        // Revision 0 still gets a suffix: item 42 with revision 0 gives "42-0.msg", and with
        // revision -1 gives "42.msg".
        if (itemData.getRevision() >= 0) {
          fileNameStringBuilder.append("-").append(itemData.getRevision());
        }
        fileNameStringBuilder.append(".msg");
        return path.addChild(fileNameStringBuilder.toString());
      }

      @Override
      public AbsolutePath interpret(DriveItemData driveItemData)
      {
        final String subDirectoryName;
        // Ids shorter than two characters get a leading "0": id "7" gives directory "07", and
        // "ab12" gives "ab". An empty id throws at charAt(0).
        if (driveItemData.getId().length() < 2) {
          subDirectoryName = "0" + driveItemData.getId().charAt(0);
        } else {
          subDirectoryName = driveItemData.getId().substring(0, 2);
        }
        // Preview files take "p" in place of the version, for example "ab12-p" instead of
        // "ab12-3".
        final String filename = driveItemData.getId() + "-" + (driveItemData.isPreview() ? "p" : driveItemData.getVersion());

        return storeAccessor.getVfs().getRoot().getPath()
                .addChild("drive")
                .addChild(subDirectoryName)
                .addChild(filename);
      }
    });
  }

  @Override
  public AbsolutePath buildPath(StoreAccessor storeAccessor, MailboxData mboxData)
  {
    // Mailboxes without content have no account directory, so they are refused instead of being
    // given a path.
    if (!mboxData.hasContent()) {
        throw new UnsupportedOperationException();
    }
    String accountId = mboxData.getAccountId();
    // When the mailbox data carries only the numeric id, the account id is looked up through the
    // mailbox manager.
    if (accountId == null) {
      accountId = mMailboxManager.getMailboxById(mboxData.getId()).getAccountId();
    }
    return storeAccessor.getVfs().getRoot().getPath().addChild(accountId);
  }

  @Override
  public BlobInfoFromPath fromPath(StoreAccessor storeAccessor, AbsolutePath path) throws ZxError
  {
    // The first component after the root decides the layout. A path with too few components makes
    // the iterator throw NoSuchElementException, which is not caught here.
    RelativePath relativePath = path.relativeTo(storeAccessor.getVfs().getRoot().getPath());

    Iterator<String> nameIterator = relativePath.iterator();
    String accountId;
    String firstToken = nameIterator.next();
    if (firstToken.equals("drive")) {
      // The drive file name is passed whole to DriveItemData.of, and the blob gets empty mailbox
      // data.
      nameIterator.next();//drop 2 digit id
      String filename = nameIterator.next();
      return new BlobInfoFromPath(MailboxData.empty(), DriveItemData.of(filename), storeAccessor);
    } else {
      accountId = firstToken;
    }
    // replace removes every ".msg" occurrence in the name, not only a trailing one.
    String blobName = nameIterator.next().replace(".msg", "");

    String[] blobNameParts = blobName.split(Pattern.quote("-"));

    try {
      // Expects "<itemId>-<revision>" or "<itemId>"; a name without "-" reads as revision -1. Only
      // number-format failures become InvalidBlobPathError.
      int itemId = Integer.parseInt(blobNameParts[0], 10);
      // Parts after the second are ignored: "42-3-x" reads as item 42, revision 3.
      int revisionNumber = blobNameParts.length < 2 ? -1 : Integer.parseInt(blobNameParts[1].replace(".msg", ""), 10);
      return new BlobInfoFromPath(new MailboxData(accountId), new ZimbraItemData(itemId, revisionNumber), storeAccessor);
    } catch (NumberFormatException e) {
      ZxError newEx = new InvalidBlobPathError(path.toString());
      newEx.initCause(e);
      throw newEx;
    }
  }

  @Override
  public boolean isCentralized()
  {
    return true;
  }
}
