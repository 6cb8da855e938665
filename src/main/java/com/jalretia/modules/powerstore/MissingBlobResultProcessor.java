package com.jalretia.modules.powerstore;

import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.operations.ZECheckBlobOperation;

import java.util.Collection;

import org.openzal.zal.Connection;
import org.openzal.zal.MailboxData;

/**
 * Reports the blobs the database points at that are missing from their volume, counting them as
 * mail or Drive blobs. When the check searches all volumes, a blob file of the same item found on
 * another local volume is reported with it.
 */
public class MissingBlobResultProcessor extends BlobResultProcessor
{
  public MissingBlobResultProcessor(
    final MailboxData mboxData,
    final Connection connection,
    final ZECheckBlobOperation op,
    final CheckBlobResultStore checkBlobResultStore,
    final StoreAccessorProvider storeAccessorProvider,
    final DriveStoreProvider driveStoreProvider
  )
  {
    super(mboxData, connection, op, checkBlobResultStore, storeAccessorProvider, driveStoreProvider);
  }

  @Override
  public void process()
  {
    processResults(getCheckBlobResults().getItemResults());
    processResults(getCheckBlobResults().getRevisionResults());
    getCheckBlobResults().printItemMessageToLog(mOp);
    getCheckBlobResults().printRevisionMessageToLog(mOp);
    mOp.feedback();
  }

  private void processResults(Collection<CheckBlobResult> results)
  {
    for (final CheckBlobResult result : results)
    {
      final AbstractBlobInfo blob = result.getBlobInfo();
      getContext().inc(blob.getItemId().interpret(new ItemData.InterpreterNoException<String>()
      {
        @Override
        public String interpret(ZimbraItemData item)
        {
          return "numMissingBlobs";
        }

        @Override
        public String interpret(DriveItemData item)
        {
          return "numMissingDriveBlobs";
        }
      }));

      if (mOp.isSearchOnAllVolumes())
      {
        for (BlobInfoFromPath found : retrieveBlobInfoFromFs(blob))
        {
          result.addRelatedInfo(new CheckBlobResult(
            CheckBlobResult.Status.ON_OTHER_VOLUME,
            "Blob found on volume " + found.getVolumeId() + ": " + found.getBlobPath(),
            found
          ));
        }
      }
    }
  }
}
