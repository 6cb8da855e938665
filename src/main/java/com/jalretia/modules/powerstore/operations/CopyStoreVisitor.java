/*
 * Copies the stored content of mailbox backup items to a destination host during a mailbox move.
 * The visitor receives each item and picks the destination volume and statistics counters by the
 * type of the item's id. copyFile then streams every content revision of the item's latest
 * metadata state over a ZxLink stream as a MailboxMoveStoreFile request. Blobs whose centralized
 * source store matches a centralized destination store are counted but not sent. Per-blob failures
 * go to the shared exception receiver, which is asked after each item whether the move must stop,
 * and confirmed copies are recorded in the digest map.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.MailboxMoveError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.HandleConnectionError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.legacybackupstore.GzippedInputStream;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StoreDescriptor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Utils;

class CopyStoreVisitor extends BackupItemVisitor
{
  private final String                        mDestinationHost;
  private final MailboxMoveStatistics         mStatistics;
  private final GenericOperationStopper       mOperationStopper;
  private final boolean                       mCompressRequested;
  private final boolean                       mCheckDigest;
  /**
   * Filled after each reply confirmed as ok, mapping the content digest to "store:<id without
   * account>/<revision>"; a later copy with the same digest overwrites the entry.
   */
  private final ConcurrentHashMap<String,String> mDigests;
  private final StoreAccessorProvider         mStoreAccessorProvider;
  private final Collection<StoreDescriptor>   mDestinationStores;
  private       ZxLinkStreamProvider          mZxLinkStreamProvider;
  private       MailboxMoveExceptionReceiver  mExceptionReceiver;
  private final Mailbox                       mMailbox;
  /**
   * Holds the boxed overwrite flag from the constructor and is sent unchanged as the "overwrite"
   * request field.
   */
  private       Object                        mOverride;
  private final String                        mDstBlobVolumeId;
  private final String                        mDstDriveVolumeId;

  public CopyStoreVisitor(
        ZxLinkStreamProvider zxLinkStreamProvider,
        String destinationHost,
        Mailbox mailbox,
        MailboxMoveStatistics statistics,
        GenericOperationStopper operationStopper,
        boolean compressRequested,
        boolean overwrite,
        boolean checkDigest,
        ConcurrentHashMap<String,String> digests,
        MailboxMoveExceptionReceiver exceptionReceiver,
        StoreAccessorProvider storeAccessorProvider,
        Collection<StoreDescriptor> destinationStores,
        ZxPair<String,String> dstVolumeIds )
  {
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mDestinationHost = destinationHost;
    mMailbox = mailbox;
    mStatistics = statistics;
    mOperationStopper = operationStopper;
    mCompressRequested = compressRequested;
    mOverride = overwrite;
    mCheckDigest = checkDigest;
    mDigests = digests;
    mExceptionReceiver = exceptionReceiver;
    mStoreAccessorProvider = storeAccessorProvider;
    mDestinationStores = destinationStores;
    // The pair's first element is the destination volume for mail item blobs and the second is the
    // destination volume for drive item blobs.
    mDstBlobVolumeId = dstVolumeIds.first();
    mDstDriveVolumeId = dstVolumeIds.second();
  }


  /**
   * Dispatches on the type of the item id: mail ids are copied to the blob volume with blob
   * counters, drive ids to the drive volume with drive counters, and chat and account ids are
   * ignored. Exceptions thrown by copyFile are handed to the receiver instead of ending the visit.
   * throwsBlockingErrorIfNeeded then runs after every item, whatever its type, so the receiver
   * decides when accumulated errors must abort the move.
   */
  @Override
  protected void _visit(final BackupItem entry,
                        final ContentAccessorFactory contentAccessorFactory,
                        final ReadInfo readInfo)
  throws Exception
  {
    entry.getId().interpret( new BackupItemInterpreter<Void>()
    {
      @Override public Void interpret( BackupZimbraItemId zimbraItemId )
      {
        try
        {
          copyFile( entry, contentAccessorFactory, readInfo, mDstBlobVolumeId,
                    new MailboxMoveOperation.StatisticsHandler()
          {
            // Left empty because copyFile only reports through the no-argument success and error
            // callbacks.
            @Override
            public void success( int delta )
            {

            }

            @Override
            public void success()
            {
              mStatistics.incrementMovedBlobs();
            }

            @Override
            public void error( int delta )
            {

            }

            @Override
            public void error()
            {
              mStatistics.incrementErrorBlob();
            }
          } );
        }
        catch( Exception e )
        {
          mExceptionReceiver.continueAfterException( e );
        }
        return null;
      }

      @Override public Void interpret( BackupDriveItemId driveItemId )
      {
        try
        {
          copyFile( entry, contentAccessorFactory, readInfo, mDstDriveVolumeId,
                    new MailboxMoveOperation.StatisticsHandler()
          {
            // As for mail items, only the no-argument callbacks are reached, so the delta variants
            // stay empty.
            @Override
            public void success( int delta )
            {

            }

            @Override
            public void success()
            {
              mStatistics.incrementMovedDriveBlobs();
            }

            @Override
            public void error( int delta )
            {

            }

            @Override
            public void error()
            {
              mStatistics.incrementErrorDriveBlobs();
            }
          } );
        }
        catch( Exception e )
        {
          mExceptionReceiver.continueAfterException( e );
        }
        return null;
      }

      @Override public Void interpret( BackupChatItemId chatItemId )
      {
        return null;
      }

      @Override public Void interpret( BackupAccountItemId backupAccountItemId )
      {
        return null;
      }
    } );
    mExceptionReceiver.throwsBlockingErrorIfNeeded();
  }

  protected void copyFile( final BackupItem entry,
                           final ContentAccessorFactory contentAccessorFactory,
                           final ReadInfo readInfo,
                           final String dstVolumeId,
                           final MailboxMoveOperation.StatisticsHandler stats )
    throws Exception
  {

    // Consulted at the start of every item, before any metadata or content of it is read or sent.
    mOperationStopper.checkIfOperationIsStopping();
    List<MetadataState> states = entry.getMetadata().getStates();
    // Only the newest metadata state is copied; an item with no states, or whose state yields no
    // content accessors, is neither copied nor counted.
    if (states.size() > 0)
    {
      MetadataState lastState = states.get( states.size() - 1 );
      Optional<Collection<ContentAccessor>> optContentAccessors =
        contentAccessorFactory.get( lastState );
      if ( optContentAccessors.hasValue() )
      {
        Collection<ContentAccessor> contentAccessors = optContentAccessors.getValue();
        // One request object is reused for every revision: the fixed routing fields are set here
        // and the per-blob fields are overwritten before each send.
        final JSONObject request = new JSONObject();
        request.put( "zxlink", "true" );
        request.put("module", "ZxPowerstore" );
        request.put("action", "MailboxMoveStoreFile" );
        for ( ContentAccessor contentAccessor : contentAccessors )
        {
          boolean skipBlob = false;
          try
          {
            int revision = contentAccessor.getRevision();
            // Used only in log messages; for an id rendering as 1234 and revision 3 it reads
            // "1234-3".
            String fileName = entry.getId().onlyIdWithoutAccount() + "-" + revision;
            final String volumeId = contentAccessor.getVolumeId();
            StoreAccessor sourceStoreAccessor = mStoreAccessorProvider.get( volumeId );

            //check if a copy can be skipped or not
            if ( sourceStoreAccessor.isCentralizedStore() )
            {
              // A blob is skipped only when its source store is centralized and some destination
              // store is also centralized with an equal stripped container.
              StoreDescriptor sourcesStoreDescriptor = sourceStoreAccessor.getStoreDescriptor();
              Container strippedVolumeId = sourcesStoreDescriptor.getContainerStripped();
              for ( StoreDescriptor sd : mDestinationStores)
              {
                if ( sd.isCentralized() && ( sd.getContainerStripped().equals( strippedVolumeId ) ) )
                {
                  skipBlob = true;
                  break;
                }
              }
            }

            // A skipped blob still counts as one processed IO and as a success, so skipped and
            // sent blobs look alike in the statistics.
            if ( skipBlob )
            {
              //skip blob
              mExceptionReceiver.addProcessedIO( 1 );
              ZELog.powerstore.info(
                "Skipping blob " + fileName + " because destination sever has a compatible centralized store" );
              stats.success();
            }
            else
            {
              // errors inside the lambda are recorded and the loop goes ahead with the next blob
              HandleConnectionError
                .run( () -> {
                  ZELinkStream stream = null;
                  InputStream is = null;
                  try
                  {
                    // A new connection is opened for each blob; once opened it is closed in the
                    // finally block below.
                    stream = MailboxMoveOperation.connect( mZxLinkStreamProvider, mDestinationHost );
                    mExceptionReceiver.addProcessedIO( 1 );
                    is = contentAccessor.getDigestContent();
                    // Wrapping guarantees mark/reset support before Utils.isGzipped examines the
                    // stream.
                    if ( ! is.markSupported() )
                    {
                      is = new BufferedInputStream( is );
                    }
                    boolean compressed = false;
                    // Content is gzipped here only when compression was requested and it is not
                    // already gzipped; already gzipped content goes out unchanged with compressed
                    // set to false.
                    if ( mCompressRequested && !Utils.isGzipped( is ) )
                    {
                      compressed = true;
                      is = new GzippedInputStream( is );
                    }

                    ZELog.powerstore.info( "Moving blob " + fileName );

                    // Per-blob fields overwrite the previous blob's values in the shared request;
                    // the destination volume comes from the caller, not from the source accessor.
                    request.put( "id", entry.getId().encodeToStringWithType() );
                    request.put( "modc", revision );
                    request.put( "size", contentAccessor.getSize() );
                    String digest = contentAccessor.getDigest();
                    request.put( "digest", digest );
                    request.put( "accountId", mMailbox.getAccountId() );
                    request.put( "compressed", compressed );
                    request.put( "overwrite", mOverride );
                    request.put( "checkDigest", mCheckDigest );
                    request.put( "volumeId", dstVolumeId );
                    // The reply is read only after the header, the body stream, the end-of-packet
                    // marker and a flush have been written, so the whole blob is sent before any
                    // answer is awaited.
                    stream.writeHeader( request );
                    stream.writeStream( 0, is );
                    stream.writeEndOfPacket();
                    stream.flush();

                    if ( !stream.readPacket() )
                    {
                      throw new GenericError(
                        "Unable to read MailboxMoveStoreFile reply from " + mDestinationHost );
                    }

                    JSONObject result = stream.getJSON();
                    // A missing "ok" field counts as failure, and the reply is turned into a
                    // remote exception naming the destination host.
                    if ( !result.optBoolean( "ok", false ) )
                    {
                      throw ZEUtils.buildRemoteException( result, mDestinationHost );
                    }

                    // Reached only after a positive reply, so the map lists only blobs the
                    // destination accepted.
                    mDigests.put( digest,
                                  "store:" + entry.getId().onlyIdWithoutAccount() + "/" + revision );
                    stats.success();
                  }
                  catch( PAPIStreamConnectionError connectionError )
                  {
                    // Connection failures are rethrown to HandleConnectionError.run rather than
                    // recorded as a blob error like the cases below.
                    throw connectionError;
                  }
                  catch( MailboxMoveError err )
                  {
                    // A MailboxMoveError is passed to the receiver as it is, then counted as an
                    // error.
                    mExceptionReceiver.continueAfterException( err, entry.getId() );
                    stats.error();
                  }
                  catch( Exception e )
                  {
                    ZELog.powerstore.err( ZEUtils.exceptionToString( e ) );
                    // Any other failure is logged and wrapped as a "blobs" MailboxMoveError for
                    // this mailbox and item, so the loop continues with the next revision.
                    MailboxMoveError error =
                      new MailboxMoveError( "blobs", mMailbox, entry.getId().toString(),
                                            e.getMessage() );
                    mExceptionReceiver.continueAfterException( error, entry.getId() );
                    stats.error();
                  }
                  finally
                  {
                    // Runs on success and failure alike: the input is closed, and if a connection
                    // was opened an end-of-packet marker is written before the stream is handed to
                    // disconnect.
                    ZEUtils.closeQuietly( is );
                    if ( stream != null )
                    {
                      stream.writeEndOfPacket();
                      MailboxMoveOperation.disconnect( mZxLinkStreamProvider, stream );
                    }
                  }
                } );
            }
          }
          catch ( InvalidPacketError e )
          {
            // An InvalidPacketError raised anywhere in this blob's handling is recorded like other
            // blob failures, and the loop moves on to the next accessor.
            ZELog.powerstore.err( ZEUtils.exceptionToString( e ) );
            MailboxMoveError error =
              new MailboxMoveError( "blobs", mMailbox, entry.getId().toString(),
                                    e.getMessage() );
            mExceptionReceiver.continueAfterException( error, entry.getId() );
            stats.error();
          }
        }
      }
    }
  }
}
